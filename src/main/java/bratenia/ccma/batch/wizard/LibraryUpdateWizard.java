package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.profiler.Project;

/**
 * Batch update of .cnx profiles to a new compound library (UPDATE_CNX_TO_NEWLIB).
 */
public class LibraryUpdateWizard extends Wizard
{
    public LibraryUpdateWizard(Project project)
    {
        super(new BatchEditModel(), "Batch library update", true, project.getOwner());
        throw new UnsupportedOperationException("[batch-special]");
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getUpdateModel()
    {
        throw new UnsupportedOperationException("[batch-special]");
    }
}
