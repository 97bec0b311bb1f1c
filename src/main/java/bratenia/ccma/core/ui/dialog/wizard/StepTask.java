package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.core.ui.dialog.progress.DelayedDialog;
import bratenia.utils.tasks.Task;

/**
 * Work of a step on the wizard's task runner: process() on the worker, then finish() on the FX thread.
 */
public abstract class StepTask extends Task
{
	protected StepTask (final Step step, final DelayedDialog.Type type, final boolean a, final boolean b)
	{
		super(a, b);
		throw new UnsupportedOperationException("[batch-process]");
	}

	protected abstract void process ();

	protected void finish ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	protected String getDialogTitle ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	public void markCancelled (final boolean cancelled)
	{
		throw new UnsupportedOperationException("[batch-process]");
	}
}
