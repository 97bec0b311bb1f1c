package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.profiler.Project;

import java.util.SortedSet;

/**
 * Chooses the compounds (or all profiled ones, or skip the profiled ones) from the installed libraries.
 */
public class CompoundSetStep extends WizardStep
{
    public CompoundSetStep(Project project, Wizard wizard, SortedSet<Integer> libraryIds)
    {
        super("compoundSetStep", wizard, "");
        throw new UnsupportedOperationException("[batch-edit]");
    }
}
