package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;

/**
 * Asks to confirm before the summary page.
 */
public class ConfirmStep extends WizardStep
{
    public ConfirmStep(Wizard wizard)
    {
        super("confirmStep", wizard, "");
        throw new UnsupportedOperationException("[batch-edit]");
    }
}
