package bratenia.ccma.core.ui.dialog.progress;

import bratenia.ccma.core.ui.control.context.DialogOwner;
import bratenia.ccma.core.ui.dialogs.progress.BatchActionTracker;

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
	public static final DelayedDialog EMPTY = new DelayedDialog(BatchActionTracker.NONE);

	private final BatchActionTracker tracker;

	private DelayedDialog (final BatchActionTracker tracker)
	{
		this.tracker = tracker;
	}

	public static DelayedDialog create (final String title, final DialogOwner owner)
	{
		// Delayed, with no Stop button: work that ends quickly closes the window before it
		// appears, and the user cannot cancel.
		return new DelayedDialog(BatchActionTracker.open(title, owner.getOwner(), BatchActionTracker.ButtonMode.NONE, true));
	}

	/** May be called more than once. */
	public void close ()
	{
		// A repeated call only closes the window again.
		tracker.close();
	}
}
