/*
 * Sets up a two-step wizard for the CSI line width action. The model's type is set to
 * CSILW_FROM_CLUSTER before any step exists, so the summary step's first rendering takes that
 * branch. The description step is built in a job handed to JobQueue and names the view's current
 * cluster and the ppm at the cursor index. getWizardModel goes through getCsiModel, which returns
 * a null model or one of this type and throws IllegalStateException otherwise.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.profiler.Project;
import bratenia.utils.jobs.JobQueue;

/**
 * Wizard for automatic CSI line width determination
 */
public class CsiLineWidthWizard extends Wizard
{
    public CsiLineWidthWizard(Project actions)
    {
        super(new BatchEditModel(), "Automatic CSI line width determination", true, actions.getOwner());
        CsiLineWidthWizard wizard = this;
        ((BatchEditModel) getModel()).setActionType(BatchEditModel.ActionType.CSILW_FROM_CLUSTER);

        // Add the panel creation and initialization to the job queue
        JobQueue.enqueue(() ->
        {
            Cluster currentCluster = actions.getView().getCurrentCluster();
            int ppmIndex = actions.getView().getCursor().getIndex();

            // The ppm is shown with two decimals in the default locale, so 7.2634 becomes "7.26"
            // where the point is the separator.
            addStep(new DescriptionStep(actions, wizard,
                    "Batch CSI line width determination from the "
                            + currentCluster.getName()
                            + " cluster at "
                            + String.format("%.2f", currentCluster.getPpm(ppmIndex))
                            + " PPM"
            ));
            addStep(new BatchEditSummaryStep(wizard));

            ((BatchEditModel) getModel()).setActionType(BatchEditModel.ActionType.CSILW_FROM_CLUSTER);
        });
    }

    /**
     * Return the Csi model that backs this wizard.
     *
     * @return the Csi model
     */
    public BatchEditModel getCsiModel()
    {
        // super is used because calling the overridden getWizardModel here would recurse.
        BatchEditModel model = (BatchEditModel) super.getWizardModel();
        if (model == null || model.getActionType() == BatchEditModel.ActionType.CSILW_FROM_CLUSTER)
        {
            return model;
        }

        // Model is non-null and not for this wizard
        throw new IllegalStateException();
    }

    @Override
    public WizardModel getWizardModel()
    {
        return this.getCsiModel();
    }
}
