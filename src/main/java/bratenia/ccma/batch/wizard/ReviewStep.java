package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;

/**
 * Shows the chosen compounds for review.
 */
public class ReviewStep extends WizardStep
{
    public ReviewStep(Wizard wizard)
    {
        super("reviewStep", wizard, "");
        throw new UnsupportedOperationException("[batch-edit]");
    }
}
