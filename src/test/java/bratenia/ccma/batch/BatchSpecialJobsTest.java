package bratenia.ccma.batch;

import bratenia.ccma.ProfilerFixture;
import bratenia.ccma.Simulated;
import bratenia.ccma.batch.BatchRunner.BatchOperation;
import bratenia.ccma.batch.wizard.AlignmentWizard;
import bratenia.ccma.batch.wizard.CsiLineWidthWizard;
import bratenia.ccma.batch.wizard.EreticWizard;
import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.data.params.ProcessingParameters;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.profiler.ProfilerWindow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;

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

/** B14-B17; B14-B16 on the compound and cluster active in the Profiler. */
class BatchSpecialJobsTest
{
    @TempDir
    Path dir;

    List<Path> files(String first, String second, BiConsumer<Integer, CnxDocument> change)
    {
        List<Path> files = List.of(dir.resolve("0.cnx"), dir.resolve("1.cnx"));
        for (int i = 0; i < 2; i++)
            {
            CnxDocument document = Simulated.document(new String[] {first, second}, new double[] {0.5, 2}, 0);
            change.accept(i, document);
            CnxFiles.write(files.get(i), document);
            }
        return files;
    }

    static ProfilerWindow activate(String name) throws InterruptedException
    {
        ProfilerWindow window = ProfilerFixture.start();
        CompoundParams compound = CompoundLibraries.getInstance().loadCompound(id(name));
        window.getState().setSelectedCompound(CompoundKey.of(id(name)), compound, new EntryKey(id(name), 0));
        window.getState().setActiveCluster(Cluster.of(compound, 0));
        return window;
    }

    static Spectrum spectrum(Path file)
    {
        return (Spectrum) CnxFiles.read(file).getSpectrumData();
    }

    @Test
    void alignsTheActiveClusterOnAPositionThenOnItsModelPosition() throws Exception
    {
        double[] shift = {0.01, -0.005};
        List<Path> files = files("alanine", "lactate", (i, d) -> d.getProfile().setTransform(new EntryKey(id("alanine"), 0), Transform.ofShift(shift[i])));
        ProfilerWindow window = activate("alanine");
        for (double target : new double[] {1.5, 1.47})
            {
            assertEquals("Finished aligning 2 of 2 files.", process(BatchOperation.SPECTRAL_ALIGNMENT, finish(() -> new AlignmentWizard(window).getAlignmentModel(), files,
                    target == 1.47 ? NONE : root -> { find(root, CheckBox.class, "Move").fire(); find(root, TextField.class, null).setText("1.5"); })));
            for (int i = 0; i < 2; i++)
                {
                // from 1.47 + shift; every cluster and the spectrum move with it
                double moved = target - 1.47 - shift[i];
                CompoundParams alanine = CompoundLibraries.getInstance().loadCompound(id("alanine"));
                alanine.applyProfile(profile(files.get(i)));
                assertEquals(target, alanine.getClusterCenter(0), 1e-9);
                assertEquals(moved, profile(files.get(i)).getTransform(new EntryKey(id("lactate"), 1)).getShift(), 1e-9);
                assertEquals(moved * 600 * 2048 / 2700, spectrum(files.get(i)).getProcessing().getFrequencyOffset(), 1e-6);
                }
            }
    }

    @Test
    void findsTheCsiLineWidthFromTheFormulaOrFromLorentzians() throws Exception
    {
        // lines simulated at the CSI width of 1 point; the files say 2, with CSI on and no broadening
        List<Path> files = files("dss", "creatine", (i, d) -> ((Spectrum) d.getSpectrumData())
                .setProcessing(ProcessingParameters.DEFAULT.withCsiEnabled(true).withCsiLineWidth(2).withReferenceLineWidth(2)));
        Path other = Files.copy(files.get(0), dir.resolve("k.cnx"));
        assertEquals("Finished CSI line width determination for 2 of 2 files", process(BatchOperation.CSI_FROM_CLUSTER_FIT,
                finish(() -> new CsiLineWidthWizard(activate("dss")).getCsiModel(), files)));
        process(BatchOperation.CSI_FROM_CLUSTER_FIT, finish(() -> new CsiLineWidthWizard(activate("creatine")).getCsiModel(), List.of(other)));
        // DSS lines are 0.4 Hz + the CSI width wide, creatine's 1 Hz; the broadening becomes old CSI / new CSI
        for (Path file : List.of(files.get(0), files.get(1), other))
            {
            ProcessingParameters processing = spectrum(file).getProcessing();
            double csi = file == other ? 2048 / 2700.0 : 1;
            assertEquals(csi, processing.getCsiLineWidth(), 1e-4);
            assertEquals(2 / (csi / 2), processing.getLineBroadening(), 1e-4);
            }
    }

    @Test
    void writesTheEreticCorrectionFactorOfEachFile() throws Exception
    {
        // an Eretic line at 2.5 ppm, height 0.5, 4 points wide; 2 Hz of broadening keeps areas and makes the reference's lines sum to theirs
        List<Path> files = files("lactate", "alanine", (i, d) ->
        {
            Spectrum spectrum = (Spectrum) d.getSpectrumData();
            for (int p = 0; p < Simulated.POINTS; p++)
                {
                spectrum.getRawReal()[p] += 0.5 / (1 + Math.pow((p - spectrum.ppmToPoint(2.5)) / 2, 2));
                }
            System.arraycopy(ProcessingParameters.imaginaryOf(spectrum.getRawReal()), 0, spectrum.getRawImaginary(), 0, Simulated.POINTS);
            spectrum.setProcessing(ProcessingParameters.DEFAULT.withLineBroadening(2));
        });
        Path report = dir.resolve("report.csv");
        process(BatchOperation.ERETIC_CORRECTION_FACTOR, finish(() -> new EreticWizard(activate("alanine")).getEreticModel(), files, root ->
        {
            String[] texts = {"2.45-2.55", "10", report.toString()};
            for (int i = 0; i < 3; i++)
                {
                ((TextField) root.lookupAll(".text-field").toArray()[i]).setText(texts[i]);
                }
        }));
        List<String> rows = Files.readAllLines(report);
        assertEquals("Reference peak:,cluster 0 of Alanine", rows.get(2));
        // reference area (2 mM x 3 of 9 protons / 0.5 mM) / Eretic area (pi/2 x 0.5 x 4 points) x 10 mM / 4 protons
        for (String row : rows.subList(4, 6))
            {
            assertEquals(4 / 3.0 / (Math.PI / 2 * 0.5 * 4) * 10 / 4, Double.parseDouble(row.substring(row.lastIndexOf(',') + 1)), 0.005);
            }
    }
}
