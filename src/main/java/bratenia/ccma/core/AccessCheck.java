package bratenia.ccma.core;

import bratenia.ccma.core.ui.dialogs.Dialogs;

import javafx.stage.Window;

/**
 * Tells the user that a feature needs a valid licence.
 */
public final class AccessCheck
{
	private AccessCheck()
	{
	}

	/**
	 * Only shows the warning; the caller decides that access is denied.
	 */
	public static void showDenied(Window owner)
	{
		Dialogs.showWarning(owner, "This feature needs a valid licence, and none is installed.", "Access denied", true);
	}
}
