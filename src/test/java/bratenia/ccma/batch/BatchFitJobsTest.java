package bratenia.ccma.batch;

import bratenia.ccma.ProfilerFixture;
import bratenia.ccma.Simulated;
import bratenia.ccma.application.events.io.OpenFileHandler;
import bratenia.ccma.batch.BatchRunner.BatchOperation;
import bratenia.ccma.batch.wizard.AutofitWizard;
import bratenia.ccma.batch.wizard.BatchEditModel;
import bratenia.ccma.batch.wizard.BatchEditModel.ActionType;
import bratenia.ccma.batch.wizard.BatchSnapWizard;
import bratenia.ccma.batch.wizard.ConcentrationFitWizard;
import bratenia.ccma.batch.wizard.LegacyAutofitWizard;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.gui.fields.FileChooserField;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.core.values.Concentration;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.fitting.ops.file.OpenFileRequest;
import bratenia.ccma.profiler.fitting.ops.file.ReleaseSession;
import bratenia.utils.threads.FxUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static bratenia.ccma.batch.BatchEditJobsTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The batch fitting jobs on two spectra of acetate (1 mM) and creatine (2 mM), acetate shifted. */
class BatchFitJobsTest
{
    static final SortedSet<Integer> LIBRARIES = new TreeSet<>(Set.of(0));
    static final EntryKey ACETATE = new EntryKey(id("acetate"), 0);

    @TempDir
    Path dir;

    /** Their profiles hold no shift and 0.3 mM of each. */
    List<Path> files(String prefix, double shift)
    {
        List<Path> files = List.of(dir.resolve(prefix + "0.cnx"), dir.resolve(prefix + "1.cnx"));
        files.forEach(file -> CnxFiles.write(file, Simulated.document(new String[] {"acetate", "creatine"}, new double[] {1, 2}, 0.0, shift)));
        files.forEach(file -> rewrite(file, p -> p.getCompounds().forEach(c -> p.setEntry(c, ProfileEntry.of(Concentration.of(0.3))))));
        return files;
    }

    static void assertFit(Path file, double acetate, double creatine)
    {
        MetaProfile profile = profile(file);
        assertEquals(acetate, profile.getConcentration(id("acetate")).getValue(), 0.05 * acetate + 1e-9, file.toString());
        assertEquals(creatine, profile.getConcentration(id("creatine")).getValue(), 0.05 * creatine, file.toString());
    }

    static void assertShift(List<Path> files, double shift)
    {
        files.forEach(file -> assertEquals(shift, profile(file).getTransform(ACETATE).getShift(), 0.003));
    }

    static ProfilerWindow open(Path file, boolean cluster) throws Exception
    {
        ProfilerWindow window = ProfilerFixture.start();
        ProfilerFixture.run(new ReleaseSession(window, false));
        ProfilerFixture.run(new OpenFileRequest(window, new OpenFileHandler(), file));
        CompoundKey compound = CompoundKey.of(id(cluster ? "acetate" : "creatine"));
        window.getState().setSelection(Set.of(compound), cluster ? Set.of(ACETATE) : Set.of());
        window.getState().setSelectedCompound(compound, null, null);
        return window;
    }

    @Test
    void fitsConcentrationsByLegacyAutofitAndOfChosenAndSelectedCompounds() throws Exception
    {
        List<Path> files = files("c", 0);
        WizardModel legacy = finish(() -> new LegacyAutofitWizard(ProfilerFixture.start(), LIBRARIES).getLegacyAutofitModel(), files, NONE, NONE, NONE, CONFIRM);
        assertEquals("Finished autofitting 2 of 2 files.", process(BatchOperation.LEGACY_AUTOFIT, legacy));
        files.forEach(file -> assertFit(file, 1, 2));

        files = files("f", 0);
        WizardModel chosen = finish(() -> new ConcentrationFitWizard(ProfilerFixture.start(), false, LIBRARIES).getConcentrationFitModel(), files, NONE, NONE, NONE, CONFIRM);
        assertEquals("Finished fitting the concentrations in 2 of 2 files.", process(BatchOperation.CONCENTRATION_FIT, chosen));
        files.forEach(file -> assertFit(file, 1, 2));

        List<Path> selected = files("s", 0);
        ProfilerWindow window = open(selected.get(0), false);
        WizardModel model = finish(() -> new ConcentrationFitWizard(window, true, LIBRARIES).getConcentrationFitModel(), selected, NONE, CONFIRM);
        process(BatchOperation.CONCENTRATION_FIT_SELECTED_COMPOUNDS, model);
        selected.forEach(file -> assertEquals(2, profile(file).getConcentration(id("creatine")).getValue(), 0.1));
    }

    @Test
    void autofitsInMonteCarloRoundsWritingTheReportRoundsAndBest() throws Exception
    {
        List<Path> files = files("a", 0);
        WizardModel model = finish(() -> new AutofitWizard(ProfilerFixture.start(), LIBRARIES).getAutofitModel(), files, NONE, NONE, NONE,
                root -> root.lookupAll(".text-field").stream().skip(5).limit(2).forEach(field -> ((TextField) field).setText("2")), CONFIRM);
        assertTrue(process(BatchOperation.AUTOFIT, model).startsWith("Finished autofitting 2 of 2 files.\nThe fit report autofit_report.csv"));
        List<String> report = Files.readAllLines(dir.resolve("autofit_report.csv"));
        assertEquals(6, report.size());
        assertTrue(report.get(5).startsWith(files.get(1) + ",2," + dir.resolve("a1_2.cnx")), report.get(5));
        for (String name : List.of("a0_1.cnx", "a1_2.cnx", "a0_round_2.txt", "a1_round_1.txt"))
            {
            assertTrue(Files.exists(dir.resolve(name)), name);
            }
        assertEquals(2, Files.readAllLines(dir.resolve("a1_round_2.txt")).size());
        assertFit(dir.resolve("a0_best.cnx"), 1, 2);
        assertFit(dir.resolve("a1_best.cnx"), 1, 2);
    }

    @Test
    void snapsCompoundsSelectedCompoundsAndSelectedClusters() throws Exception
    {
        List<Path> files = files("n", 0.01);
        WizardModel all = finish(() -> new BatchSnapWizard(ProfilerFixture.start(), ActionType.SNAP_COMPOUNDS, LIBRARIES).getSnapModel(), files, NONE, NONE, NONE, CONFIRM);
        assertEquals("Finished snapping compounds in 2 of 2 files.", process(BatchOperation.COMPOUND_SNAPPING, all));
        assertShift(files, 0.01);
        files.forEach(file -> assertFit(file, 1, 2));

        for (ActionType type : List.of(ActionType.SNAP_SELECTED_COMPOUNDS, ActionType.SNAP_SELECTED_CLUSTERS))
            {
            List<Path> chosen = files(type.name(), 0.01);
            ProfilerWindow window = open(chosen.get(0), true);
            WizardModel model = finish(() -> new BatchSnapWizard(window, type, LIBRARIES).getSnapModel(), chosen, NONE, CONFIRM);
            process(BatchOperation.valueOf(type.name().replace("SNAP", "COMPOUND_SNAPPING")), model);
            assertShift(chosen, 0.01);
            }
    }

    /** Snapping all compounds with the configuration page's choice; the overrides are read before going on. */
    void snap(List<Path> files, Consumer<Parent> config) throws Exception
    {
        BatchSnapWizard wizard = new BatchSnapWizard(ProfilerFixture.start(), ActionType.SNAP_COMPOUNDS, LIBRARIES);
        CompletableFuture<BatchEditModel> model = async(wizard::getSnapModel);
        Parent root = showing("Finish");
        FxUtils.runAndWait(() -> find(root, ListView.class, null).getItems().addAll(files));
        for (Consumer<Parent> page : List.of(NONE, NONE, config))
            {
            click(root, "Next");
            FxUtils.runAndWait(() -> page.accept(root));
            }
        for (int i = 0; i < 400 && ((BatchEditModel) wizard.getModel()).getOverwriteTransforms().isEmpty(); i++)
            {
            Thread.sleep(25);
            }
        click(root, "Next");
        FxUtils.runAndWait(() -> CONFIRM.accept(root));
        click(root, "Next");
        click(root, "Finish");
        process(BatchOperation.COMPOUND_SNAPPING, model.get());
    }

    @Test
    void overridesFromAProfiledSpectrumOrAConfigurationFileStartTheFitOutsideTheWindow() throws Exception
    {
        List<Path> files = files("w", 0.08);
        process(BatchOperation.COMPOUND_SNAPPING, finish(() -> new BatchSnapWizard(ProfilerFixture.start(), ActionType.SNAP_COMPOUNDS, LIBRARIES).getSnapModel(), files, NONE, NONE, NONE, CONFIRM));
        assertTrue(profile(files.get(0)).getTransform(ACETATE).getShift() < 0.06);

        Path profiled = dir.resolve("profiled.cnx");
        CnxFiles.write(profiled, Simulated.document(new String[] {"acetate"}, new double[] {1}, 0.0));
        rewrite(profiled, p -> p.setTransform(ACETATE, Transform.ofShift(0.07)));
        files = files("p", 0.08);
        snap(files, root ->
        {
            find(root, ButtonBase.class, "From a profiled").fire();
            TextField field = find(root, FileChooserField.class, null).getTextField();
            field.setText(profiled.toString());
            field.fireEvent(new ActionEvent());
        });
        assertShift(files, 0.08);

        MetaProfile overrides = new MetaProfile();
        overrides.setTransform(ACETATE, Transform.ofShift(0.07));
        Path config = Files.writeString(dir.resolve("overrides.cfg"), overrides.format());
        System.setProperty("profiler.autofit.configFile", config.toString());
        files = files("g", 0.08);
        snap(files, root -> find(root, ButtonBase.class, "From a configuration").fire());
        System.clearProperty("profiler.autofit.configFile");
        assertShift(files, 0.08);
    }
}
