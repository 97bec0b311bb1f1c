package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.profiler.Project;

/**
 * Batch Eretic correction factor (ERETIC_CORRECTION_FACTOR).
 */
public class EreticWizard extends Wizard
{
    public EreticWizard(Project project)
    {
        super(new BatchEditModel(), "Batch Eretic correction factor", true, project.getOwner());
        throw new UnsupportedOperationException("[batch-special]");
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getEreticModel()
    {
        throw new UnsupportedOperationException("[batch-special]");
    }
}
