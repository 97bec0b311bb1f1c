/*
 * Builds a wizard that marks its BatchEditModel as AUTO_FIT and, through JobQueue, adds seven
 * pages: a description, the compound set from the given library ids, a review, the autofit
 * configuration, the fit settings, a confirmation and the summary. After the wizard closes,
 * getAutofitModel returns the model that these pages filled in.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.profiler.Project;
import bratenia.utils.jobs.JobQueue;

import java.util.SortedSet;

/**
 * Batch complete autofit (AUTO_FIT): compounds, overrides, fit and Monte Carlo settings, report file.
 */
public class AutofitWizard extends Wizard
{
    public AutofitWizard(Project project, SortedSet<Integer> libraryIds)
    {
        super(new BatchEditModel(), "Batch complete autofit", true, project.getOwner());
        Wizard wizard = this;
        ((BatchEditModel) getModel()).setActionType(BatchEditModel.ActionType.AUTO_FIT);
        JobQueue.enqueue(() ->
        {
            addStep(new DescriptionStep(project, wizard, "Autofit the compounds of the chosen spectra."));
            addStep(new CompoundSetStep(project, wizard, libraryIds));
            addStep(new ReviewStep(wizard));
            addStep(new AutofitConfigStep(project, wizard));
            addStep(new FitSettingsStep(project, wizard, true));
            addStep(new ConfirmStep(wizard));
            addStep(new BatchEditSummaryStep(wizard));
        });
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getAutofitModel()
    {
        return (BatchEditModel) getWizardModel();
    }
}
