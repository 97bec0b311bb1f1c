/*
 * Runs the spectral alignment, CSI line width, Eretic and library update batch jobs on small sets
 * of simulated .cnx files and checks what each job writes. files writes the inputs. activate
 * starts a Profiler with one compound selected and its cluster 0 active. type fills the text
 * fields of a wizard page in order. The BatchEditJobsTest helpers finish and process build each
 * job's model through its wizard and run it. Each test then reads the files or report back and
 * compares them with numbers derived from the simulated amounts.
 */
package bratenia.ccma.batch;

import bratenia.ccma.ProfilerFixture;
import bratenia.ccma.Simulated;
import bratenia.ccma.batch.BatchRunner.BatchOperation;
import bratenia.ccma.batch.wizard.AlignmentWizard;
import bratenia.ccma.batch.wizard.CsiLineWidthWizard;
import bratenia.ccma.batch.wizard.EreticWizard;
import bratenia.ccma.batch.wizard.LibraryUpdateWizard;
import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.data.params.ProcessingParameters;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.packs.CompoundPacks;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.threads.FxUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static bratenia.ccma.batch.BatchEditJobsTest.NONE;
import static bratenia.ccma.batch.BatchEditJobsTest.finish;
import static bratenia.ccma.batch.BatchEditJobsTest.fire;
import static bratenia.ccma.batch.BatchEditJobsTest.id;
import static bratenia.ccma.batch.BatchEditJobsTest.process;
import static bratenia.ccma.batch.BatchEditJobsTest.profile;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** B14-B17. */
class BatchSpecialJobsTest
{
    @TempDir
    Path dir;

    /**
     * Writes 0.cnx and 1.cnx from two compounds at weights 0.5 and 2, applying change to each
     * document before it is saved.
     */
    List<Path> files(String first, String second, Consumer<CnxDocument> change)
    {
        List<Path> files = List.of(dir.resolve("0.cnx"), dir.resolve("1.cnx"));
        for (int i = 0; i < 2; i++)
            {
            // A fresh document each time, so change runs once per file and the two files start out
            // identical.
            var document = Simulated.document(new String[] {first, second}, new double[] {0.5, 2}, 0);
            change.accept(document);
            CnxFiles.write(files.get(i), document);
            }
        return files;
    }

    static CompoundParams load(String name)
    {
        return CompoundLibraries.getInstance().loadCompound(id(name));
    }

    /**
     * Sets the i-th text field, in lookup order, to texts[i] and fires an ActionEvent so that the
     * field's action handler takes the value; more texts than fields throws an index exception.
     */
    static void type(Parent root, Object... texts)
    {
        for (int i = 0; i < texts.length; i++)
            {
            var field = (TextField) root.lookupAll(".text-field").toArray()[i];
            field.setText(texts[i].toString());
            field.fireEvent(new ActionEvent());
            }
    }

    /**
     * Sets the selected compound before the active cluster, each step on the FX thread, using
     * cluster 0 of the named compound.
     */
    static ProfilerWindow activate(String name) throws InterruptedException
    {
        var window = ProfilerFixture.start();
        var compound = load(name);
        FxUtils.runAndWait(() -> window.getState().setSelectedCompound(CompoundKey.of(id(name)), compound, new EntryKey(id(name), 0)));
        FxUtils.runAndWait(() -> window.getState().setActiveCluster(Cluster.of(compound, 0)));
        return window;
    }

    @Test
    void alignsOnAPositionThenOnTheModelPosition() throws Exception
    {
        // Alanine's cluster 0 starts 0.01 ppm off its library position in both files.
        var files = files("alanine", "lactate", d -> d.getProfile().setTransform(new EntryKey(id("alanine"), 0), Transform.ofShift(0.01)));
        var window = activate("alanine");
        // The first pass presses Move and types 1.5; the second keeps the page defaults, which
        // give 1.47.
        for (double target : new double[] {1.5, 1.47})
            {
            process(BatchOperation.SPECTRAL_ALIGNMENT, finish(() -> new AlignmentWizard(window).getAlignmentModel(), files,
                    target == 1.47 ? NONE : fire("Move").andThen(root -> type(root, 1.5))));
            for (int i = 0; i < 2; i++)
                {
                // from 1.48, as all clusters and the spectrum
                double moved = target - 1.48;
                var alanine = load("alanine");
                alanine.applyProfile(profile(files.get(i)));
                // After the job, alanine's cluster 0 centre sits exactly on the target.
                assertEquals(target, alanine.getClusterCenter(0), 1e-9);
                // Lactate's cluster 1 receives the same shift: 0.02 after the first pass and -0.01
                // after the second.
                assertEquals(moved, profile(files.get(i)).getTransform(new EntryKey(id("lactate"), 1)).getShift(), 1e-9);
                // Expected offset for the first pass: 0.02 * 600 * 2048 / 2700 ≈ 9.102; for the
                // second, -0.01 gives ≈ -4.551.
                assertEquals(moved * 600 * 2048 / 2700, CnxFiles.read(files.get(i)).getSpectrumData().getProcessingParameters().getFrequencyOffset(), 1e-6);
                }
            }
    }

    @Test
    void fitsTheCsiLineWidthByFormulaOrLorentzians() throws Exception
    {
        // simulated at a CSI width of 1 point; the files say 2
        var files = files("dss", "creatine", d -> ((Spectrum) d.getSpectrumData())
                .setProcessing(ProcessingParameters.DEFAULT.withCsiEnabled(true).withCsiLineWidth(2).withReferenceLineWidth(2)));
        // Copied before any job runs, so k.cnx is fitted alone on creatine from the same starting
        // parameters.
        var other = Files.copy(files.get(0), dir.resolve("k.cnx"));
        process(BatchOperation.CSI_FROM_CLUSTER_FIT, finish(() -> new CsiLineWidthWizard(activate("dss")).getCsiModel(), files));
        process(BatchOperation.CSI_FROM_CLUSTER_FIT, finish(() -> new CsiLineWidthWizard(activate("creatine")).getCsiModel(), List.of(other)));
        // DSS: 0.4 Hz + CSI width, creatine: 1 Hz; broadening (none here): old broadening / (new CSI / reference)
        for (Path file : List.of(files.get(0), files.get(1), other))
            {
            var processing = CnxFiles.read(file).getSpectrumData().getProcessingParameters();
            // Files fitted on DSS expect a width of 1; the copy fitted on creatine expects 2048 /
            // 2700 ≈ 0.7585.
            double csi = file == other ? 2048 / 2700.0 : 1;
            assertEquals(csi, processing.getCsiLineWidth(), 1e-4);
            // Broadening was 0 in the inputs and must stay 0.
            assertEquals(0, processing.getLineBroadening(), 1e-9);
            }
    }

    @Test
    void reportsEreticCorrectionFactors() throws Exception
    {
        // Eretic line 0.5 high, 4 points wide; broadening keeps areas, widens reference lines
        var files = files("lactate", "alanine", d ->
        {
            Spectrum spectrum = (Spectrum) d.getSpectrumData();
            for (int p = 0; p < Simulated.POINTS; p++)
                {
                // Lorentzian of height 0.5 at 2.5 ppm, added to the raw real data of each file.
                spectrum.getRawReal()[p] += 0.5 / (1 + Math.pow((p - spectrum.ppmToPoint(2.5)) / 2, 2));
                }
            // The imaginary part is rebuilt from the changed real part so that the pair stays
            // consistent.
            System.arraycopy(ProcessingParameters.imaginaryOf(spectrum.getRawReal()), 0, spectrum.getRawImaginary(), 0, Simulated.POINTS);
            spectrum.setProcessing(ProcessingParameters.DEFAULT.withLineBroadening(2));
        });
        var report = dir.resolve("report.csv");
        // a first file that is no .cnx document: the next one heads the report
        process(BatchOperation.ERETIC_CORRECTION_FACTOR, finish(() -> new EreticWizard(activate("alanine")).getEreticModel(),
                List.of(Files.writeString(dir.resolve("-.cnx"), "x"), files.get(0), files.get(1)), root -> type(root, "2.45-2.55", 10, report)));
        var rows = Files.readAllLines(report);
        // Row 2 names the reference peak, taken from the activated compound.
        assertEquals("Reference peak:,cluster 0 of Alanine", rows.get(2));
        // reference area (2 mM x 3 / 9 H / 0.5 mM in Hz, x 2048 / 2700 points) / Eretic area (pi/2 x 0.5 x 4 points) x 10 mM / 4 H
        for (String row : rows.subList(4, 6))
            {
            // Each file's factor is the last comma-separated field of its row, expected at 0.805 ±
            // 0.005.
            assertEquals(0.805, Double.parseDouble(row.substring(row.lastIndexOf(',') + 1)), 0.005);
            }
    }

    @Test
    void writesProfilesUpdatedToTheTargetPack() throws Exception
    {
        var files = files("alanine", "lactate", d -> { });
        // Source pack holding the library definitions of alanine and lactate.
        String pack = CompoundPacks.format(List.of(load("alanine"), load("lactate")));
        // target alanine (matched before "_"): first cluster 0.01 ppm higher
        Path[] paths = {Files.writeString(dir.resolve("s.pack"), pack), Files.writeString(dir.resolve("t.pack"),
                pack.replace("alanine", "alanine_2").replace("1.464", "1.474").replace("1.476", "1.486")), Files.createDirectory(dir.resolve("out"))};
        // a first file that is no .cnx document: the next one reads the packs
        process(BatchOperation.UPDATE_PROFILE_NEWLIB, finish(() -> new LibraryUpdateWizard(ProfilerFixture.start()).getUpdateModel(),
                List.of(Files.writeString(dir.resolve("-.cnx"), "x"), files.get(0), files.get(1)), root -> type(root, (Object[]) paths)));
        // The job writes its updated copy of 1.cnx into the output directory.
        var profile = profile(paths[2].resolve("1.cnx"));
        var alanine = new CompoundKey("Alanine", "alanine_2");
        // The profile now lists the renamed alanine first, followed by lactate.
        assertEquals(List.of(alanine, id("lactate")), List.copyOf(profile.getCompounds()));
        // A shift of -0.01 on cluster 0 offsets its 0.01 ppm higher target position, while cluster
        // 1 keeps no shift.
        assertEquals(-0.01, profile.getTransform(new EntryKey(alanine, 0)).getShift(), 1e-9);
        assertEquals(0, profile.getTransform(new EntryKey(alanine, 1)).getShift());
    }
}
