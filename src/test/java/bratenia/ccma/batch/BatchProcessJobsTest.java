/*
 * Checks the Processor's Batch Process job end to end on simulated spectra written with a known
 * phase error on a known smooth baseline. file builds each input from one clean three-compound
 * spectrum. process writes two such files and opens the wizard from the first item of the window's
 * first menu. It then drives the pages through the BatchEditJobsTest helpers, checks the summary
 * dialog and reads each saved file back, comparing its stored phases and its reprocessed real part
 * with the clean data. The test must open a Processor window on a Profiler spectrum before any
 * call of process, and the mutable level field changes the baseline of every file written after
 * it.
 */
package bratenia.ccma.batch;

import bratenia.ccma.ProfilerFixture;
import bratenia.ccma.Simulated;
import bratenia.ccma.application.events.io.OpenFileHandler;
import bratenia.ccma.core.data.params.ProcessingParameters;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.SpectrumDocument;
import bratenia.ccma.core.model.spectrum.baseline.SplineDefaults;
import bratenia.ccma.core.ui.dialog.wizard.Step;
import bratenia.ccma.core.util.processing.spline.SplineConfig;
import bratenia.ccma.core.util.processing.spline.SplineMethod;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.fitting.ops.file.OpenFileRequest;
import bratenia.ccma.profiler.fitting.ops.file.ReleaseSession;
import bratenia.utils.threads.FxUtils;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static bratenia.ccma.batch.BatchEditJobsTest.call;
import static bratenia.ccma.batch.BatchEditJobsTest.find;
import static bratenia.ccma.batch.BatchEditJobsTest.NONE;
import static bratenia.ccma.batch.BatchEditJobsTest.fire;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The Processor's Batch Process item on spectra with a known phase error and baseline. */
class BatchProcessJobsTest
{
    /**
     * JUnit gives each test a fresh directory, so the a.cnx and b.cnx written by each call of
     * process replace the previous pair.
     */
    @TempDir
    Path dir;

    /**
     * Reference real part that every reprocessed file must match within tolerance: lactate,
     * alanine and citrate at weights 2, 1 and 1.
     */
    final double[] clean = ((Spectrum) Simulated.document(new String[] {"lactate", "alanine", "citrate"}, new double[] {2, 1, 1}, 0).getSpectrumData()).getRawReal();
    /**
     * Overwritten by every call of file, so it always holds the baseline of the last file written;
     * the template step relies on this.
     */
    final double[] baseline = new double[Simulated.POINTS];
    /**
     * Constant part of the baseline; the last case sets it negative so that the whole baseline
     * lies below zero.
     */
    double level = 0.05;
    /**
     * Set on the FX thread by the test; process reads the menu bar from its owner's scene.
     */
    ProcessorWindow window;

    /** The clean spectrum on the baseline, phase error p0 + p1 * k / n degrees at point k. */
    Path file(String name, double p0, double p1)
    {
        int n = Simulated.POINTS;
        // Imaginary part paired with the clean real data, so the rotation below turns a consistent
        // complex pair.
        double[] d = ProcessingParameters.imaginaryOf(clean);
        double[] re = new double[n];
        double[] im = new double[n];
        for (int k = 0; k < n; k++)
            {
            // At k = 0 this is level; with level 0.05 the sine term lifts it to at most 0.08, near
            // k = 0.52 n where 3k/n reaches pi/2.
            baseline[k] = level + 0.03 * Math.sin(3.0 * k / n);
            // The sign is negated, so a phase correction of +p0 + p1 k / n undoes it; for p0 = -60
            // and p1 = 30, at k = n/2 phi is +45 degrees.
            double phi = -Math.toRadians(p0 + p1 * k / n);
            // The baseline is added to the real part only, before rotating, so phasing must come
            // first and baseline correction second to recover clean.
            re[k] = (clean[k] + baseline[k]) * Math.cos(phi) - d[k] * Math.sin(phi);
            im[k] = (clean[k] + baseline[k]) * Math.sin(phi) + d[k] * Math.cos(phi);
            }
        Path file = dir.resolve(name);
        // Saved with the default processing parameters, so any phase found in a saved file comes
        // from the batch job.
        CnxFiles.write(file, new CnxDocument(null, new Spectrum(600, 2700, -0.2, re, im, ProcessingParameters.DEFAULT, null), null));
        return file;
    }

    /** Drives the wizard from the Processor's item; each saved spectrum is phased and corrected. */
    void process(double p0, double p1, double tol, Consumer<Parent> phasePage, Consumer<Parent> baselinePage) throws Exception
    {
        // Both files carry the same error, so the summary and every check below expect the same
        // outcome twice.
        List<Path> files = List.of(file("a.cnx", p0, p1), file("b.cnx", p0, p1));
        MenuBar menu = (MenuBar) ((BorderPane) window.getOwner().getScene().getRoot()).getTop();
        // The callable fires the Batch Process menu item on the FX thread; finish then walks the
        // wizard with the two page callbacks.
        BatchEditJobsTest.finish(() -> { FxUtils.runAndWait(menu.getMenus().get(0).getItems().get(0)::fire); return null; }, files, phasePage, baselinePage);
        DialogPane pane = (DialogPane) BatchEditJobsTest.showing("OK");
        FxUtils.runAndWait(() ->
        {
            // The summary must count both files as done.
            assertEquals("Phased, baseline corrected and saved 2 of 2 files.", ((Text) ((TextFlow) pane.getContent()).getChildren().get(0)).getText());
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
        for (Path file : files)
            {
            Spectrum saved = (Spectrum) CnxFiles.read(file).getSpectrumData();
            ProcessingParameters parameters = saved.getProcessingParameters();
            // The phases found may differ from those written by up to 2 degrees.
            assertEquals(p0, parameters.getPhase0(), 2);
            assertEquals(p1, parameters.getPhase1(), 2);
            // Index 0 is the processed real part; it matches clean only if both the phase and the
            // added baseline were removed.
            assertArrayEquals(clean, parameters.process(saved.getRawReal(), saved.getRawImaginary(), saved.getPointsPerHz(), true)[0], tol);
            }
    }

    @Test
    void phasesAndCorrectsInEachModeWithASplineOrAnImportedBaseline() throws Exception
    {
        // A released session followed by an opened file with no phase error gives the Processor a
        // spectrum to open on.
        ProfilerWindow profiler = ProfilerFixture.start();
        ProfilerFixture.run(new ReleaseSession(profiler, false));
        ProfilerFixture.run(new OpenFileRequest(profiler, new OpenFileHandler(), file("open.cnx", 0, 0)));
        FxUtils.runAndWait(() -> window = ProcessorWindow.open(profiler.getState()));
        // The tallest point of clean; each tolerance is a fraction of it, e.g. 0.005 * h for the
        // zero-order case.
        double h = Arrays.stream(clean).max().getAsDouble();

        // Zero-order error only, with the baseline page left at its defaults.
        process(40, 0, 0.005 * h, fire("Use only zero"), NONE);
        // Zero- and first-order error with a BXR spline baseline; the tolerance is doubled to 0.01
        // * h.
        process(-60, 30, 0.01 * h, NONE, root -> find(root, ComboBox.class, null).setValue(SplineMethod.BXR_SPLINE));

        // The baseline record of another .cnx, imported on the baseline page, is applied.
        Path template = file("template.cnx", 0, 0);
        CnxDocument content = CnxFiles.read(template);
        // At this point baseline holds the curve just added to template.cnx, so the imported
        // record is the exact baseline of every later file.
        new SpectrumDocument(content).setBaseline(SplineDefaults.sampled(new SplineConfig(SplineMethod.LINEAR, null), baseline, 64));
        CnxFiles.write(template, content);
        // The tightest tolerance, 0.001 * h, since the imported baseline is the one that was added
        // rather than a fitted one.
        process(100, 0, 0.001 * h, fire("Use only zero"), root -> call(() ->
        {
            Step step = find(root, Step.class, null);
            // The import task is a nested class of the page's Step, found by name and built with
            // the step and the template path.
            Constructor<?> task = Class.forName(step.getClass().getName() + "$BaselineImportTask").getDeclaredConstructor(step.getClass(), Path.class);
            // Needed so that the declared constructor can be called whatever its access.
            task.setAccessible(true);
            ((Runnable) task.newInstance(step, template)).run();
            return null;
        }));

        // Under a baseline that sums below zero the peaks still decide the sign.
        level = -0.05;
        // The error is the zero-order case with its sign flipped, now on the negative baseline.
        process(-40, 0, 0.005 * h, fire("Use only zero"), NONE);
    }
}
