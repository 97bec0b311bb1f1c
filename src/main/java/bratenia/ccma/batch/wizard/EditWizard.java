package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.profiler.Project;

import java.util.SortedSet;

/**
 * Batch profile edits: stars, pins, colours, locks, concentration scaling, clearing.
 */
public class EditWizard extends Wizard
{
    public EditWizard(Project project, SortedSet<Integer> libraryIds)
    {
        super(new BatchEditModel(), "Batch edit", true, project.getOwner());
        throw new UnsupportedOperationException("[batch-edit]");
    }

    /** The model after Finish, null after Cancel. */
    public WizardModel getEditModel()
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }
}
