package bratenia.ccma.core.ui.dialog;

import bratenia.ccma.core.ui.control.context.DialogOwner;
import bratenia.ccma.core.ui.dialogs.Dialogs;

/**
 * Message dialogs callable from any thread; wait blocks the caller until the dialog closes.
 */
public final class MessageDialogs
{
	private MessageDialogs ()
	{
	}

	public static void showWarning (final DialogOwner owner, final String message, final String title, final boolean wait)
	{
		// owner must not be null. A null window from getOwner() gives a dialog with no owner.
		Dialogs.showWarning(owner.getOwner(), message, title, wait);
	}

	public static void showError (final DialogOwner owner, final String message, final String title, final boolean wait)
	{
		Dialogs.showError(owner.getOwner(), message, title, wait);
	}
}
