package bratenia.ccma.core.ui.dialogs.wizard;

import javafx.scene.layout.StackPane;

/**
 * One page of a Wizard.
 */
public class WizardStep extends StackPane
{
    public WizardStep(String key, Wizard wizard, String summary)
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public String getKey()
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public Wizard getWizard()
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public boolean isComplete()
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public void setComplete(boolean complete)
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public void setFinalStep(boolean finalStep)
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    /** Called by the wizard when it closes. */
    protected void dispose()
    {
    }
}
