/*
 * Packs a warning's owner, message and title into a Runnable, so it can be queued or handed to any
 * executor.
 */
package bratenia.ccma.core.ui.dialogs;

import bratenia.ccma.core.ui.control.context.DialogOwner;

/**
 * A warning shown when run, from any thread.
 */
public class WarningDialog implements Runnable
{
	private final DialogOwner owner;
	private final String message;
	private final String title;

	public WarningDialog (final DialogOwner owner, final String message, final String title)
	{
		this.owner = owner;
		this.message = message;
		this.title = title;
	}

	@Override
	public void run ()
	{
		// The wait flag is true, so whichever thread runs this blocks until the user closes the
		// warning.
		MessageBoxes.showWarning(owner, message, title, true);
	}
}
