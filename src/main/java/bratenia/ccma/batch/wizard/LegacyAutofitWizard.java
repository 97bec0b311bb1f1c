package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.profiler.Project;

import java.util.SortedSet;

/**
 * Batch legacy autofit (LEGACYAUTO_FIT).
 */
public class LegacyAutofitWizard extends Wizard
{
    public LegacyAutofitWizard(Project project, SortedSet<Integer> libraryIds)
    {
        super(new BatchEditModel(), "Batch legacy autofit", true, project.getOwner());
        throw new UnsupportedOperationException("[batch-fit]");
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getLegacyAutofitModel()
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }
}
