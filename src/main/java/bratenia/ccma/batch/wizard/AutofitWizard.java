package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.profiler.Project;

import java.util.SortedSet;

/**
 * Batch complete autofit (AUTO_FIT): compounds, overrides, fit and Monte Carlo settings, report file.
 */
public class AutofitWizard extends Wizard
{
    public AutofitWizard(Project project, SortedSet<Integer> libraryIds)
    {
        super(new BatchEditModel(), "Batch complete autofit", true, project.getOwner());
        throw new UnsupportedOperationException("[batch-fit]");
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getAutofitModel()
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }
}
