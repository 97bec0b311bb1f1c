package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.profiler.Project;

/**
 * The first page: the action's description and the choice of the .cnx files (the model's files).
 */
public class DescriptionStep extends WizardStep
{
    public DescriptionStep(Project project, Wizard wizard, String description)
    {
        super("descriptionStep", wizard, description);
        throw new UnsupportedOperationException("[batch-edit]");
    }
}
