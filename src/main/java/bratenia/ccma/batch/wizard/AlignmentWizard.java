/*
 * Builds a wizard that marks its BatchEditModel as ALIGN_SPECTRA and, through JobQueue, adds three
 * pages: a description naming the current cluster, a target-position page and the summary. The
 * position page writes its choice into the model on every edit, so the model already holds it when
 * the wizard finishes.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.profiler.Project;
import bratenia.utils.jobs.JobQueue;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Batch spectral alignment on the selected cluster (ALIGN_SPECTRA).
 */
public class AlignmentWizard extends Wizard
{
    public AlignmentWizard(Project project)
    {
        super(new BatchEditModel(), "Batch spectral alignment", true, project.getOwner());
        Wizard wizard = this;
        ((BatchEditModel) getModel()).setActionType(BatchEditModel.ActionType.ALIGN_SPECTRA);
        JobQueue.enqueue(() ->
        {
            addStep(new DescriptionStep(project, wizard, "Align the chosen spectra on the " + clusterName(project) + " cluster"));
            addStep(new PositionStep(wizard));
            addStep(new BatchEditSummaryStep(wizard));
        });
    }

    /** The active cluster's name, for the first page. */
    static String clusterName(Project project)
    {
        Cluster cluster = project.getView().getCurrentCluster();
        // With no current cluster, the description reads "the selected cluster".
        return cluster == null ? "selected" : cluster.getName();
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getAlignmentModel()
    {
        return (BatchEditModel) getWizardModel();
    }

    /** Where the cluster goes: a position in ppm, or its model position. */
    private static final class PositionStep extends WizardStep
    {
        private final CheckBox fixed = new CheckBox("Move the cluster to (ppm)");
        private final TextField ppm = new TextField();

        PositionStep(Wizard wizard)
        {
            super("alignPositionStep", wizard, "The target position");
            fixed.setOnAction(e -> refresh());
            ppm.textProperty().addListener(o -> refresh());
            // The text field can only be edited while the box is checked.
            ppm.disableProperty().bind(fixed.selectedProperty().not());
            getChildren().add(new HBox(8, fixed, ppm));
            // Runs once at the start so that the model's target and the page's completeness match
            // the initially unchecked box.
            refresh();
        }

        private void refresh()
        {
            // Text that does not parse gives NaN. With the box checked, "7.25" sets the target to
            // 7.25, while "abc" makes the page incomplete with a null target. With the box clear,
            // the page is always complete and the target is null.
            double value = NumberUtils.toDouble(ppm.getText().trim(), Double.NaN);
            boolean ok = !fixed.isSelected() || !Double.isNaN(value);
            Double target = fixed.isSelected() && ok ? value : null;
            ((BatchEditModel) getWizard().getModel()).setTargetPositionPpm(target);
            statusLine.setText(ok ? (target == null ? "The cluster keeps its model position." : "") : "Enter the position in ppm.");
            setComplete(ok);
        }
    }
}
