package bratenia.ccma.core.ui.control.context;

import javafx.stage.Window;

/**
 * Whatever owns a dialog: it names the window the dialog is modal to.
 */
@FunctionalInterface
public interface DialogOwner
{
	/**
	 * May return null, as the wizard's owner does before its window is made.
	 */
	Window getOwner();
}
