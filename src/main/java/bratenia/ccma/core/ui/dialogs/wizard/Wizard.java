package bratenia.ccma.core.ui.dialogs.wizard;

import java.util.concurrent.Executor;

import javafx.stage.Window;

/**
 * A modal wizard of steps over one model. getWizardModel() shows it and blocks the caller until
 * Finish (the model) or Cancel (null).
 */
public class Wizard
{
    public Wizard(WizardModel model, String title, boolean compact, Window owner)
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public WizardModel getModel()
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public WizardModel getWizardModel()
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public void addStep(WizardStep step)
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    /** Runs the steps' tasks (WizardTask) off the FX thread. */
    public Executor getTaskRunner()
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public Window getWindow()
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }
}
