/*
 * Drives one profiler window through a full session by running request objects through
 * ProfilerFixture. It releases any open session, opens a temp copy of the example file, autosaves
 * it and releases again. After each step it checks the compound table and which actions are
 * enabled. The window from ProfilerFixture.start() carries its state across every step, so the
 * order matters: the autosave check relies on the file opened just before it.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.ProfilerFixture;
import bratenia.ccma.application.events.io.OpenFileHandler;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.profiler.fitting.ops.file.AutoSaveSession;
import bratenia.ccma.profiler.fitting.ops.file.OpenFileRequest;
import bratenia.ccma.profiler.fitting.ops.file.ReleaseSession;
import bratenia.ccma.profiler.table.CompoundTable;
import bratenia.utils.threads.FxUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfilerProgramTest
{
    @Test
    void opensSavesAndClosesTheExampleWithActionsFollowing(@TempDir Path dir) throws Exception
    {
        ProfilerWindow window = ProfilerFixture.start();
        ProfilerFixture.run(new ReleaseSession(window, false));
        assertFalse(window.getActions().saveAction.isEnabled());
        assertTrue(window.getActions().openSpectrumAction.isEnabled());
        assertFalse(window.getActions().snapOnSubtractionLineAction.isEnabled());

        // The example is copied into the JUnit temp directory so the later autosave writes to a
        // throwaway file rather than to the example itself.
        Path file = Files.copy(ProfilerFixture.example(), dir.resolve("copy.cnx"));
        ProfilerFixture.run(new OpenFileRequest(window, new OpenFileHandler(), file));
        assertEquals("Acetate Alanine Citrate DSS Lactate",
                window.getCompoundTable().getItems().stream().map(CompoundTable.Row::getName).collect(Collectors.joining(" ")));
        assertTrue(window.getActions().saveAction.isEnabled());
        assertTrue(window.getActions().closeSpectrumAction.isEnabled());

        // Deleting the copy first means the equality check below can pass only if AutoSaveSession
        // writes the whole file out again, with content identical to the example.
        Files.delete(file);
        ProfilerFixture.run(new AutoSaveSession(window, false));
        assertEquals(Files.readString(ProfilerFixture.example()), Files.readString(file));

        ProfilerFixture.run(new ReleaseSession(window, false));
        assertNull(window.getState().getDocument());
        assertTrue(window.getCompoundTable().getItems().isEmpty());
        assertFalse(window.getActions().saveAction.isEnabled());

        // Clusters selected with no spectrum open leave the cluster actions off.
        window.getState().setSelection(Set.of(), Set.of(new EntryKey(CompoundLibraries.getDefaultLibrary().find("lactate"), 0)));
        // refreshActions runs through FxUtils.runAndWait, so the assertion below sees the
        // enablement only after the refresh has finished.
        FxUtils.runAndWait(window.getActions()::refreshActions);
        assertFalse(window.getActions().clearTransfLocksAction.isEnabled());
        // Empties the selection so the lactate entry does not stay in the window state once the
        // test ends.
        window.getState().setSelection(Set.of(), Set.of());
    }
}
