package bratenia.ccma.core.ui.dialogs.progress;

import bratenia.ccma.core.ui.control.context.DialogOwner;

/**
 * A progress dialog that shows only when the work lasts; callable from any thread.
 */
public class ProgressDialog
{
	/** Shows nothing; close() does nothing. */
	public static final ProgressDialog NONE = new ProgressDialog();

	private ProgressDialog ()
	{
	}

	public static ProgressDialog show (final String title, final DialogOwner owner)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	public void close ()
	{
		throw new UnsupportedOperationException("[processor]");
	}
}
