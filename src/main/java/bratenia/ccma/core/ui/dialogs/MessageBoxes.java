package bratenia.ccma.core.ui.dialogs;

import bratenia.ccma.core.ui.control.context.DialogOwner;

/**
 * Message boxes callable from any thread; wait blocks the caller until the box closes.
 */
public final class MessageBoxes
{
	private MessageBoxes ()
	{
	}

	/**
	 * owner must not be null.
	 */
	public static void showWarning (final DialogOwner owner, final String message, final String title, final boolean wait)
	{
		Dialogs.showWarning(owner.getOwner(), message, title, wait);
	}

	public static void showInfo (final DialogOwner owner, final String message, final String title, final boolean wait)
	{
		// Dialogs has no information shortcut, so the kind is passed explicitly.
		Dialogs.showMessage(owner.getOwner(), message, title, Dialogs.INFORMATION, wait);
	}
}
