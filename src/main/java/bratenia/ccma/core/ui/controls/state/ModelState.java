package bratenia.ccma.core.ui.controls.state;

import bratenia.ccma.core.ui.control.context.DialogOwner;

import javafx.beans.value.ObservableValue;

/**
 * State of a model shown in a window; the window owns the dialogs about it.
 */
public interface ModelState extends DialogOwner
{
	/** The same settings object on every call. */
	ViewSettings getSettings();

	/**
	 * Listeners run on the FX thread, so they may update UI nodes directly.
	 */
	interface ViewSettings
	{
		/** True while a selection is active; changes on the FX thread. */
		ObservableValue<Boolean> getSelectionProperty();
	}
}
