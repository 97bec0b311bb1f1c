package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.profiler.Project;

/**
 * Batch profile import (IMPORT_PROFILE).
 */
public class ProfileImportWizard extends Wizard
{
    public ProfileImportWizard(Project project)
    {
        super(new BatchEditModel(), "Batch profile import", true, project.getOwner());
        throw new UnsupportedOperationException("[batch-edit]");
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getImportModel()
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }
}
