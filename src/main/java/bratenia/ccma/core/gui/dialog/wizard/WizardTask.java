package bratenia.ccma.core.gui.dialog.wizard;

import bratenia.ccma.core.gui.dialog.progress.options.ProgressMode;
import bratenia.utils.tasks.Task;
import bratenia.utils.threads.FxUtils;

/**
 * A step's task, run by the wizard's task runner: runInBackground() off the FX thread, then
 * finished() on it; the step is busy meanwhile and shows the busy message (the only progress shown).
 */
public abstract class WizardTask extends Task
{
    private final DecoratedWizardStep step;

    protected WizardTask(DecoratedWizardStep step, ProgressMode mode, boolean flag1, boolean flag2)
    {
        super(flag1, flag2);
        this.step = step;
    }

    @Override
    public void run()
    {
        super.run();
        // The step turns busy before the work starts, so the wizard shows it at once.
        FxUtils.runAndWait(() -> step.setBusy(true, getBusyMessage()));
        try
        {
            runInBackground();
        }
        finally
        {
            // In finally, so the step goes idle even when the work throws.
            FxUtils.runAndWait(() -> step.setBusy(false, null));
        }
        // Reached only when the work completes; a thrown exception skips finished().
        FxUtils.runAndWait(this::finished);
    }

    protected abstract void runInBackground();

    protected abstract void finished();

    protected abstract String getBusyMessage();
}
