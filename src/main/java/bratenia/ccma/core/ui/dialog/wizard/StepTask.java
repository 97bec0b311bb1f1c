package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.core.ui.dialog.progress.DelayedDialog;
import bratenia.utils.tasks.Task;
import bratenia.utils.threads.FxUtils;

/**
 * Work of a step on the wizard's task runner: process() on the worker, then (unless cancelled) finish() on the FX thread.
 */
public abstract class StepTask extends Task
{
	private final Step step;
	private final DelayedDialog.Type type;

	protected StepTask (final Step step, final DelayedDialog.Type type, final boolean a, final boolean b)
	{
		super(a, b);
		this.step = step;
		this.type = type;
	}

	@Override
	public void run ()
	{
		super.run();
		DelayedDialog dialog = type == DelayedDialog.Type.NONE ? DelayedDialog.EMPTY : DelayedDialog.create(getDialogTitle(), step.getModel().getDialogOwner());
		try
		{
			process();
		}
		finally
		{
			// Closed even when process() throws. In that case finish() is skipped because the
			// exception leaves run().
			dialog.close();
		}
		// finish() runs on the FX thread while this worker waits, so the next queued task starts
		// only after finish() returns.
		if ( !isCancelled() )
			FxUtils.runAndWait(this::finish);
	}

	protected abstract void process ();

	protected abstract void finish ();

	/** The title of the progress dialog. */
	protected abstract String getDialogTitle ();

	public void markCancelled (final boolean cancelled)
	{
		setCancelled(cancelled);
	}
}
