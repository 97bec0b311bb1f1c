package bratenia.ccma.core.gui.dialog.wizard;

import bratenia.ccma.core.gui.fields.status.StatusMessage;
import bratenia.ccma.core.gui.fields.status.StatusType;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;

/**
 * A wizard step with a status line, a busy state while its WizardTask runs, and wizard listeners.
 */
public class DecoratedWizardStep extends WizardStep
{
    public DecoratedWizardStep(String key, Wizard wizard, String title)
    {
        super(key, wizard, title);
    }

    public void setStatus(String text, StatusType type)
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public void setStatusMessage(StatusMessage message)
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public boolean isBusy()
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public void addWizardListener(WizardListener listener)
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public void removeWizardListener(WizardListener listener)
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }
}
