/*
 * Builds a three-page wizard that updates the profiles of the chosen spectra to a new compound
 * library. Its BatchEditModel is set to UPDATE_CNX_TO_NEWLIB first. A job handed to JobQueue then
 * adds the description, compound pack and summary pages.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.profiler.Project;
import bratenia.utils.jobs.JobQueue;

/**
 * Batch update of .cnx profiles to a new compound library (UPDATE_CNX_TO_NEWLIB).
 */
public class LibraryUpdateWizard extends Wizard
{
    public LibraryUpdateWizard(Project project)
    {
        super(new BatchEditModel(), "Batch library update", true, project.getOwner());
        Wizard wizard = this;
        ((BatchEditModel) getModel()).setActionType(BatchEditModel.ActionType.UPDATE_CNX_TO_NEWLIB);
        JobQueue.enqueue(() ->
        {
            addStep(new DescriptionStep(project, wizard, "Update the profiles of the chosen spectra to a new compound library."));
            // The compound packs page receives the project so it can offer its packs. The given
            // text is shown as the page's heading.
            addStep(new CompoundPacksStep(project, wizard, "The source and target compound packs and the output folder"));
            addStep(new BatchEditSummaryStep(wizard));
        });
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getUpdateModel()
    {
        // A null from getWizardModel after Cancel passes through the cast unchanged.
        return (BatchEditModel) getWizardModel();
    }
}
