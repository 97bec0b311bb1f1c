package bratenia.ccma.core.ui.dialogs;

import bratenia.ccma.core.ui.control.context.DialogOwner;

/**
 * A warning shown when run, from any thread.
 */
public class WarningDialog implements Runnable
{
	public WarningDialog (final DialogOwner owner, final String message, final String title)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	@Override
	public void run ()
	{
		throw new UnsupportedOperationException("[processor]");
	}
}
