package bratenia.ccma.core.gui.dialog.wizard;

import bratenia.ccma.core.gui.dialog.progress.options.ProgressMode;
import bratenia.utils.tasks.Task;

/**
 * A step's task: runInBackground() off the FX thread, then finished() on it; the step is busy
 * meanwhile.
 */
public abstract class WizardTask extends Task
{
    protected WizardTask(DecoratedWizardStep step, ProgressMode mode, boolean flag1, boolean flag2)
    {
        super(flag1, flag2);
        throw new UnsupportedOperationException("[batch-edit]");
    }

    protected abstract void runInBackground();

    protected abstract void finished();

    protected abstract String getBusyMessage();
}
