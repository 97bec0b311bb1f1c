package bratenia.ccma.core.ui.dialogs.progress;

import bratenia.ccma.core.ui.control.context.DialogOwner;

/**
 * A progress dialog that shows only when the work lasts; callable from any thread. The batch
 * progress dialog without a stop button.
 */
public class ProgressDialog
{
	/** Shows nothing; close() does nothing. */
	public static final ProgressDialog NONE = new ProgressDialog(BatchActionTracker.NONE);

	private final BatchActionTracker tracker;

	private ProgressDialog (final BatchActionTracker tracker)
	{
		this.tracker = tracker;
	}

	public static ProgressDialog show (final String title, final DialogOwner owner)
	{
		// Delayed, with no Stop button, so cancellation is never requested.
		return new ProgressDialog(BatchActionTracker.open(title, owner.getOwner(), BatchActionTracker.ButtonMode.NONE, true));
	}

	public void close ()
	{
		// May be called more than once; each call only repeats the close.
		tracker.close();
	}
}
