/*
 * Edits the concentration fit parameters and, when monteCarlo is true, the Monte Carlo rounds,
 * loops per round, CPU limit and report path, writing them into the shared BatchEditModel. The
 * fields stay empty until stepShown first fills them from
 * ConcLinearFitParams.fromProfilerSettings, using the open spectrum or else the first chosen file
 * read and processed; if the model already holds fit parameters, nothing is refilled. After that,
 * editing any text-field input or toggling the bound check box runs refresh, which checks the
 * spinners, and in Monte Carlo mode the report path, and stores the values only when all are
 * valid.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.gui.chooser.FileChooserBuilder;
import bratenia.ccma.core.gui.controls.number.NumberSpinner;
import bratenia.ccma.core.gui.fields.FileChooserField;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.util.NumberRange;
import bratenia.ccma.linearfit.AutoFitSettings;
import bratenia.ccma.linearfit.ConcLinearFitParams;
import bratenia.ccma.profiler.Project;
import bratenia.utils.MessageUtils;
import bratenia.utils.SystemInfo;
import bratenia.utils.range.DoubleRange;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * The concentration fit's settings (from ConcLinearFitParams.fromProfilerSettings, editable) and,
 * for the complete autofit, the Monte Carlo rounds, fit loops per round, CPUs and the report file.
 */
final class FitSettingsStep extends WizardStep
{
    private final Project project;
    private final boolean monteCarlo;
    private final TextField inclusion = new TextField();
    private final TextField exclusion = new TextField();
    /**
     * Allowed ranges: resolution 1 to 100000, penalty and multiplier 0 to 1000000, rounds and
     * loops 1 to 10000.
     */
    private final NumberSpinner resolution = spinner(1, 1e5);
    private final NumberSpinner penalty = spinner(0, 1e6);
    private final CheckBox bounded = new CheckBox("Upper bound from the potential concentration");
    private final NumberSpinner multiplier = spinner(0, 1e6);
    private final NumberSpinner rounds = spinner(1, 1e4);
    private final NumberSpinner loops = spinner(1, 1e4);
    /**
     * The upper bound is the CPU count available when the step is built.
     */
    private final NumberSpinner cpus = spinner(1, SystemInfo.getAvailableCpus());
    /**
     * Built in the constructor because its chooser needs the project's chooser owner.
     */
    private final FileChooserField report;

    FitSettingsStep(Project project, Wizard wizard, boolean monteCarlo)
    {
        super("fitSettingsStep", wizard, "Fit settings");
        this.project = project;
        this.monteCarlo = monteCarlo;
        FileChooserBuilder chooser = new FileChooserBuilder(project.getChooserOwner(), new ExtensionFilter("CSV (*.csv)", "*.csv"), new ExtensionFilter("TSV (*.tsv)", "*.tsv"));
        chooser.setTitle("Autofit report");
        report = new FileChooserField(null, chooser, FileChooserField.Mode.FILE_SAVE);
        // Labels and inputs are parallel arrays; the empty label goes with the bounded check box,
        // which has its own text.
        String[] labels = {"Inclusion regions (ppm)", "Exclusion regions (ppm)", "Resolution (points)", "Penalty factor", "",
            "Potential concentration multiplier", "Monte Carlo rounds", "Fit loops per round", "At most this many CPUs", "Report (.csv or .tsv)"};
        Node[] inputs = {inclusion, exclusion, resolution, penalty, bounded, multiplier, rounds, loops, cpus, report.getTextField()};
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(6);
        // Without Monte Carlo only rows 0 to 5 (regions through multiplier) are laid out; the
        // other spinners are still built, but refresh ignores them.
        for (int i = 0; i < (monteCarlo ? inputs.length : 6); i++)
        {
            Label label = new Label(labels[i]);
            label.setMinWidth(Region.USE_PREF_SIZE);
            // Row 9 holds the whole FileChooserField rather than its bare text field, while
            // inputs[9] is still used for the listener test below.
            grid.addRow(i, label, i == 9 ? report : inputs[i]);
            // Only text-field inputs get a listener here; the check box is wired separately below.
            if (inputs[i] instanceof TextField)
            {
                ((TextField) inputs[i]).textProperty().addListener(o -> refresh());
            }
        }
        bounded.setOnAction(e -> refresh());
        getChildren().add(grid);
        // Stays incomplete until stepShown fills in the values and refresh checks them.
        setComplete(false);
    }

    private static NumberSpinner spinner(double min, double max)
    {
        return new NumberSpinner(NumberRange.of(min, max, 6, 3));
    }

    /** The first time: the settings for the open spectrum, else for the first chosen one. */
    @Override
    protected void stepShown()
    {
        BatchEditModel model = (BatchEditModel) getWizard().getModel();
        if (model.getFitParams() != null)
        {
            return;
        }
        // Needs at least one chosen file, which DescriptionStep requires before the page is
        // complete; with an empty set, next() would throw NoSuchElementException.
        Path first = model.getFiles().iterator().next();
        Spectrum spectrum = project.getProfilerState().getSpectrum();
        if (spectrum == null)
        {
            spectrum = new Spectrum(CnxFiles.read(first).getSpectrumData());
            spectrum.process(false, true);
        }
        ConcLinearFitParams params = ConcLinearFitParams.fromProfilerSettings(spectrum);
        inclusion.setText(format(params.getInclusionRegions()));
        exclusion.setText(format(params.getExclusionRegions()));
        resolution.setValue((double) params.getResolutionPts());
        penalty.setValue(params.getPenaltyFactor());
        bounded.setSelected(params.isUpperBounded());
        multiplier.setValue(params.getPotConcMultiplier());
        // Defaults: 4 rounds, the loop count of a new AutoFitSettings, every available CPU, and
        // autofit_report.csv next to the first file.
        rounds.setValue(4.0);
        loops.setValue((double) new AutoFitSettings().getMontecarloLoops());
        cpus.setValue((double) SystemInfo.getAvailableCpus());
        report.getTextField().setText(first.resolveSibling("autofit_report.csv").toString());
        // Refresh stores these values in the model, so when the page is shown again the early
        // return above stops them being refilled.
        refresh();
    }

    private static String format(DoubleRange[] ranges)
    {
        // For example, two ranges become their formats joined by ", ", and refresh hands this text
        // back to parseRanges.
        return Arrays.stream(ranges).map(DoubleRange::format).collect(Collectors.joining(", "));
    }

    private void refresh()
    {
        BatchEditModel model = (BatchEditModel) getWizard().getModel();
        // The region text is not checked here; only the spinners are, plus, in Monte Carlo mode,
        // the three extra spinners and a non-null report path.
        boolean ok = Stream.of(resolution, penalty, multiplier).allMatch(NumberSpinner::isValueValid)
                && (!monteCarlo || Stream.of(rounds, loops, cpus).allMatch(NumberSpinner::isValueValid) && report.getPath() != null);
        // With invalid input the model keeps the earlier parameters, which stepShown still finds
        // non-null.
        if (ok)
        {
            model.setFitParams(new ConcLinearFitParams(MessageUtils.parseRanges(inclusion.getText()), MessageUtils.parseRanges(exclusion.getText()),
                    resolution.getValue().intValue(), penalty.getValue(), bounded.isSelected(), multiplier.getValue()));
            if (monteCarlo)
            {
                // intValue drops the fraction, so a rounds value of 3.7 is stored as 3.
                model.setMonteCarloSettings(new BatchEditModel.MonteCarloSettings(rounds.getValue().intValue(), loops.getValue().intValue(),
                        cpus.getValue().intValue()));
                model.setOutputPath(report.getPath());
            }
        }
        // For example, in Monte Carlo mode an invalid spinner shows "Enter valid numbers and the
        // report file.".
        statusLine.setText(ok ? "" : "Enter valid numbers" + (monteCarlo ? " and the report file." : "."));
        setComplete(ok);
    }
}
