package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.profiler.Project;

import java.util.SortedSet;

/**
 * Batch concentration fit (LINEAR_FIT) of chosen or selected compounds.
 */
public class ConcentrationFitWizard extends Wizard
{
    public ConcentrationFitWizard(Project project, boolean selectedOnly, SortedSet<Integer> libraryIds)
    {
        super(new BatchEditModel(), "Batch concentration fit", true, project.getOwner());
        throw new UnsupportedOperationException("[batch-fit]");
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getConcentrationFitModel()
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }
}
