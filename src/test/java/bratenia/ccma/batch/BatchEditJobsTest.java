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
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.core.ui.dialogs.progress.BatchActionTracker;
import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.core.ui.markup.Markup;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.fitting.ops.file.OpenFileRequest;
import bratenia.utils.threads.FxUtils;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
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
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each job: its wizard driven as a user would, then BatchRunner's own processing of two .cnx files. */
class BatchEditJobsTest
{
    @TempDir
    Path dir;

    static CompoundId id(String name)
    {
        return CompoundLibraries.getDefaultLibrary().find(name);
    }

    List<Path> files(String prefix, String[] names, double[] conc) throws Exception
    {
        List<Path> files = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            {
            files.add(dir.resolve(prefix + i + ".cnx"));
            CnxFiles.write(files.get(i), Simulated.document(names, conc, 0.0));
            }
        return files;
    }

    static MetaProfile profile(Path file)
    {
        return CnxFiles.read(file).getProfile();
    }

    /** The nodes of the showing window's page; the one of this type whose text starts so (or the first). */
    static <T extends Node> T find(Node node, Class<T> type, String text)
    {
        if (type.isInstance(node) && (text == null || node instanceof Labeled && ((Labeled) node).getText().startsWith(text)))
            {
            return type.cast(node);
            }
        if (node instanceof Parent)
            {
            for (Node child : ((Parent) node).getChildrenUnmodifiable())
                {
                T found = find(child, type, text);
                if (found != null)
                    {
                    return found;
                    }
                }
            }
        return null;
    }

    /** The root of the showing window that has a button with this text, once it shows. */
    static Parent showing(String button) throws InterruptedException
    {
        for (int i = 0; i < 400; i++)
            {
            CompletableFuture<Parent> root = new CompletableFuture<>();
            FxUtils.runAndWait(() -> root.complete(Window.getWindows().stream().filter(w -> w.isShowing() && find(w.getScene().getRoot(), Button.class, button) != null)
                    .map(w -> w.getScene().getRoot()).findFirst().orElse(null)));
            if (root.join() != null)
                {
                return root.join();
                }
            Thread.sleep(25);
            }
        throw new IllegalStateException("no window");
    }

    static void click(Parent root, String text)
    {
        FxUtils.runAndWait(() -> find(root, Button.class, text).fire());
    }

    /** Opens the wizard on a worker, chooses the files on its first page, acts on each later page, then Finish. */
    @SafeVarargs
    static WizardModel finish(Callable<WizardModel> open, List<Path> files, Consumer<Parent>... pages) throws Exception
    {
        CompletableFuture<WizardModel> model = CompletableFuture.supplyAsync(() -> call(open));
        Parent root = showing("Finish");
        FxUtils.runAndWait(() -> find(root, ListView.class, null).getItems().addAll(files));
        for (Consumer<Parent> page : pages)
            {
            click(root, "Next");
            FxUtils.runAndWait(() -> page.accept(root));
            }
        click(root, "Next");
        click(root, "Finish");
        return model.get();
    }

    static final Consumer<Parent> CONFIRM = root -> find(root, ButtonBase.class, "Change the chosen files").fire();

    /** BatchRunner's processing of the model (past the licence check); the summary's text. */
    String process(BatchOperation operation, WizardModel model, BatchActionTracker tracker) throws Exception
    {
        Method work = BatchRunner.class.getDeclaredMethod("runBatchOperation", BatchEditModel.class, BatchActionTracker.class);
        work.setAccessible(true);
        BatchRunner runner = new BatchRunner(ProfilerFixture.start(), operation);
        CompletableFuture<Object> done = CompletableFuture.supplyAsync(() -> call(() -> work.invoke(runner, model, tracker)));
        DialogPane pane = (DialogPane) showing("OK");
        CompletableFuture<String> summary = new CompletableFuture<>();
        FxUtils.runAndWait(() ->
        {
            summary.complete(((TextFlow) pane.getContent()).getChildren().stream().map(n -> ((Text) n).getText()).collect(Collectors.joining()));
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
        done.get();
        return summary.get();
    }

    static <T> T call(Callable<T> body)
    {
        try
            {
            return body.call();
            }
        catch (Exception e)
            {
            throw new IllegalStateException(e);
            }
    }

    @Test
    void locksAndUnlocksTheSelectedClusters() throws Exception
    {
        ProfilerWindow window = ProfilerFixture.start();
        ProfilerFixture.run(new OpenFileRequest(window, new OpenFileHandler(), ProfilerFixture.example()));
        List<Path> files = files("c", new String[] {"alanine", "lactate"}, new double[] {1, 2});
        EntryKey cluster = new EntryKey(id("alanine"), 0);
        window.getState().setSelection(Set.of(CompoundKey.of(id("alanine"))), Set.of(cluster));
        for (ActionType type : new ActionType[] {ActionType.LOCK_SELECTED_CLUSTERS, ActionType.UNLOCK_SELECTED_CLUSTERS})
            {
            boolean lock = type == ActionType.LOCK_SELECTED_CLUSTERS;
            WizardModel model = finish(() -> new LockWizard(window, type).getLockModel(), files, CONFIRM);
            String summary = process(BatchOperation.valueOf(type.name()), model, BatchActionTracker.NONE);
            assertEquals("Finished " + (lock ? "" : "un") + "locking peak cluster positions in 2 of 2 files.", summary);
            for (Path file : files)
                {
                assertEquals(lock, profile(file).getTransform(cluster).isLocked());
                assertFalse(profile(file).getTransform(new EntryKey(id("alanine"), 1)).isLocked());
                }
            }
    }

    @Test
    void importsAProfileKeepingLockedCompoundsUnlessOverridden() throws Exception
    {
        ProfilerWindow window = ProfilerFixture.start();
        List<Path> files = files("t", new String[] {"alanine", "lactate"}, new double[] {1, 2});
        CnxDocument target = CnxFiles.read(files.get(1));
        target.getProfile().setEntry(id("alanine"), target.getProfile().getEntry(id("alanine")).withConcLock(true));
        CnxFiles.write(files.get(1), target);
        Path source = files("s", new String[] {"alanine", "lactate", "citrate"}, new double[] {4, 5, 6}).get(0);
        CnxDocument sourceDoc = CnxFiles.read(source);
        sourceDoc.getProfile().setTransform(new EntryKey(id("citrate"), 0), Transform.of(0.01, true));
        CnxFiles.write(source, sourceDoc);

        WizardModel model = finish(() -> new ProfileImportWizard(window).getImportModel(), files, root ->
        {
            find(root, TextField.class, null).setText(source.toString());
            find(root, ButtonBase.class, "Overwrite").fire();
        }, CONFIRM);
        assertEquals("Finished importing the profile into 2 of 2 files.", process(BatchOperation.PROFILE_IMPORT, model, BatchActionTracker.NONE));
        for (int i = 0; i < 2; i++)
            {
            MetaProfile result = profile(files.get(i));
            assertEquals(i == 0 ? 4 : 1, result.getConcentration(id("alanine")).getValue(), 1e-9);
            assertEquals(5, result.getConcentration(id("lactate")).getValue(), 1e-9);
            assertEquals(6, result.getConcentration(id("citrate")).getValue(), 1e-9);
            assertEquals(Transform.of(0.01, true), result.getTransform(new EntryKey(id("citrate"), 0)));
            }
    }

    @Test
    void stopOnTheProgressWindowCancelsBeforeAnyFileIsWritten() throws Exception
    {
        List<Path> files = files("p", new String[] {"alanine"}, new double[] {1});
        BatchEditModel model = new BatchEditModel();
        model.setActionType(ActionType.LOCK_SELECTED_CLUSTERS);
        model.setClusters(Set.of(new EntryKey(id("alanine"), 0)));
        model.setFiles(files);
        BatchActionTracker tracker = BatchActionTracker.open("Locking", null, BatchActionTracker.ButtonMode.STOP, false);
        click(showing("Stop"), "Stop");
        assertTrue(tracker.getCancelToken().isCancelled());
        assertEquals("No file was processed.2 files were skipped.", process(BatchOperation.LOCK_SELECTED_CLUSTERS, model, tracker));
        assertFalse(profile(files.get(0)).getTransform(new EntryKey(id("alanine"), 0)).isLocked());
    }

    @Test
    void cancelGivesNullAndFinishWaitsForEveryStep() throws Exception
    {
        ProfilerWindow window = ProfilerFixture.start();
        List<Path> files = files("x", new String[] {"alanine"}, new double[] {1});
        CompletableFuture<WizardModel> model = CompletableFuture.supplyAsync(() -> call(() -> new EditWizard(window, new TreeSet<>(Set.of(0))).getEditModel()));
        Parent root = showing("Finish");
        assertTrue(find(root, Button.class, "Next").isDisabled());
        FxUtils.runAndWait(() -> find(root, ListView.class, null).getItems().addAll(files));
        for (int i = 0; i < 4; i++)
            {
            assertTrue(find(root, Button.class, "Finish").isDisabled());
            click(root, "Next");
            }
        assertTrue(find(root, Button.class, "Next").isDisabled());
        click(root, "Cancel");
        assertNull(model.get());
    }

    @Test
    void markupMakesNestedStyledRunsAndLinks()
    {
        List<Node> nodes = Markup.parse("[bold|Finish] will [i|a [https://x.example| link]] [1] end]");
        assertEquals("Finish| will |a | link| [1] end]", nodes.stream().map(n -> n instanceof Text ? ((Text) n).getText() : ((Hyperlink) n).getText()).collect(Collectors.joining("|")));
        assertTrue(nodes.get(3) instanceof Hyperlink);
        assertEquals(FontWeight.BOLD, FontWeight.findByName(((Text) nodes.get(0)).getFont().getStyle().split(" ")[0]));
    }
}
