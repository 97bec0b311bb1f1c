/*
 * Sets up a three-page wizard for the Eretic correction factor: file choice, the Eretic step and
 * the summary. The pages are queued on JobQueue after the model is set to
 * ERETIC_CORRECTION_FACTOR, and the description names the cluster through
 * AlignmentWizard.clusterName. EreticStep reads a ppm region list, a concentration and a report
 * path. On each edit it checks all three and, when all can be used, stores the fit parameters and
 * the output path in the model.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.gui.chooser.FileChooserBuilder;
import bratenia.ccma.core.gui.fields.FileChooserField.Mode;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.linearfit.ConcLinearFitParams;
import bratenia.ccma.profiler.Project;
import bratenia.utils.MessageUtils;
import bratenia.utils.jobs.JobQueue;
import bratenia.utils.range.DoubleRange;

import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser.ExtensionFilter;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Batch Eretic correction factor (ERETIC_CORRECTION_FACTOR).
 */
public class EreticWizard extends Wizard
{
    public EreticWizard(Project project)
    {
        super(new BatchEditModel(), "Batch Eretic correction factor", true, project.getOwner());
        Wizard wizard = this;
        ((BatchEditModel) getModel()).setActionType(BatchEditModel.ActionType.ERETIC_CORRECTION_FACTOR);
        JobQueue.enqueue(() ->
        {
            addStep(new DescriptionStep(project, wizard, "Eretic correction factor from the "
                    + AlignmentWizard.clusterName(project) + " cluster"));
            addStep(new EreticStep(wizard));
            addStep(new BatchEditSummaryStep(wizard));
        });
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getEreticModel()
    {
        return (BatchEditModel) getWizardModel();
    }

    /** The Eretic region (the fit's first inclusion region), its concentration (kept as the penalty factor), the report. */
    private static final class EreticStep extends WizardStep
    {
        /**
         * Parsed with MessageUtils.parseRanges; an empty result counts as no usable region.
         */
        private final TextField region = new TextField();
        private final TextField concentration = new TextField();
        private final TextField report = new TextField();

        EreticStep(Wizard wizard)
        {
            super("ereticStep", wizard, "The Eretic peak and the report");
            Button browse = new Button("Browse...");
            browse.setOnAction(e ->
            {
                // Opens a save dialog with no start folder; cancelling leaves the field as it was.
                Path file = new FileChooserBuilder(getScene().getWindow(), new ExtensionFilter("Reports (*.csv, *.txt)", "*.csv", "*.txt")).choose(null, Mode.FILE_SAVE);
                if (file != null)
                {
                    report.setText(file.toString());
                }
            });
            GridPane grid = new GridPane();
            grid.setHgap(8);
            grid.setVgap(8);
            grid.addRow(0, new Label("Eretic region (ppm, min-max)"), region);
            grid.addRow(1, new Label("Eretic concentration (mM)"), concentration);
            grid.addRow(2, new Label("Report file"), report, browse);
            region.textProperty().addListener(o -> refresh());
            concentration.textProperty().addListener(o -> refresh());
            report.textProperty().addListener(o -> refresh());
            getChildren().add(grid);
            refresh();
        }

        private void refresh()
        {
            DoubleRange[] regions = MessageUtils.parseRanges(region.getText());
            double mM = NumberUtils.toDouble(concentration.getText().trim(), Double.NaN);
            // For example, a region that parses to one range, "2.5" and any non-blank path give
            // true; a blank report field gives false.
            boolean ok = regions.length > 0 && mM > 0 && !report.getText().isBlank();
            // With invalid input the model keeps the last valid parameters and path, while the
            // incomplete page stops the user from finishing.
            if (ok)
            {
                BatchEditModel model = (BatchEditModel) getWizard().getModel();
                // BatchRunner reads only the first region and the penalty factor
                model.setFitParams(new ConcLinearFitParams(regions, new DoubleRange[0], 1, mM, false, 1));
                // The text is trimmed so surrounding spaces do not end up in the file name.
                model.setOutputPath(Path.of(report.getText().trim()));
            }
            statusLine.setText(ok ? "" : "Enter the region, a concentration above 0 and the report file.");
            setComplete(ok);
        }
    }
}
