package bratenia.ccma.batch;

import bratenia.ccma.ProfilerFixture;
import bratenia.ccma.Simulated;
import bratenia.ccma.batch.BatchRunner.BatchOperation;
import bratenia.ccma.batch.wizard.AlignmentWizard;
import bratenia.ccma.batch.wizard.CsiLineWidthWizard;
import bratenia.ccma.batch.wizard.EreticWizard;
import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.core.calc.model.simulation.SpectrumSimulator;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.data.params.ProcessingParameters;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.profiler.ProfilerWindow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static bratenia.ccma.batch.BatchEditJobsTest.NONE;
import static bratenia.ccma.batch.BatchEditJobsTest.finish;
import static bratenia.ccma.batch.BatchEditJobsTest.find;
import static bratenia.ccma.batch.BatchEditJobsTest.id;
import static bratenia.ccma.batch.BatchEditJobsTest.process;
import static bratenia.ccma.batch.BatchEditJobsTest.profile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** B14-B17: the wizard to a model, then BatchRunner's processing, with the Profiler's active compound and cluster. */
class BatchSpecialJobsTest
{
    @TempDir
    Path dir;

    /** Simulated .cnx files of the compounds (1, 2, 3 mM), each changed before it is written. */
    List<Path> files(String prefix, List<String> names, BiConsumer<Integer, CnxDocument> change)
    {
        List<Path> files = List.of(dir.resolve(prefix + "0.cnx"), dir.resolve(prefix + "1.cnx"));
        for (int i = 0; i < 2; i++)
            {
            CnxDocument document = Simulated.document(names.toArray(String[]::new), new double[] {0.5, 2, 3}, 0.0);
            change.accept(i, document);
            CnxFiles.write(files.get(i), document);
            }
        return files;
    }

    static ProfilerWindow activate(String name, int cluster) throws InterruptedException
    {
        ProfilerWindow window = ProfilerFixture.start();
        CompoundParams compound = CompoundLibraries.getInstance().loadCompound(id(name));
        window.getState().setSelectedCompound(CompoundKey.of(id(name)), compound, new EntryKey(id(name), cluster));
        window.getState().setActiveCluster(Cluster.of(compound, cluster));
        return window;
    }

    static Spectrum spectrum(Path file)
    {
        return (Spectrum) CnxFiles.read(file).getSpectrumData();
    }

    static double center(Path file, String name, int cluster)
    {
        CompoundParams compound = CompoundLibraries.getInstance().loadCompound(id(name));
        compound.applyProfile(profile(file));
        return compound.getClusterCenter(cluster);
    }

    @Test
    void alignsOnTheActiveClusterToAPositionOrItsModelPosition() throws Exception
    {
        double[] shift = {0.01, -0.005};
        List<Path> files = files("a", List.of("alanine", "lactate"), (i, document) -> document.getProfile().setTransform(new EntryKey(id("alanine"), 0), Transform.ofShift(shift[i])));
        ProfilerWindow window = activate("alanine", 0);
        assertEquals("Finished aligning 2 of 2 files.", process(BatchOperation.SPECTRAL_ALIGNMENT,
                finish(() -> new AlignmentWizard(window).getAlignmentModel(), files, root ->
                {
                find(root, CheckBox.class, "Move").fire();
                find(root, TextField.class, null).setText("1.5");
                })));
        for (int i = 0; i < 2; i++)
            {
            Spectrum spectrum = spectrum(files.get(i));
            double moved = 1.5 - 1.47 - shift[i];
            assertEquals(1.5, center(files.get(i), "alanine", 0), 1e-9);
            assertEquals(moved, profile(files.get(i)).getTransform(new EntryKey(id("lactate"), 1)).getShift(), 1e-9);
            assertEquals(moved * spectrum.getPointsPerPpm(), spectrum.getProcessing().getFrequencyOffset(), 1e-6);
            }
        process(BatchOperation.SPECTRAL_ALIGNMENT, finish(() -> new AlignmentWizard(window).getAlignmentModel(), files, NONE));
        for (int i = 0; i < 2; i++)
            {
            assertEquals(1.47, center(files.get(i), "alanine", 0), 1e-9);
            assertEquals(-shift[i], profile(files.get(i)).getTransform(new EntryKey(id("lactate"), 0)).getShift(), 1e-9);
            }
    }

    @Test
    void findsTheCsiLineWidthFromTheFormulaOrFromLorentzians() throws Exception
    {
        // lines rendered at a CSI width of 3 points (the reference width is 1)
        List<Path> files = files("c", List.of("dss", "creatine"), (i, document) ->
        {
            Spectrum lines = Simulated.empty();
            lines.setProcessing(ProcessingParameters.DEFAULT.withCsiEnabled(true).withCsiLineWidth(3));
            double[] raw = document.getSpectrumData().getRawReal();
            Arrays.fill(raw, 0);
            document.getProfile().forEachCompound(id ->
            {
                CompoundParams compound = CompoundLibraries.getInstance().loadCompound(id);
                compound.setSpectrum(lines);
                compound.applyProfile(document.getProfile());
                new SpectrumSimulator(compound, lines, null, true).render(false, new double[][] {raw});
            });
        });
        Path other = Files.copy(files.get(0), dir.resolve("k.cnx"));
        ProfilerWindow window = activate("dss", 0);
        assertEquals("Finished CSI line width determination for 2 of 2 files", process(BatchOperation.CSI_FROM_CLUSTER_FIT,
                finish(() -> new CsiLineWidthWizard(window).getCsiModel(), files)));
        activate("creatine", 0);
        process(BatchOperation.CSI_FROM_CLUSTER_FIT, finish(() -> new CsiLineWidthWizard(window).getCsiModel(), List.of(other)));
        // the formula gives the CSI width; the creatine line has a fixed width of 1 Hz; broadening: old CSI / new CSI
        for (Path file : List.of(files.get(0), files.get(1), other))
            {
            ProcessingParameters processing = spectrum(file).getProcessing();
            double csi = file == other ? 2048 / 2700.0 : 3;
            assertTrue(processing.isCsiEnabled());
            assertEquals(csi, processing.getCsiLineWidth(), 1e-4);
            assertEquals(1 / csi, processing.getLineBroadening(), 1e-4);
            }
    }

    @Test
    void writesTheEreticCorrectionFactorOfEachFile() throws Exception
    {
        // an Eretic line at 2.5 ppm: height 0.5, width 4 points, so its area is pi/2 * 0.5 * 4 in points; 2 Hz of
        // line broadening (of a causal signal) keeps areas and lets the reference's sampled lines sum to their area
        List<Path> files = files("e", List.of("lactate", "alanine"), (i, document) ->
        {
            Spectrum spectrum = (Spectrum) document.getSpectrumData();
            double center = spectrum.ppmToPoint(2.5);
            for (int p = 0; p < Simulated.POINTS; p++)
                {
                spectrum.getRawReal()[p] += 0.5 / (1 + Math.pow((p - center) / 2, 2));
                }
            System.arraycopy(ProcessingParameters.imaginaryOf(spectrum.getRawReal()), 0, spectrum.getRawImaginary(), 0, Simulated.POINTS);
            spectrum.setProcessing(ProcessingParameters.DEFAULT.withLineBroadening(2));
        });
        Path report = dir.resolve("report.csv");
        activate("alanine", 0);
        String summary = process(BatchOperation.ERETIC_CORRECTION_FACTOR, finish(() -> new EreticWizard(ProfilerFixture.start()).getEreticModel(), files, root ->
        {
        List<Node> fields = List.copyOf(root.lookupAll(".text-field"));
        ((TextField) fields.get(0)).setText("2.45-2.55");
        ((TextField) fields.get(1)).setText("10");
        ((TextField) fields.get(2)).setText(report.toString());
        }));
        assertTrue(summary.startsWith("Finished determination of Concentration Correction Factor for 2 of 2 files."), summary);
        List<String> rows = Files.readAllLines(report);
        assertEquals("Reference peak:,cluster 0 of Alanine", rows.get(2));
        // the reference's fitted area, 2 mM x 3 of 9 protons against 0.5 mM, over the Eretic area, x 10 mM / 4 protons
        for (String row : rows.subList(4, 6))
            {
            assertEquals(4 / 3.0 / (Math.PI / 2 * 0.5 * 4) * 10 / 4, Double.parseDouble(row.substring(row.lastIndexOf(',') + 1)), 0.005);
            }
    }
}
