/*
 * Sets up a batch concentration fit wizard on a new BatchEditModel, using LINEAR_FIT_SELECTED with
 * the view's selected compounds or LINEAR_FIT with compounds chosen later. The pages are added in
 * a job queued on JobQueue rather than in the constructor. The compound and review pages appear
 * only when selectedOnly is false, since otherwise the compounds are already in the model.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.profiler.Project;
import bratenia.ccma.profiler.actions.Messages;
import bratenia.utils.jobs.JobQueue;

import java.util.SortedSet;

/**
 * Batch concentration fit (LINEAR_FIT) of chosen or selected compounds.
 */
public class ConcentrationFitWizard extends Wizard
{
    public ConcentrationFitWizard(Project project, boolean selectedOnly, SortedSet<Integer> libraryIds)
    {
        super(new BatchEditModel(), Messages.batchLinearFitFinishedDialogTitle$, true, project.getOwner());
        Wizard wizard = this;
        BatchEditModel model = (BatchEditModel) getModel();
        model.setActionType(selectedOnly ? BatchEditModel.ActionType.LINEAR_FIT_SELECTED : BatchEditModel.ActionType.LINEAR_FIT);
        if (selectedOnly)
        {
            model.setCompounds(project.getView().getSelectedCompounds());
        }
        JobQueue.enqueue(() ->
        {
            addStep(new DescriptionStep(project, wizard, "Fit the concentrations of the compounds in the chosen spectra."));
            if (!selectedOnly)
            {
                addStep(new CompoundSetStep(project, wizard, libraryIds));
                addStep(new ReviewStep(wizard));
            }
            // False leaves out the Monte Carlo rows, so this page only edits the fit parameters.
            addStep(new FitSettingsStep(project, wizard, false));
            addStep(new ConfirmStep(wizard));
            addStep(new BatchEditSummaryStep(wizard));
        });
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getConcentrationFitModel()
    {
        return (BatchEditModel) getWizardModel();
    }
}
