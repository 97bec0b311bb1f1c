package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.profiler.Project;

/**
 * Batch lock or unlock of the selected compounds or clusters.
 */
public class LockWizard extends Wizard
{
    public LockWizard(Project project, BatchEditModel.ActionType actionType)
    {
        super(new BatchEditModel(), "Batch lock", true, project.getOwner());
        throw new UnsupportedOperationException("[batch-edit]");
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getLockModel()
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }
}
