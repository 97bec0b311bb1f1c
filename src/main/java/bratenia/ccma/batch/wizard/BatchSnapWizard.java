/*
 * Sets up a batch edit wizard for the three snap actions. The constructor stores the action type
 * in a new BatchEditModel and, for the selected-cluster and selected-compound variants, copies the
 * current selection from the project's view. The steps are created in a job handed to JobQueue,
 * and only SNAP_COMPOUNDS gets the compound choice and review steps. getWizardModel is routed
 * through getSnapModel, which refuses a model whose action type is not a snap type.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.profiler.actions.Messages;
import bratenia.ccma.profiler.Project;
import bratenia.utils.jobs.JobQueue;

import java.util.Collection;
import java.util.EnumSet;
import java.util.SortedSet;

/**
 * The batch Snap wizard for batch compound snapping.
 *
 */
public class BatchSnapWizard extends Wizard
{
    public BatchSnapWizard(Project actions, BatchEditModel.ActionType actionType, SortedSet profiledCompounds)
    {
        super(new BatchEditModel(), Messages.batchCompoundSnapWizardTitle$, false, actions.getOwner());
        BatchSnapWizard wizard = this;

        // An action type outside these three cases sets no type and copies no selection here.
        switch (actionType)
        {
            case SNAP_SELECTED_CLUSTERS:
                ((BatchEditModel) getModel()).setActionType(BatchEditModel.ActionType.SNAP_SELECTED_CLUSTERS);
                ((BatchEditModel) getModel()).setClusters(actions.getView().getSelectedClusters());
                ((BatchEditModel) getModel()).setCompounds((Collection) actions.getView().getSelectedCompounds());
                break;
            case SNAP_SELECTED_COMPOUNDS:
                ((BatchEditModel) getModel()).setActionType(BatchEditModel.ActionType.SNAP_SELECTED_COMPOUNDS);
                ((BatchEditModel) getModel()).setCompounds((Collection) actions.getView().getSelectedCompounds());
                break;
            case SNAP_COMPOUNDS:
                ((BatchEditModel) getModel()).setActionType(BatchEditModel.ActionType.SNAP_COMPOUNDS);
        }

        // Add the panel creation and initialization to the job queue
        JobQueue.enqueue(() ->
        {
            addStep(new DescriptionStep(actions, wizard, Messages.batchAutoFitWiz1Summary$));
            // Only the unselected variant asks for a compound set and a review; the selected
            // variants already hold their compounds from the view.
            if (actionType == BatchEditModel.ActionType.SNAP_COMPOUNDS)
            {
                addStep(new CompoundSetStep(actions, wizard, profiledCompounds));
                addStep(new ReviewStep(wizard));
            }
            addStep(new AutofitConfigStep(actions, wizard));
            addStep(new ConfirmStep(wizard));
            addStep(new BatchEditSummaryStep(wizard));
        });
    }

    /**
     * Return the snap model that backs this wizard.
     *
     * @return the snap model
     */
    public BatchEditModel getSnapModel()
    {
        // Calls the superclass method, because this.getWizardModel would come back here and
        // recurse without end.
        BatchEditModel model = (BatchEditModel) super.getWizardModel();
        EnumSet supportedActionTypes = EnumSet.of(
                BatchEditModel.ActionType.SNAP_SELECTED_CLUSTERS,
                BatchEditModel.ActionType.SNAP_SELECTED_COMPOUNDS,
                BatchEditModel.ActionType.SNAP_COMPOUNDS);
        // A null model is passed through; a model of any non-snap type throws
        // IllegalStateException.
        if (model == null || supportedActionTypes.contains(model.getActionType()))
        {
            return model;
        }

        // Model is non-null and not for this wizard
        throw new IllegalStateException();
    }

    @Override
    public WizardModel getWizardModel()
    {
        return this.getSnapModel();
    }
}
