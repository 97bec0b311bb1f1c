/*
 * Builds the lock or unlock wizard for the compound or cluster selection in the project's view.
 * The selection is copied into the BatchEditModel when the wizard is built, so later changes to
 * the view do not reach it. A job on JobQueue adds the description, confirmation and summary
 * pages. The page title and the dialog title come from the same static helper.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.profiler.Project;
import bratenia.ccma.profiler.actions.Messages;
import bratenia.utils.jobs.JobQueue;

/**
 * Batch lock or unlock of the selected compounds' concentrations or the selected clusters'
 * positions: the view's selection goes into the model.
 */
public class LockWizard extends Wizard
{
    public LockWizard(Project project, BatchEditModel.ActionType actionType)
    {
        // The title comes from a static method because Java allows no instance method calls before
        // the super constructor call.
        super(new BatchEditModel(), title(actionType, project), true, project.getOwner());
        Wizard wizard = this;
        BatchEditModel model = (BatchEditModel) getModel();
        model.setActionType(actionType);
        // The selected compounds are stored for every action type. Cluster actions also store the
        // selected clusters.
        model.setCompounds(project.getView().getSelectedCompounds());
        if (actionType == BatchEditModel.ActionType.LOCK_SELECTED_CLUSTERS || actionType == BatchEditModel.ActionType.UNLOCK_SELECTED_CLUSTERS)
        {
            model.setClusters(project.getView().getSelectedClusters());
        }
        JobQueue.enqueue(() ->
        {
            // The title is worked out again here from the view's selection, which may have changed
            // since the constructor ran.
            addStep(new DescriptionStep(project, wizard, title(actionType, project)));
            addStep(new ConfirmStep(wizard));
            addStep(new BatchEditSummaryStep(wizard));
        });
    }

    /** The cluster jobs count the selected clusters, the compound jobs the selected compounds. */
    private static String title(BatchEditModel.ActionType actionType, Project project)
    {
        boolean clusters = actionType == BatchEditModel.ActionType.LOCK_SELECTED_CLUSTERS || actionType == BatchEditModel.ActionType.UNLOCK_SELECTED_CLUSTERS;
        // The count is the size of the selected clusters for cluster actions and of the selected
        // compounds for compound actions.
        int count = clusters ? project.getView().getSelectedClusters().size() : project.getView().getSelectedCompounds().size();
        String name;
        switch (actionType)
        {
            case LOCK_SELECTED_CLUSTERS:
                name = Messages.batchLockSelectedClustersActionName$;
                break;
            case UNLOCK_SELECTED_CLUSTERS:
                name = Messages.batchUnlockSelectedClustersActionName$;
                break;
            case LOCK_SELECTED_COMPOUNDS:
                name = Messages.batchLockSelectedCompoundsActionName$;
                break;
            // Any action type not named above falls here, including UNLOCK_SELECTED_COMPOUNDS.
            default:
                name = Messages.batchUnLockSelectedCompoundsActionName$;
        }
        // The plural form is asked for only when more than one item is selected. With one cluster,
        // count > 1 is false and the singular form is used. Any "..." in the result is removed
        // before it becomes a title.
        return Messages.pluralize(name, count > 1).replace("...", "");
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getLockModel()
    {
        return (BatchEditModel) getWizardModel();
    }
}
