/*
 * Drives the batch wizards of a running program through their real JavaFX windows, then runs
 * BatchRunner's private batch method by reflection over simulated .cnx files in a temporary
 * folder. Each wizard is opened on a background future, because its model is returned only after
 * the dialog closes. Meanwhile this thread polls the open windows for a button label, fires
 * controls on the FX thread, and reads the rewritten profiles back from disk. The static summary
 * field carries the confirmation page's text from edit back to the test that called it.
 */
package bratenia.ccma.batch;

import bratenia.ccma.ProfilerFixture;
import bratenia.ccma.Simulated;
import bratenia.ccma.application.events.io.OpenFileHandler;
import bratenia.ccma.batch.BatchRunner.BatchOperation;
import bratenia.ccma.batch.wizard.BatchEditModel;
import bratenia.ccma.batch.wizard.BatchEditModel.ActionType;
import bratenia.ccma.batch.wizard.EditWizard;
import bratenia.ccma.batch.wizard.LockWizard;
import bratenia.ccma.batch.wizard.ProfileImportWizard;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.core.ui.dialogs.progress.BatchActionTracker;
import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.core.ui.markup.Markup;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.fitting.ops.file.OpenFileRequest;
import bratenia.ccma.profiler.fitting.ops.file.ReleaseSession;
import bratenia.utils.threads.FxUtils;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.SneakyThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each job: its wizard driven as a user would, then BatchRunner's own processing of two .cnx files. */
class BatchEditJobsTest
{
    /**
     * Page actions for finish: NONE leaves a page as it is, and CONFIRM fires the control whose
     * label starts with "Change the chosen files".
     */
    static final Consumer<Parent> NONE = root -> { };
    static final Consumer<Parent> CONFIRM = root -> find(root, ButtonBase.class, "Change the chosen files").fire();

    @TempDir
    Path dir;

    static CompoundId id(String name)
    {
        return CompoundLibraries.getDefaultLibrary().find(name);
    }

    /**
     * Writes two identical simulated documents, prefix0.cnx and prefix1.cnx, with noise 0. The
     * names get 1, 2 and 3 mM in order, so at most three names fit the concentration array.
     */
    List<Path> files(String prefix, String... names)
    {
        List<Path> files = List.of(dir.resolve(prefix + "0.cnx"), dir.resolve(prefix + "1.cnx"));
        files.forEach(file -> CnxFiles.write(file, Simulated.document(names, new double[] {1, 2, 3}, 0.0)));
        return files;
    }

    static MetaProfile profile(Path file)
    {
        return CnxFiles.read(file).getProfile();
    }

    /**
     * Reads the file, changes its profile in place and writes it back, so the batch jobs later
     * read the change through the same file format.
     */
    static void rewrite(Path file, Consumer<MetaProfile> change)
    {
        CnxDocument document = CnxFiles.read(file);
        change.accept(document.getProfile());
        CnxFiles.write(file, document);
    }

    /**
     * Depth-first search that returns the first node of the given type whose label starts with
     * text, or null if none matches. A null text matches any node of the type; a non-null text
     * requires the node to be Labeled, or the cast fails.
     */
    static <T extends Node> T find(Node node, Class<T> type, String text)
    {
        if (type.isInstance(node) && (text == null || ((Labeled) node).getText().startsWith(text)))
            {
            return type.cast(node);
            }
        for (Node child : node instanceof Parent ? ((Parent) node).getChildrenUnmodifiable() : List.<Node>of())
            {
            T found = find(child, type, text);
            if (found != null)
                {
                return found;
                }
            }
        return null;
    }

    /**
     * Polls every 25 ms, up to 400 tries (about 10 s), for a showing window that holds a button
     * whose label starts with the given text; returns null if none appears. Each look runs on the
     * FX thread, which owns the scene graphs.
     */
    static Parent showing(String button) throws InterruptedException
    {
        Parent[] root = new Parent[1];
        for (int i = 0; i < 400 && root[0] == null; i++)
            {
            Thread.sleep(25);
            FxUtils.runAndWait(() -> root[0] = Window.getWindows().stream().map(w -> w.getScene().getRoot())
                    .filter(r -> r.getScene().getWindow().isShowing() && find(r, Button.class, button) != null).findFirst().orElse(null));
            }
        return root[0];
    }

    static void click(Parent root, String text)
    {
        FxUtils.runAndWait(() -> find(root, Button.class, text).fire());
    }

    /**
     * SneakyThrows lets checked exceptions from the callable pass through undeclared, so the call
     * fits inside supplyAsync's lambda.
     */
    @SneakyThrows
    static <T> T call(Callable<T> body)
    {
        return body.call();
    }

    static <T> CompletableFuture<T> async(Callable<T> body)
    {
        // Runs on the common pool, so a wizard call that returns only after its dialog closes does
        // not block the thread that drives the dialog.
        return CompletableFuture.supplyAsync(() -> call(body));
    }

    /** Chooses the files on the first page, acts on each later page, then Finish. */
    @SafeVarargs
    static WizardModel finish(Callable<WizardModel> open, List<Path> files, Consumer<Parent>... pages) throws Exception
    {
        // The wizard opens first; showing then finds its window by the Finish button, which is
        // already present on the first page.
        CompletableFuture<WizardModel> model = async(open);
        Parent root = showing("Finish");
        // Adds the files directly to the first page's list, which enables Next.
        FxUtils.runAndWait(() -> find(root, ListView.class, null).getItems().addAll(files));
        // Each consumer runs after a Next, so pages[0] acts on the second page; one more Next
        // after the last consumer precedes Finish.
        for (Consumer<Parent> page : pages)
            {
            click(root, "Next");
            FxUtils.runAndWait(() -> page.accept(root));
            }
        click(root, "Next");
        click(root, "Finish");
        // Blocks until the wizard call returns its model, which happens after the dialog closes.
        return model.get();
    }

    static String process(BatchOperation operation, WizardModel model) throws Exception
    {
        // runBatchOperation is private, so it is fetched by reflection and made accessible before
        // the runner is built.
        Method work = BatchRunner.class.getDeclaredMethod("runBatchOperation", BatchEditModel.class, BatchActionTracker.class);
        work.setAccessible(true);
        BatchRunner runner = new BatchRunner(ProfilerFixture.start(), operation);
        // The batch runs off the FX thread so this thread can wait for the result dialog, which is
        // recognised by its OK button.
        CompletableFuture<Object> done = async(() -> work.invoke(runner, model, BatchActionTracker.NONE));
        DialogPane pane = (DialogPane) showing("OK");
        String[] summary = new String[1];
        FxUtils.runAndWait(() ->
        {
            // The dialog content must be a TextFlow of Text and Hyperlink nodes; joining their
            // texts rebuilds the summary sentence, and any other node type fails the cast.
            summary[0] = ((TextFlow) pane.getContent()).getChildren().stream().map(n -> n instanceof Text ? ((Text) n).getText() : ((Hyperlink) n).getText()).collect(Collectors.joining());
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
        // Called after OK is pressed; rethrows, wrapped, any exception the batch call raised.
        done.get();
        return summary[0];
    }

    /**
     * Set by edit's last page consumer and read after edit returns; being static, it holds only
     * the latest edit's text.
     */
    static String summary;

    static void edit(List<Path> files, Consumer<Parent> action, Consumer<Parent> compounds) throws Exception
    {
        // EditWizard over library set {0}. The pages in order are: the action, the compounds, one
        // page left untouched, the confirmation, and the page whose TextFlow is copied into
        // summary.
        WizardModel model = finish(() -> new EditWizard(ProfilerFixture.start(), new TreeSet<>(Set.of(0))).getEditModel(), files, action, compounds, NONE, CONFIRM,
                root -> summary = find(root, TextFlow.class, null).getChildren().stream().map(n -> ((Text) n).getText()).collect(Collectors.joining()));
        // Every edit must report success on both files.
        assertEquals("Finished editing the profiles of 2 of 2 files.", process(BatchOperation.EDIT, model));
    }

    /**
     * Fires the controls whose labels start with each text, in order; a missing label fails with a
     * NullPointerException.
     */
    static Consumer<Parent> fire(String... texts)
    {
        return root -> List.of(texts).forEach(text -> find(root, ButtonBase.class, text).fire());
    }

    @Test
    void editsEveryWayThenClears() throws Exception
    {
        // alanine at 1 mM and lactate at 2 mM in both files.
        List<Path> files = files("e", "alanine", "lactate");
        // Scales only alanine, to 3. The following loop leaves the compound page as it is, and the
        // lactate cluster lock checked below shows those flags reach lactate too.
        edit(files, fire("Scale").andThen(root -> find(root, TextField.class, null).setText("3")),
                fire("These").andThen(root -> find(root, ListView.class, null).getSelectionModel().select(id("alanine"))));
        for (String action : List.of("Star", "Pin", "Colour", "Lock the conc", "Lock the cluster"))
            {
            edit(files, fire(action), NONE);
            }
        // File 1 stands for both, since both files go through every edit.
        ProfileEntry alanine = profile(files.get(1)).getEntry(id("alanine"));
        assertEquals(3, alanine.getConcentration().getValue(), 1e-9);
        assertTrue(alanine.isStarred() && alanine.isPinned() && alanine.isConcLocked() && Color.RED.equals(alanine.getColor()));
        assertTrue(profile(files.get(1)).getTransform(new EntryKey(id("lactate"), 0)).isLocked());
        // Clears with every option except fits, so concentrations survive: lactate keeps its 2 mM
        // while its flags and locks are removed.
        edit(files, fire("Clear", "stars", "pins", "colors", "concentration locks", "transform locks"), NONE);
        assertTrue(summary.contains("clear the stars, concentration locks, transform locks, pins, and colors of all profiled compounds"), summary);
        for (Path file : files)
            {
            MetaProfile profile = profile(file);
            ProfileEntry lactate = profile.getEntry(id("lactate"));
            assertEquals(2, lactate.getConcentration().getValue(), 1e-9);
            assertFalse(lactate.isStarred() || lactate.isPinned() || lactate.isConcLocked() || lactate.getColor() != null);
            assertFalse(profile.isConstrained(id("alanine")));
            }
        // every option on two chosen compounds: the summary counts them, and they leave each profile
        edit(files, fire("Clear", "fits", "stars", "pins", "colors", "concentration locks", "transform locks"),
                fire("These").andThen(root -> List.of("alanine", "lactate").forEach(name -> find(root, ListView.class, null).getSelectionModel().select(id(name)))));
        // Now fits are cleared as well, and the summary counts the two chosen compounds.
        assertTrue(summary.contains("clear 2 profiled compounds in each file."), summary);
        assertFalse(profile(files.get(1)).getCompounds().contains(id("lactate")));
    }

    @Test
    void locksAndUnlocksTheSelectedClustersAndCompounds() throws Exception
    {
        // Releases any open session, opens file 0 in the window, then selects lactate as a
        // compound and both alanine cluster 0 and lactate cluster 1 as clusters. The lock jobs act
        // on this selection in both files.
        ProfilerWindow window = ProfilerFixture.start();
        List<Path> files = files("c", "alanine", "lactate");
        ProfilerFixture.run(new ReleaseSession(window, false));
        ProfilerFixture.run(new OpenFileRequest(window, new OpenFileHandler(), files.get(0)));
        EntryKey cluster = new EntryKey(id("alanine"), 0);
        FxUtils.runAndWait(() -> window.getState().setSelection(Set.of(CompoundKey.of(id("lactate"))), Set.of(cluster, new EntryKey(id("lactate"), 1))));
        // Locks come before unlocks, which sets up the checks below. Lactate's concentration lock
        // is set at step 1 and survives step 2, which unlocks clusters only, so it is on exactly
        // when i is 1 or 2.
        ActionType[] types = {ActionType.LOCK_SELECTED_CLUSTERS, ActionType.LOCK_SELECTED_COMPOUNDS, ActionType.UNLOCK_SELECTED_CLUSTERS, ActionType.UNLOCK_SELECTED_COMPOUNDS};
        for (int i = 0; i < 4; i++)
            {
            ActionType type = types[i];
            boolean lock = i < 2;
            // one compound and two clusters selected: the cluster jobs' titles are plural
            WizardModel model = finish(() -> new LockWizard(window, type).getLockModel(), files,
                    CONFIRM.andThen(root -> assertEquals(type.name().endsWith("CLUSTERS"), ((Stage) root.getScene().getWindow()).getTitle().endsWith("s"))));
            // Each ActionType name is also a BatchOperation name, so valueOf maps the job to its
            // runner operation.
            String summary = process(BatchOperation.valueOf(type.name()), model);
            assertTrue(summary.matches("Finished " + (lock ? "" : "un") + "locking .* in 2 of 2 files."), summary);
            for (Path file : files)
                {
                // Alanine cluster 0 stays locked through step 1, which locks compounds and leaves
                // it as step 0 left it; it is unlocked from step 2 on.
                assertEquals(lock, profile(file).getTransform(cluster).isLocked());
                assertEquals(i == 1 || i == 2, profile(file).getFit(id("lactate")).isConcLocked());
                // Alanine's cluster 1 and alanine's concentration were never selected, so they
                // must never become locked.
                assertFalse(profile(file).getTransform(new EntryKey(id("alanine"), 1)).isLocked() || profile(file).getFit(id("alanine")).isConcLocked());
                }
            }
    }

    @Test
    void importsAProfileKeepingLockedCompoundsUnlessOverridden() throws Exception
    {
        List<Path> files = files("t", "alanine", "lactate");
        // Only t1 locks alanine's concentration, which the import must respect.
        rewrite(files.get(1), profile -> profile.setEntry(id("alanine"), profile.getEntry(id("alanine")).withConcLock(true)));
        // The source s0 holds lactate 1, alanine 2 and citrate 3 mM; citrate cluster 0 then gets a
        // locked 0.01 shift.
        Path source = files("s", "lactate", "alanine", "citrate").get(0);
        rewrite(source, profile -> profile.setTransform(new EntryKey(id("citrate"), 0), Transform.of(0.01, true)));

        // On the second page, chooses Overwrite and types the source path into the first text
        // field, then confirms.
        WizardModel model = finish(() -> new ProfileImportWizard(ProfilerFixture.start()).getImportModel(), files,
                fire("Overwrite").andThen(root -> find(root, TextField.class, null).setText(source.toString())), CONFIRM);
        assertEquals("Finished importing the profile into 2 of 2 files.", process(BatchOperation.PROFILE_IMPORT, model));
        for (int i = 0; i < 2; i++)
            {
            MetaProfile result = profile(files.get(i));
            // File 0 takes the source's 2 mM for alanine; file 1's locked alanine keeps 1 mM.
            // Lactate, citrate and citrate's locked transform come from the source in both files.
            assertEquals(i == 0 ? 2 : 1, result.getConcentration(id("alanine")).getValue(), 1e-9);
            assertEquals(1, result.getConcentration(id("lactate")).getValue(), 1e-9);
            assertEquals(3, result.getConcentration(id("citrate")).getValue(), 1e-9);
            assertEquals(Transform.of(0.01, true), result.getTransform(new EntryKey(id("citrate"), 0)));
            }
    }

    @Test
    void cancelGivesNullAndWritesNothing() throws Exception
    {
        List<Path> files = files("x", "alanine");
        String before = Files.readString(files.get(0));
        CompletableFuture<WizardModel> cancelled = async(() -> new EditWizard(ProfilerFixture.start(), new TreeSet<>(Set.of(0))).getEditModel());
        Parent root = showing("Finish");
        // Next stays disabled until files are chosen.
        assertTrue(find(root, Button.class, "Next").isDisabled());
        FxUtils.runAndWait(() -> find(root, ListView.class, null).getItems().addAll(files));
        click(root, "Next");
        click(root, "Cancel");
        // Cancel makes the wizard call return null, and the file must be byte-for-byte unchanged.
        assertNull(cancelled.get());
        assertEquals(before, Files.readString(files.get(0)));
    }

    @Test
    void markupMakesNestedStyledRunsAndLinks() throws Exception
    {
        // Markup builds JavaFX Text and Hyperlink nodes, so the program is started first.
        ProfilerFixture.start();
        // In the expected string, '*' marks bold Text, '@' marks a Hyperlink, and '|' separates
        // nodes. Brackets with a style or link head nest, while "[1]", which has no '|', and the
        // stray ']' remain literal text.
        assertEquals("*Finish| will |a |@ link| [1] end]", Markup.parse("[bold|Finish] will [i|a [https://x.example| link]] [1] end]").stream()
                .map(n -> n instanceof Text ? (((Text) n).getFont().getStyle().contains("Bold") ? "*" : "") + ((Text) n).getText() : "@" + ((Hyperlink) n).getText())
                .collect(Collectors.joining("|")));
    }
}
