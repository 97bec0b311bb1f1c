/*
 * Runs fitting, pH, concentration-limit and debug operations on a spectrum synthesised from five
 * library compounds at known concentrations, so results can be checked against the truth. open
 * builds a truth profile with pH-dependent shifts, renders every compound into one data row,
 * optionally adds seeded Gaussian noise, and loads it with a starting profile of 0.1 mM and no
 * shifts. Selections are set on the FX thread, and dialogs are found by polling the open windows,
 * filled in and closed. After each of these, an empty Task goes through the fixture before the
 * profile is read.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.ProfilerFixture;
import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.calc.model.simulation.SpectrumSimulator;
import bratenia.ccma.core.data.spectrum.analysis.PotentialConcentration;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxHeader;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.CompoundParams.Multiplet;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.core.util.TransformMaps;
import bratenia.ccma.core.values.Concentration;
import bratenia.ccma.profiler.fitting.ops.ConfiguredOperation;
import bratenia.ccma.profiler.fitting.ops.debug.CalculateConcConfInterval;
import bratenia.ccma.profiler.fitting.ops.debug.CalculateMatchFactors;
import bratenia.ccma.profiler.fitting.ops.debug.DoThatThing;
import bratenia.ccma.profiler.fitting.ops.debug.GenerateOverwriteTransform;
import bratenia.ccma.profiler.fitting.ops.debug.GetInfo;
import bratenia.ccma.profiler.fitting.ops.edit.ConcentrationMaximum;
import bratenia.ccma.profiler.fitting.ops.edit.ProposePh;
import bratenia.ccma.profiler.fitting.ops.fit.Autofit;
import bratenia.ccma.profiler.fitting.ops.fit.ConcentrationFit;
import bratenia.ccma.profiler.fitting.ops.fit.FitCluster;
import bratenia.ccma.profiler.fitting.ops.fit.SnapToLine;
import bratenia.ccma.profiler.fitting.ops.fit.limits.ConfigureClusterLimits;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.tasks.Task;
import bratenia.utils.threads.FxUtils;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FittingJobsTest
{
    /**
     * NAMES and CONC are index-aligned, and CONC holds each compound's true concentration in mM.
     */
    private static final String[] NAMES = {"alanine", "lactate", "citrate", "acetate", "creatine"};
    private static final double[] CONC = {0.8, 2.0, 0.5, 1.0, 0.6};
    private static final int N = 8192;
    /**
     * POINT is 4.5 / 8192 ≈ 0.00055 ppm. Shift checks allow half of it, so a fitted shift must
     * land within half a point of the injected value.
     */
    private static final double POINT = 4.5 / N;

    /** Opens a spectrum simulated at pH 6.5 (titrating clusters moved) with one more shift; the profile holds the compounds at 0.1 mM, unshifted. */
    private static ProfilerWindow open(Path dir, double noise) throws Exception
    {
        MetaProfile truth = new MetaProfile();
        MetaProfile start = new MetaProfile();
        // render takes a two-dimensional array, so the data is a single row. Every compound
        // renders into that same row, which also backs the axis spectrum.
        double[][] out = new double[1][N];
        Spectrum axis = new Spectrum(600, 2700, -0.2, out[0], null, null, null);
        for (int i = 0; i < NAMES.length; i++)
            {
            CompoundParams c = CompoundLibraries.getInstance().loadCompound(CompoundLibraries.getDefaultLibrary().find(NAMES[i]));
            truth.setEntry(c.getCompoundId(), ProfileEntry.of(Concentration.of(CONC[i])));
            start.setEntry(c.getCompoundId(), ProfileEntry.of(Concentration.of(0.1)));
            for (int k = 0; k < c.getClusterCount(); k++)
                {
                Multiplet m = c.getMultiplet(k);
                // A titrating multiplet sits at the Henderson–Hasselbalch position for pH 6.5,
                // base + (acid − base) / (1 + 10^(6.5 − pKa)), minus the cluster's library centre
                // so the value becomes a shift. For pKa 6.5 it is halfway between the acid and
                // base positions. Non-titrating clusters get 0.
                double shift = m.isTitrating() ? m.basePpm + (m.acidPpm - m.basePpm) / (1 + Math.pow(10, 6.5 - m.pka)) - c.getClusterCenter(k) : 0;
                // Alanine's first cluster gets a fixed 0.012 ppm instead, which is the value the
                // snap and fit assertions expect to recover.
                truth.setTransform(c.getPeakId(k), Transform.ofShift(i == 0 && k == 0 ? 0.012 : shift));
                }
            // The axis and the truth profile are applied before rendering, so the simulated
            // multiplets carry the true concentrations and shifts.
            c.setSpectrum(axis);
            c.applyProfile(truth);
            new SpectrumSimulator(c, axis, null, true).render(false, out);
            }
        // Seed 3 makes the noise, and so the fitted values, the same on every run.
        java.util.Random random = new java.util.Random(3);
        for (int i = 0; i < N; i++)
            {
            out[0][i] += noise * random.nextGaussian();
            }
        ProfilerWindow window = ProfilerFixture.start();
        Spectrum spectrum = new Spectrum(600, 2700, -0.2, out[0], new double[N], null, null);
        // The document is placed at sim.cnx in dir, and the debug test later expects sim.cfg
        // beside it.
        window.getState().setDocument(new CnxDocument(new CnxHeader(), spectrum, start), dir.resolve("sim.cnx"));
        return window;
    }

    private static void select(ProfilerWindow window, List<EntryKey> clusters, String... names) throws Exception
    {
        // Each name is looked up in the default library and turned into a CompoundKey. Compounds
        // and clusters are set together in one FX-thread call.
        FxUtils.runAndWait(() -> window.getState().setSelection(List.of(names).stream().map(n -> CompoundKey.of(CompoundLibraries.getDefaultLibrary().find(n))).toList(), clusters));
        ProfilerFixture.run(new Task(false, false));
    }

    private static PeakId peak(String name, int cluster)
    {
        return new PeakId(CompoundLibraries.getDefaultLibrary().find(name), cluster);
    }

    /** Closes the open dialog with the button and gives its text. */
    private static String answer(ButtonType button, String... fields) throws Exception
    {
        AtomicReference<String> text = new AtomicReference<>();
        // Only the first showing window whose root is a DialogPane is handled. Text fields are
        // filled in lookup order, so fields[0] goes to the first field.
        for (int i = 0; i < 200 && text.get() == null; i++)
            {
            Thread.sleep(50);
            FxUtils.runAndWait(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane).findFirst().ifPresent(w ->
                {
                DialogPane pane = (DialogPane) w.getScene().getRoot();
                List<TextField> inputs = pane.lookupAll(".text-field").stream().map(n -> (TextField) n).toList();
                for (int f = 0; f < fields.length; f++)
                    {
                    inputs.get(f).setText(fields[f]);
                    }
                // String.valueOf turns a null content text into "null", so once any dialog is
                // found the text is set and the loop stops. If none appears within 200 polls of 50
                // ms, null is returned.
                text.set(pane.getContent() instanceof TextArea ? ((TextArea) pane.getContent()).getText() : String.valueOf(pane.getContentText()));
                ((Button) pane.lookupButton(button)).fire();
                }));
            }
        return text.get();
    }

    private static void runWithDialog(Task operation, ButtonType button, String... fields) throws Exception
    {
        ProfilerFixture.start().runOperation(operation);
        // The dialog is answered while the operation waits, and then the empty Task runs so the
        // profile can be read afterwards.
        answer(button, fields);
        ProfilerFixture.run(new Task(false, false));
    }

    private static double shift(ProfilerWindow window, String name, int cluster)
    {
        return window.getState().getProfile().getTransform(peak(name, cluster)).getShift();
    }

    @Test
    void snapsFitClustersAndProposesThePh(@TempDir Path dir) throws Exception
    {
        ProfilerWindow window = open(dir, 0);
        // With nothing selected, snapping is disabled; selecting compounds enables it along with
        // autofit.
        assertTrue(!window.getActions().snapOnSumLineAction.isEnabled());
        select(window, List.of(), "alanine", "citrate", "acetate");
        assertTrue(window.getActions().snapOnSumLineAction.isEnabled() && window.getActions().autofitAction.isEnabled());

        // Snapping from the starting profile recovers alanine's injected 0.012 ppm within half a
        // point and 0.8 mM within 0.02, and it marks the state fitted.
        ProfilerFixture.run(new ConfiguredOperation(window, SnapToLine.snap(window, true)));
        assertEquals(0.012, shift(window, "alanine", 0), POINT / 2);
        assertEquals(0.8, window.getState().getProfile().getConcentration(peak("alanine", 0).getCompoundId()).getValue(), 0.02);
        assertTrue(window.getState().isFitted());

        // The pH proposed from the fitted titrating shifts must match, within 0.05, the 6.5 used
        // in open.
        runWithDialog(new ProposePh(window), ButtonType.OK);
        assertEquals(6.5, window.getState().getDocument().getHeader().getPh(), 0.05);

        // Selected clusters alone move; a locked or windowed cluster stays put or inside its window.
        window.getState().getProfile().setTransform(peak("alanine", 0), Transform.NONE);
        // Cluster 1 is locked at 0.004 and is the only selected cluster, while cluster 0 is reset
        // to 0 and not selected.
        window.getState().getProfile().setTransform(peak("alanine", 1), Transform.of(0.004, true));
        select(window, List.of(new EntryKey(peak("alanine", 0).getCompoundId(), 1)), "alanine");
        ProfilerFixture.run(new ConfiguredOperation(window, SnapToLine.snap(window, false)));
        assertEquals(0.0, shift(window, "alanine", 0));
        assertEquals(0.004, shift(window, "alanine", 1));

        CompoundParams alanine = window.getState().getModel().getCompound(peak("alanine", 0).getCompoundId());
        FxUtils.runAndWait(() -> window.getState().setActiveCluster(Cluster.of(alanine, 0)));
        // The two fields are the lower and upper shift limits, giving the window [0.03, 0.04] for
        // the active alanine cluster 0.
        runWithDialog(new ConfigureClusterLimits(window), ButtonType.OK, "0.03", "0.04");
        assertEquals(new DoubleRange(0.03, 0.04), window.getState().getProfile().getWindow(peak("alanine", 0)));
        // With windows enforced, the fit ends at 0.03, the window edge nearest the true 0.012.
        // Once enforcement is off, the same cluster reaches 0.012.
        window.getState().getProfile().setFlag(MetaProfile.ENFORCE_WINDOWS, true);
        ProfilerFixture.run(new FitCluster(window, true));
        assertEquals(0.03, shift(window, "alanine", 0), 1e-9);
        window.getState().getProfile().setFlag(MetaProfile.ENFORCE_WINDOWS, false);
        ProfilerFixture.run(new FitCluster(window, false));
        assertEquals(0.012, shift(window, "alanine", 0), POINT / 2);
    }

    @Test
    void autofitAndConcentrationFitsRecoverTheConcentrations(@TempDir Path dir) throws Exception
    {
        // With 0.001 noise, every concentration must still come back within 5 % of the truth; for
        // lactate that is 2.0 ± 0.1.
        ProfilerWindow window = open(dir, 0.001);
        select(window, List.of(), NAMES);
        ProfilerFixture.run(new ConfiguredOperation(window, Autofit.create(window)));
        MetaProfile profile = window.getState().getProfile();
        for (int i = 0; i < NAMES.length; i++)
            {
            assertEquals(CONC[i], profile.getConcentration(peak(NAMES[i], 0).getCompoundId()).getValue(), CONC[i] * 0.05, NAMES[i]);
            }
        assertEquals(0.012, shift(window, "alanine", 0), POINT / 2);

        String interval = runAndRead(new CalculateConcConfInterval(window));
        // (?s) lets .* span lines. The line for Lactate must show about 2.0 mM with bounds
        // starting 1.9 and 2.0.
        assertTrue(interval.matches("(?s).*Lactate\t2\\.0\\d+ mM\t\\[1\\.9\\d+, 2\\.0\\d+].*"), interval);
        assertTrue(runAndRead(new CalculateMatchFactors(window)).matches("(?s).*Alanine\t0\\.99.*"));

        select(window, List.of(), "lactate");
        // Lactate is reset to 0.1 mM before each fit, so each run must find 2.0 ± 0.05 again on
        // its own.
        profile.setConcentration(peak("lactate", 0).getCompoundId(), Concentration.of(0.1));
        ProfilerFixture.run(new ConfiguredOperation(window, ConcentrationFit.createNoGui(window)));
        assertEquals(2.0, profile.getConcentration(peak("lactate", 0).getCompoundId()).getValue(), 0.05);
        profile.setConcentration(peak("lactate", 0).getCompoundId(), Concentration.of(0.1));
        // The dialog field takes a ppm range written as "low-high".
        runWithDialog(new ConfiguredOperation(window, ConcentrationFit.create(window)), ButtonType.OK, "0.5-4.3");
        assertEquals(2.0, profile.getConcentration(peak("lactate", 0).getCompoundId()).getValue(), 0.05);
        // A range of 8–9 ppm makes the fit fail. A second dialog then reports "failed (error 4",
        // and answer reads that dialog and closes it.
        runWithDialog(new ConfiguredOperation(window, ConcentrationFit.create(window)), ButtonType.OK, "8-9");
        assertTrue(answer(ButtonType.OK).contains("failed (error 4"));

        select(window, List.of(), "lactate");
        assertTrue(window.getActions().adjustConcMaximumAction.isEnabled());
        // The adjustment sets lactate to exactly the value PotentialConcentration.estimate gives
        // for the current spectrum and compound.
        ProfilerFixture.run(ConcentrationMaximum.create(window));
        assertEquals(PotentialConcentration.estimate(window.getState().getSpectrum(), window.getState().getModel().getCompound(peak("lactate", 0).getCompoundId())).getValue(),
                profile.getConcentration(peak("lactate", 0).getCompoundId()).getValue());
        select(window, List.of(), "lactate");
        // For the same selection after the adjustment, the action is no longer enabled. Setting a
        // locked 0.1 mM entry does not enable it either.
        assertTrue(!window.getActions().adjustConcMaximumAction.isEnabled());
        profile.setEntry(peak("lactate", 0).getCompoundId(), ProfileEntry.of(Concentration.of(0.1).withLock(true)));
        select(window, List.of(), "lactate");
        assertTrue(!window.getActions().adjustConcMaximumAction.isEnabled());
    }

    /**
     * Runs an operation that shows a text result, then returns that text after pressing OK.
     */
    private static String runAndRead(Task operation) throws Exception
    {
        ProfilerFixture.run(operation);
        return answer(ButtonType.OK);
    }

    @Test
    void debugItemsWriteTransformsInfoAndLog(@TempDir Path dir) throws Exception
    {
        ProfilerWindow window = open(dir, 0);
        // Locking alanine's cluster 1 at 0.003 ppm gives the transform file and the log a
        // distinctive entry to look for.
        window.getState().getProfile().setTransform(peak("alanine", 1), Transform.of(0.003, true));
        // The transforms are written to sim.cfg beside sim.cnx, and reading that file back must
        // give exactly the profile's transforms.
        ProfilerFixture.run(new GenerateOverwriteTransform(window, false));
        assertEquals(window.getState().getProfile().getTransforms(), TransformMaps.fromFile(dir.resolve("sim.cfg"), null, null));
        // Profile format output is not a transform file, so reading it gives null.
        Files.writeString(dir.resolve("bad.cfg"), window.getState().getProfile().format());
        assertNull(TransformMaps.fromFile(dir.resolve("bad.cfg"), null, null));

        String info = runAndRead(new GetInfo(window));
        // The point count shown is N, 8192.
        assertTrue(info.contains("Points: 8192"), info);

        // A handler on the "ccma" logger captures the output. It is flushed because StreamHandler
        // buffers, and removed afterwards so later code does not write into it.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger.getLogger("ccma").addHandler(handler);
        ProfilerFixture.run(new DoThatThing(window));
        handler.flush();
        Logger.getLogger("ccma").removeHandler(handler);
        // The log numbers clusters from 1, so index 1 appears as "cluster 2".
        assertTrue(log.toString().contains("transform cluster 2 of Alanine: 0.003 ppm, locked"), log.toString());
    }
}
