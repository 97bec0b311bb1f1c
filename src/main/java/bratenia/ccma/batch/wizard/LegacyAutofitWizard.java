/*
 * Builds a six-page wizard for batch legacy autofitting of compounds in the chosen spectra. Its
 * BatchEditModel is fixed to the LEGACYAUTO_FIT action before any page exists. The pages are added
 * by a job handed to JobQueue instead of directly in the constructor. The description, compound
 * set, review, autofit settings, confirmation and summary pages all share the one model.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.profiler.Project;
import bratenia.utils.jobs.JobQueue;

import java.util.SortedSet;

/**
 * Batch legacy autofit (LEGACYAUTO_FIT).
 */
public class LegacyAutofitWizard extends Wizard
{
    public LegacyAutofitWizard(Project project, SortedSet<Integer> libraryIds)
    {
        // The cast on the next line relies on this argument being a BatchEditModel, since
        // getModel() returns the model passed here.
        super(new BatchEditModel(), "Batch legacy autofit", true, project.getOwner());
        Wizard wizard = this;
        ((BatchEditModel) getModel()).setActionType(BatchEditModel.ActionType.LEGACYAUTO_FIT);
        JobQueue.enqueue(() ->
        {
            addStep(new DescriptionStep(project, wizard, "Autofit the compounds of the chosen spectra."));
            addStep(new CompoundSetStep(project, wizard, libraryIds));
            addStep(new ReviewStep(wizard));
            addStep(new AutofitConfigStep(project, wizard));
            addStep(new ConfirmStep(wizard));
            addStep(new BatchEditSummaryStep(wizard));
        });
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getLegacyAutofitModel()
    {
        // A null from getWizardModel passes through the cast, so callers must check for null.
        return (BatchEditModel) getWizardModel();
    }
}
