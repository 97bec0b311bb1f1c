package bratenia.ccma.core.ui.dialog.progress;

import bratenia.ccma.core.ui.control.context.DialogOwner;

/**
 * A progress dialog that shows only when the work lasts; callable from any thread.
 */
public class DelayedDialog
{
	public enum Type
	{
		NONE, DELAYED
	}

	/** Shows nothing; close() does nothing. */
	public static final DelayedDialog EMPTY = new DelayedDialog();

	private DelayedDialog ()
	{
	}

	public static DelayedDialog create (final String title, final DialogOwner owner)
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	/** May be called more than once. */
	public void close ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}
}
