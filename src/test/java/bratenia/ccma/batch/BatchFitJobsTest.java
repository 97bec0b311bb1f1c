/*
 * Runs the fitting and snapping batch jobs through their wizards and checks which true values each
 * job recovers from two simulated files. finish, process, profile and the other helpers come from
 * BatchEditJobsTest. Jobs that act on the selection first open file 0 and select acetate and its
 * cluster 0, then are expected to change acetate only.
 */
package bratenia.ccma.batch;

import bratenia.ccma.ProfilerFixture;
import bratenia.ccma.Simulated;
import bratenia.ccma.application.events.io.OpenFileHandler;
import bratenia.ccma.batch.wizard.AutofitWizard;
import bratenia.ccma.batch.wizard.BatchEditModel;
import bratenia.ccma.batch.wizard.BatchSnapWizard;
import bratenia.ccma.batch.wizard.ConcentrationFitWizard;
import bratenia.ccma.batch.wizard.LegacyAutofitWizard;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.core.values.Concentration;
import bratenia.ccma.profiler.fitting.ops.file.OpenFileRequest;
import bratenia.ccma.profiler.fitting.ops.file.ReleaseSession;
import bratenia.utils.threads.FxUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static bratenia.ccma.batch.BatchEditJobsTest.*;
import static bratenia.ccma.batch.BatchRunner.BatchOperation.*;
import static bratenia.ccma.batch.wizard.BatchEditModel.ActionType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Spectra of acetate (1 mM, shifted), creatine (2 mM) and DSS (0.5 mM), profiled at 0.3 mM without shifts. */
class BatchFitJobsTest
{
    /**
     * Library set {0}, given to every wizard.
     */
    static final SortedSet<Integer> LIBS = new TreeSet<>(Set.of(0));
    /**
     * Acetate's cluster 0, one of the clusters Simulated shifts, and the one check reads.
     */
    static final EntryKey ACETATE = new EntryKey(id("acetate"), 0);

    @TempDir
    Path dir;

    List<Path> files(String prefix, double shift)
    {
        List<Path> files = List.of(dir.resolve(prefix + "0.cnx"), dir.resolve(prefix + "1.cnx"));
        for (Path file : files)
            {
            CnxFiles.write(file, Simulated.document(new String[] {"acetate", "creatine", "dss"}, new double[] {1, 2, 0.5}, 0.0, shift));
            // Resets every profiled compound to 0.3 mM, so a fitted compound must move away from
            // that value and an untouched one keeps it.
            rewrite(file, p -> p.getCompounds().forEach(c -> p.setEntry(c, ProfileEntry.of(Concentration.of(0.3)))));
            }
        return files;
    }

    /** Acetate at 1 mM and the shift, creatine at 2 mM (left out: kept at 0.3 mM). */
    static void check(List<Path> files, double shift, boolean creatine)
    {
        for (Path file : files)
            {
            MetaProfile profile = profile(file);
            // Tolerances: 0.05 mM for acetate, 0.003 ppm for its shift, 0.1 mM for creatine.
            assertEquals(1, profile.getConcentration(id("acetate")).getValue(), 0.05);
            assertEquals(shift, profile.getTransform(ACETATE).getShift(), 0.003);
            assertEquals(creatine ? 2 : 0.3, profile.getConcentration(id("creatine")).getValue(), 0.1);
            }
    }

    static void open(Path file, String name) throws Exception
    {
        var window = ProfilerFixture.start();
        ProfilerFixture.run(new ReleaseSession(window, false));
        ProfilerFixture.run(new OpenFileRequest(window, new OpenFileHandler(), file));
        // Selection and selected compound are both set on the FX thread, where the window state is
        // changed.
        FxUtils.runAndWait(() -> window.getState().setSelection(Set.of(CompoundKey.of(id(name))), Set.of(ACETATE)));
        FxUtils.runAndWait(() -> window.getState().setSelectedCompound(CompoundKey.of(id(name)), null, null));
    }

    @Test
    @SuppressWarnings("unchecked")
    void fitsConcentrationsAndSnapsOfChosenOrSelectedCompoundsAndClusters() throws Exception
    {
        for (var operation : List.of(LEGACY_AUTOFIT, CONCENTRATION_FIT, COMPOUND_SNAPPING, CONCENTRATION_FIT_SELECTED_COMPOUNDS,
                COMPOUND_SNAPPING_SELECTED_COMPOUNDS, COMPOUND_SNAPPING_SELECTED_CLUSTERS))
            {
            boolean selected = operation.name().contains("SELECTED");
            // Concentration-fit jobs get unshifted spectra; all snapping and autofit jobs must
            // also recover a 0.01 ppm shift.
            double shift = operation.name().startsWith("CONC") ? 0 : 0.01;
            List<Path> files = files(operation.name(), shift);
            if (selected)
                {
                open(files.get(0), "acetate");
                }
            var window = ProfilerFixture.start();
            // Selection jobs have two pages after the file page and the others four, with CONFIRM
            // always last. A selection snap maps by name, so COMPOUND_SNAPPING_SELECTED_CLUSTERS
            // becomes SNAP_SELECTED_CLUSTERS.
            assertTrue(process(operation, finish(() -> switch (operation)
                {
                case LEGACY_AUTOFIT -> new LegacyAutofitWizard(window, LIBS).getLegacyAutofitModel();
                case CONCENTRATION_FIT, CONCENTRATION_FIT_SELECTED_COMPOUNDS -> new ConcentrationFitWizard(window, selected, LIBS).getConcentrationFitModel();
                default -> new BatchSnapWizard(window, operation == COMPOUND_SNAPPING ? SNAP_COMPOUNDS
                        : BatchEditModel.ActionType.valueOf(operation.name().replace("COMPOUND_SNAPPING", "SNAP")), LIBS).getSnapModel();
                }, files, selected ? new Consumer[] {NONE, CONFIRM} : new Consumer[] {NONE, NONE, NONE, CONFIRM})).contains("2 of 2"));
            // Selection jobs touch acetate only, so creatine must stay at 0.3 mM for them.
            check(files, shift, !selected);
            // DSS lies in the excluded reference region: only a snap moves it
            if (operation != LEGACY_AUTOFIT && operation != COMPOUND_SNAPPING)
                {
                // Compared without tolerance: the value must be exactly unchanged.
                assertEquals(0.3, profile(files.get(1)).getConcentration(id("dss")).getValue());
                }
            }
        // skipping the profiled compounds still fits a chosen one the profile lacks
        List<Path> files = files("k", 0.01);
        // With acetate gone from both profiles, choosing it with Skip on the compound page is the
        // only way it can gain a fitted value.
        files.forEach(file -> rewrite(file, p -> p.removeCompound(id("acetate"))));
        process(LEGACY_AUTOFIT, finish(() -> new LegacyAutofitWizard(ProfilerFixture.start(), LIBS).getLegacyAutofitModel(), files,
                fire("These", "Skip").andThen(root -> find(root, ListView.class, null).getSelectionModel().select(id("acetate"))), NONE, NONE, CONFIRM));
        // Acetate is fitted while the skipped creatine stays at 0.3 mM.
        check(files, 0.01, false);
    }

    @Test
    void autofitsInMonteCarloRoundsWritingTheReportRoundsAndBest() throws Exception
    {
        // the second file's extension in upper case: its outputs still get their own names
        List<Path> files = List.of(files("a", 0).get(0), Files.move(dir.resolve("a1.cnx"), dir.resolve("a1.CNX")));
        // On the fifth page, sets the sixth and seventh text fields to 2; the outputs checked
        // below carry that 2 in their names.
        var model = (BatchEditModel) finish(() -> new AutofitWizard(ProfilerFixture.start(), LIBS).getAutofitModel(), files, NONE, NONE, NONE,
                root -> root.lookupAll(".text-field").stream().skip(5).limit(2).forEach(n -> ((TextField) n).setText("2")), CONFIRM);
        // a first file that is no .cnx document fails, and the next one starts the report
        model.setFiles(List.of(Files.writeString(dir.resolve("a.cnx"), "x"), files.get(0), files.get(1)));
        assertTrue(process(AUTOFIT, model).contains("2 of 3 files.\nThe fit report autofit_report.csv"));
        List<String> report = Files.readAllLines(dir.resolve("autofit_report.csv"));
        // Of the six report lines, the last starts with a1.CNX's path, 2, and a1_2.cnx, so output
        // names drop the extension whatever its case.
        assertEquals(6, report.size());
        assertTrue(report.get(5).startsWith(files.get(1) + ",2," + dir.resolve("a1_2.cnx")));
        assertEquals(2, Files.readAllLines(dir.resolve("a1_round_2.txt")).size());
        // The best files hold the full fit: acetate at 1 mM with no shift and creatine at 2 mM.
        check(List.of(dir.resolve("a0_best.cnx"), dir.resolve("a1_best.cnx")), 0, true);
        assertEquals(0.3, profile(dir.resolve("a1_best.cnx")).getConcentration(id("dss")).getValue());
        // The input file's own profile is left unfitted, with acetate still at 0.3 mM.
        assertEquals(0.3, profile(files.get(1)).getConcentration(id("acetate")).getValue());
    }

    @Test
    void aSpectrumOrConfigurationFileThatCannotBeReadResetsTheStepOnTheFxThread() throws Exception
    {
        BatchSnapWizard wizard = new BatchSnapWizard(ProfilerFixture.start(), SNAP_COMPOUNDS, LIBS);
        var model = async(wizard::getSnapModel);
        Parent root = showing("Finish");
        FxUtils.runAndWait(() -> find(root, ListView.class, null).getItems().addAll(files("u", 0)));
        // Three Nexts reach the page that offers the configuration sources.
        List.of(1, 2, 3).forEach(i -> click(root, "Next"));
        var onFx = new CopyOnWriteArrayList<Boolean>();
        // Records, for each change to the "No configuration" selection, whether it happened on the
        // FX thread.
        FxUtils.runAndWait(() -> ((RadioButton) find(root, ButtonBase.class, "No configuration")).selectedProperty()
                .addListener((o, was, now) -> onFx.add(Platform.isFxApplicationThread())));
        // lookupAll order puts the profiled-spectrum path in field 0 and the configuration-file
        // path in field 2. Each round is expected to flip "No configuration" twice: off when the
        // source is chosen, and back on when the missing file resets the step. That gives four
        // entries in total.
        for (int field : new int[] {0, 2})
            {
            FxUtils.runAndWait(() ->
            {
                find(root, ButtonBase.class, field == 0 ? "From a profiled" : "From a configuration").fire();
                TextField text = (TextField) List.copyOf(root.lookupAll(".text-field")).get(field);
                text.setText(dir.resolve("missing.cnx").toString());
                text.fireEvent(new ActionEvent());
            });
            // The unreadable file brings up an error dialog, which is dismissed with OK.
            click(showing("OK"), "OK");
            }
        click(root, "Cancel");
        assertEquals(null, model.get());
        assertEquals(List.of(true, true, true, true), onFx);
    }

    @Test
    void snapsFromOverridesOfAProfiledSpectrumOrAConfigurationFileBeyondTheWindow() throws Exception
    {
        // 0.08 ppm lies beyond the snap window (0.05 ppm) unless an override of 0.07 starts the fit
        Path profiled = files("p", 0).get(0);
        rewrite(profiled, p -> p.setTransform(ACETATE, Transform.ofShift(0.07)));
        // The system property names the configuration file; its single tab-separated transform
        // line is the 0.07 acetate override.
        System.setProperty("profiler.autofit.configFile", Files.writeString(dir.resolve("o.cfg"), "transform\tacetate\tAcetate\t0\t0.07\t0\n").toString());
        Consumer<Parent> fromSpectrum = root ->
        {
            find(root, ButtonBase.class, "From a profiled").fire();
            find(root, TextField.class, null).setText(profiled.toString());
            find(root, TextField.class, null).fireEvent(new ActionEvent());
        };
        // The first round reads overrides from the profiled spectrum, typed in and confirmed with
        // Enter; the second reads the configuration file named by the property.
        for (Consumer<Parent> config : List.of(fromSpectrum, root -> find(root, ButtonBase.class, "From a configuration").fire()))
            {
            List<Path> files = files(config == fromSpectrum ? "s" : "c", 0.08);
            BatchSnapWizard wizard = new BatchSnapWizard(ProfilerFixture.start(), SNAP_COMPOUNDS, LIBS);
            var model = async(wizard::getSnapModel);
            Parent root = showing("Finish");
            FxUtils.runAndWait(() -> find(root, ListView.class, null).getItems().addAll(files));
            for (Consumer<Parent> page : List.of(NONE, NONE, config, CONFIRM))
                {
                // the overrides are read on the wizard's task runner
                for (int i = 0; page == CONFIRM && i < 400 && ((BatchEditModel) wizard.getModel()).getOverwriteTransforms().isEmpty(); i++)
                    {
                    Thread.sleep(25);
                    }
                click(root, "Next");
                FxUtils.runAndWait(() -> page.accept(root));
                }
            click(root, "Next");
            click(root, "Finish");
            process(COMPOUND_SNAPPING, model.get());
            // Success means acetate reached the 0.08 shift, starting from the 0.07 override.
            check(files, 0.08, true);
            }
        // Cleared so the property does not reach later tests in the same JVM.
        System.clearProperty("profiler.autofit.configFile");
    }
}
