package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.profiler.Project;

/**
 * Batch spectral alignment on the selected cluster (ALIGN_SPECTRA).
 */
public class AlignmentWizard extends Wizard
{
    public AlignmentWizard(Project project)
    {
        super(new BatchEditModel(), "Batch spectral alignment", true, project.getOwner());
        throw new UnsupportedOperationException("[batch-special]");
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getAlignmentModel()
    {
        throw new UnsupportedOperationException("[batch-special]");
    }
}
