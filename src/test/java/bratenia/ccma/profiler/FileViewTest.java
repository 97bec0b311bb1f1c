/*
 * Drives a profiler window through file import and export, concentration tables, spectral binning,
 * selection and view operations, and checks the files and table rows each one produces. Each test
 * first releases the session and opens a document, then runs operations one after another against
 * the same window and its state. Later assertions therefore depend on what earlier steps left
 * loaded, selected or filtered. Operations that show a dialog go through answer, which fills the
 * dialog and presses OK; all other operations go through run.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.ProfilerFixture;
import bratenia.ccma.Simulated;
import bratenia.ccma.application.events.io.OpenFileHandler;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.units.ConcentrationUnit;
import bratenia.ccma.common.workbench.ops.selection.*;
import bratenia.ccma.common.ui.table.columns.ChangeCompoundTableColumns;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.packs.CompoundPacks;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.profiler.actions.SelectionMenus;
import bratenia.ccma.profiler.fitting.ops.*;
import bratenia.ccma.profiler.fitting.ops.batch.*;
import bratenia.ccma.profiler.fitting.ops.file.*;
import bratenia.ccma.profiler.fitting.ops.view.*;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.tasks.Task;
import bratenia.utils.threads.FxUtils;

import java.nio.file.*;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.*;

import javafx.scene.control.*;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class FileViewTest
{
    /**
     * JUnit creates a new test instance for each test method by default, so ProfilerFixture.start
     * is called once per test when these fields are initialised.
     */
    private final ProfilerWindow w = ProfilerFixture.start();
    private final ProfilerState state = w.getState();

    /**
     * An explicit constructor is needed to declare Exception, because Java only lets field
     * initializers throw checked exceptions when every constructor declares them.
     */
    FileViewTest() throws Exception
    {
    }

    private static void run(Task op) throws Exception
    {
        ProfilerFixture.run(op);
    }

    /**
     * Writes a simulated document with the given compounds and concentrations, index-aligned. It
     * shifts cluster 0 of the last compound in the profile's compound order by shift ppm, so that
     * imports from different files can be told apart by peak position.
     */
    private static Path doc(Path file, String[] ids, double[] conc, double shift)
    {
        var d = Simulated.document(ids, conc, 0);
        d.getProfile().setTransform(new PeakId(d.getProfile().getCompounds().last(), 0), Transform.ofShift(shift));
        CnxFiles.write(file, d);
        return file;
    }

    private String names()
    {
        // Joins the names of the table's current rows with single spaces, for example "Acetate
        // Alanine Citrate"; a name filter narrows the result.
        return w.getCompoundTable().getItems().stream().map(r -> r.getName()).collect(Collectors.joining(" "));
    }

    // Answers the operation's dialog as the user would
    private void answer(Task op, Consumer<DialogPane> act) throws Exception
    {
        // runOperation does not wait for the dialog, so the loop below polls the open windows
        // every 50 ms, up to 200 times, for one whose scene root is a DialogPane. The lookup runs
        // on the FX thread, and if several dialogs match, the last one wins.
        w.runOperation(op);
        // A one-element array lets the lambda store the pane, because locals captured by a lambda
        // must be effectively final.
        DialogPane[] pane = new DialogPane[1];
        for (int i = 0; i < 200 && pane[0] == null; i++)
            {
            Thread.sleep(50);
            FxUtils.runAndWait(() -> Window.getWindows().stream().map(x -> x.getScene().getRoot()).filter(DialogPane.class::isInstance)
                    .forEach(r -> pane[0] = (DialogPane) r));
            }
        // Filling the controls and firing OK happen in one FX-thread pass, so the operation sees
        // the new values when it resumes. If no dialog appeared, pane[0] is still null here and
        // this step throws.
        FxUtils.runAndWait(() ->
            {
            act.accept(pane[0]);
            ((Button) pane[0].lookupButton(ButtonType.OK)).fire();
            });
        // The empty Task goes through the fixture after the dialog closes, the same step that
        // follows selection changes in the other tests, before anything is asserted.
        run(new Task(false, false));
    }

    private static Consumer<DialogPane> type(String text)
    {
        // Only the first node with the .text-field style class is set, so dialogs with several
        // fields get just that one filled.
        return p -> ((TextField) p.lookup(".text-field")).setText(text);
    }

    private static Consumer<DialogPane> pick(Object item)
    {
        return p -> ((ComboBox<Object>) p.lookup(".combo-box")).setValue(item);
    }

    @Test
    void importsAndExports(@TempDir Path dir) throws Exception
    {
        // File a holds alanine 2 and acetate 1 unshifted; file b holds citrate 3 and acetate 5,
        // with its last compound shifted by 0.01 ppm.
        Path a = doc(dir.resolve("a.cnx"), new String[] {"alanine", "acetate"}, new double[] {2, 1}, 0);
        Path b = doc(dir.resolve("b.cnx"), new String[] {"citrate", "acetate"}, new double[] {3, 5}, 0.01);
        run(new ReleaseSession(w, false));
        run(new OpenFileRequest(w, new OpenFileHandler(), a));
        // The copy import merges b into the open a. The table lists the union in sorted order, and
        // acetate keeps a's 1.0 rather than b's 5.
        run(new ImportMetaProfileCopy(w, b));
        assertEquals("Acetate Alanine Citrate", names());
        assertEquals(1.0, state.getProfile().getConcentration(state.getProfile().getCompounds().first()).getValue());
        // Compound 2 in sorted order is Citrate. Its first multiplet position in c.pack is 0.01
        // ppm above the one in p.pack, so in this setup only the profiled-compounds export carries
        // b's shift.
        run(new ExportProfiledPack(w, dir.resolve("p.pack"), false));
        run(new ExportProfiledCompounds(w, dir.resolve("c.pack")));
        assertEquals(CompoundPacks.readCompounds(dir.resolve("p.pack")).get(2).getMultiplet(0).ppm[0] + 0.01,
                CompoundPacks.readCompounds(dir.resolve("c.pack")).get(2).getMultiplet(0).ppm[0], 1e-9);

        // A plain import replaces the profile instead of merging, leaving only b's compounds.
        // Pointing it at a file that does not exist makes run throw IllegalArgumentException.
        run(ImportMetaProfile.create(w, b));
        assertEquals("Acetate Citrate", names());
        assertThrows(IllegalArgumentException.class, () -> ImportMetaProfile.create(w, dir.resolve("none.cnx")).run());

        // With the flag false the export is a wide TSV: one row per file and one column per
        // compound of the union. A cell is empty where a file lacks that compound, as with citrate
        // for a.cnx.
        run(new ExportConcentrations(w, false, List.of(a, b), dir.resolve("t.tsv")));
        assertEquals(List.of("File\tAcetate\tAlanine\tCitrate", "a.cnx\t1.0\t2.0\t", "b.cnx\t5.0\t\t3.0"), Files.readAllLines(dir.resolve("t.tsv")));
        // With the flag true the export is a long CSV with one row per file and compound pair,
        // giving concentrations in mM.
        run(new ExportConcentrations(w, true, List.of(a, b), dir.resolve("d.csv")));
        assertEquals(List.of("File,Compound,Concentration (mM)", "a.cnx,Acetate,1.0", "a.cnx,Alanine,2.0", "b.cnx,Acetate,5.0", "b.cnx,Citrate,3.0"),
                Files.readAllLines(dir.resolve("d.csv")));

        // A null file list bins the open spectrum at 0.5 ppm width, and the header lists bin
        // centres from 0.7500. Column 3 is the bin centred at 1.75, so it must equal the sum of
        // raw intensities whose ppm lies in [1.5, 2). The tolerance is relative, 1e-9 of that sum.
        answer(new SpectralBinning(w, null, dir.resolve("bins.csv")), type("0.5"));
        List<String> bins = Files.readAllLines(dir.resolve("bins.csv"));
        assertTrue(bins.get(0).startsWith("File,0.7500,1.2500,1.7500,"));
        var s = state.getSpectrum();
        double sum = IntStream.range(0, s.getPointCount()).filter(i -> s.pointToPpm(i) >= 1.5 && s.pointToPpm(i) < 2).mapToDouble(i -> s.getData()[i]).sum();
        assertEquals(sum, Double.parseDouble(bins.get(1).split(",")[3]), 1e-9 * Math.abs(sum));
        run(new ReleaseSession(w, false));
        // Binning two files with no document open gives one header line plus one line per file,
        // three in all.
        answer(new SpectralBinning(w, List.of(a, b), dir.resolve("bins.tsv")), type("0.5"));
        assertEquals(3, Files.readAllLines(dir.resolve("bins.tsv")).size());
    }

    @Test
    void selectsAndViews(@TempDir Path dir) throws Exception
    {
        run(new ReleaseSession(w, false));
        run(new OpenFileRequest(w, new OpenFileHandler(), ProfilerFixture.example()));
        var pr = state.getProfile();
        PeakId alanine = new PeakId(new CompoundKey("Alanine", "alanine"), 1);
        // Starring alanine's fit entry makes it the only starred compound in the example, so
        // STARRED mode selects just Alanine.
        pr.setEntry(alanine.getCompoundId(), pr.getFit(alanine.getCompoundId()).withStar(true));
        answer(new ConfiguredOperation(w, new CompoundSelection(w)), pick(CompoundSelection.Mode.STARRED));
        assertEquals("[Alanine]", state.getSelectedCompounds() + "");
        assertEquals("Alanine", w.getCompoundTable().getSelectedItems().get(0).getName());
        // The selection menu item is renamed after the mode last chosen in the dialog.
        assertEquals("Select Starred Compounds...", SelectionMenus.name());
        // In this example, ALL mode gives two selected clusters.
        answer(new ConfiguredOperation(w, new ClusterSelection(w)), pick(ClusterSelection.Mode.ALL));
        assertEquals(2, state.getSelectedClusters().size());
        // The remembered selection is [Alanine]; SelectAll widens it to all five compounds, and
        // SelectionHistory brings the remembered one back.
        run(new RememberSelection(w));
        run(new SelectAll(w));
        assertEquals(5, state.getSelectedCompounds().size());
        run(new SelectionHistory(w));
        assertEquals("[Alanine]", state.getSelectedCompounds() + "");

        run(new ToggleEnforceXformWindows(state));
        assertTrue(state.isEnforceXformWindows());
        run(new ToggleClusterNavigator(state));
        // Selecting index 1 in the cluster navigator's list makes Alanine CH active. It also
        // selects alanine's cluster 1 peak and moves the cursor to about 3.77 ppm.
        FxUtils.runAndWait(() -> Window.getWindows().stream().map(x -> x.getScene().getRoot()).filter(ListView.class::isInstance)
                .forEach(r -> ((ListView<?>) r).getSelectionModel().select(1)));
        assertEquals("Alanine CH", state.getActiveCluster().getName());
        assertEquals(alanine, state.getSelectedPeak());
        assertEquals(3.77, state.getSpectrum().pointToPpm(state.getCursor().getIndex()), 0.01);

        // Row 1 is Alanine at 0.8 mM. In mg/dL that is 0.8 × 89.09 / 10 = 7.1272, shown with four
        // decimals.
        run(new ChangeConcentrationScale(w, ConcentrationUnit.MG_PER_DLITRE));
        assertEquals(String.format("%.4f", 0.8 * 89.09 / 10), w.getCompoundTable().getItems().get(1).getConcentration());
        run(new ChangeConcentrationScale(w, ConcentrationUnit.MICROMOL_PER_LITRE));
        // The third check box is cleared, so that table column is missing from the export below,
        // which keeps only Compound, concentration, Pin and Lock.
        answer(new ChangeCompoundTableColumns(w, w.getCompoundTable()), p -> ((CheckBox) p.lookupAll(".check-box").toArray()[2]).setSelected(false));
        // The filter text "1.91" leaves only Acetate. Its 1.2 mM is written as 1200.0000 because
        // the unit was switched to µmol/L.
        answer(new FilterCompound(w), type("1.91"));
        assertEquals("Acetate", names());
        run(new ConfiguredOperation(w, new ExportCompoundTable(w, dir.resolve("t.csv"))));
        assertEquals(List.of("Compound,Conc. (\u00b5mol/L),Pin,Lock", "Acetate,1200.0000,,"), Files.readAllLines(dir.resolve("t.csv")));
        // An empty filter brings back all five compounds.
        answer(new FilterCompound(w), type(""));
        assertEquals(5, names().split(" ").length);
    }
}
