/*
 * Checks compound and transform edit operations on the example document, especially which values
 * survive when entries are locked or pinned. open releases any session, opens a copy of the
 * example in a temporary directory and sets the selection on the FX thread. It returns the live
 * profile, which later operations change in place. The last test calls TransformLocks directly on
 * a bare profile.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.ProfilerFixture;
import bratenia.ccma.application.events.io.OpenFileHandler;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.profiler.fitting.ops.edit.*;
import bratenia.ccma.profiler.fitting.ops.edit.TransformOperation.Kind;
import bratenia.ccma.profiler.fitting.ops.file.OpenFileRequest;
import bratenia.ccma.profiler.fitting.ops.file.ReleaseSession;
import bratenia.ccma.profiler.fitting.ops.fit.ClearFit;
import bratenia.ccma.profiler.fitting.tools.edits.TransformLocks;
import bratenia.utils.threads.FxUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ProfileEditTest
{
    private static final CompoundKey ALA = new CompoundKey("Alanine", "alanine");
    private static final CompoundKey LAC = new CompoundKey("Lactate", "lactate");

    private static MetaProfile open(Path dir, List<CompoundKey> compounds, List<EntryKey> clusters) throws Exception
    {
        ProfilerWindow window = ProfilerFixture.start();
        ProfilerFixture.run(new ReleaseSession(window, false));
        // Copying the example into dir means edits in these tests never reach the shared fixture
        // file.
        ProfilerFixture.run(new OpenFileRequest(window, new OpenFileHandler(), Files.copy(ProfilerFixture.example(), dir.resolve("e.cnx"))));
        FxUtils.runAndWait(() -> window.getState().setSelection(compounds, clusters));
        return window.getState().getProfile();
    }

    @Test
    void compoundEditsKeepLockedConcentrations(@TempDir Path dir) throws Exception
    {
        ProfilerWindow w = ProfilerFixture.start();
        MetaProfile profile = open(dir, List.of(ALA, LAC), List.of());
        // The formatted profile is kept so the test can check that adding and then removing star,
        // pin and colour leaves it byte-for-byte the same.
        String plain = profile.format();
        for (var op : List.of(StarActions.add(w), PinActions.add(w), new ChooseColor(w, Color.RED)))
            ProfilerFixture.run(op);
        // Star and pin apply to every selected compound, so lactate carries both, and the state is
        // marked modified.
        assertTrue(profile.getEntry(LAC).isStarred() && profile.getEntry(LAC).isPinned() && w.getState().isModified());
        assertEquals(Color.RED, profile.getEntry(ALA).getColor());
        assertTrue(w.getActions().unstarAction.isEnabled());
        for (var op : List.of(StarActions.remove(w), PinActions.remove(w), ColorActions.clear(w)))
            ProfilerFixture.run(op);
        assertEquals(plain, profile.format());

        profile.setEntry(ALA, profile.getEntry(ALA).withFitted(3));
        FxUtils.runAndWait(() -> w.getState().setSelection(List.of(LAC), List.of()));
        // Only lactate is selected here, so only its concentration gets locked.
        ProfilerFixture.run(ConcLockActions.add(w));
        FxUtils.runAndWait(() -> w.getState().setSelection(List.of(ALA, LAC), List.of()));
        // Alanine scales from 0.8 to 0.8 × 2.5 = 2.0 mM, while locked lactate is left alone.
        ProfilerFixture.run(new ScaleConcentrations(w, 2.5));
        assertEquals(2.0, profile.getConcentration(ALA).getValue(), 1e-12);
        // Clearing sets alanine to 0 and keeps lactate's locked 2.0 mM, and ClearFit drops the
        // fitted flag set above.
        ProfilerFixture.run(new ClearConcentrations(w));
        ProfilerFixture.run(ClearFit.clear(w));
        assertEquals(0.0, profile.getConcentration(ALA).getValue());
        assertEquals("2.0 mM (locked)", profile.getConcentration(LAC).toString());
        assertFalse(profile.getEntry(ALA).isFitted());
        ProfilerFixture.run(ConcLockActions.clear(w));
        assertFalse(profile.getConcentration(LAC).isLocked());

        // Even a locked transform on lactate's cluster 1 is removed by the reset, which also
        // zeroes lactate's entry fields.
        profile.setTransform(new PeakId(LAC, 1), Transform.of(0.02, true));
        ProfilerFixture.run(ResetCompound.reset(w));
        assertTrue(profile.format().contains("lactate\tLactate\t0.0\t0\t0\t0\t-\t0") && profile.getTransforms().isEmpty());
    }

    @Test
    void transformEditsKeepLockedAndPinnedClusters(@TempDir Path dir) throws Exception
    {
        ProfilerWindow w = ProfilerFixture.start();
        EntryKey lac0 = new EntryKey(LAC, 0), lac1 = new EntryKey(LAC, 1), ala0 = new EntryKey(ALA, 0);
        // Only lactate's cluster 0 is selected, so the lock operation below touches just that
        // transform.
        MetaProfile profile = open(dir, List.of(), List.of(lac0));
        // Pinning alanine makes its cluster 0 transform survive the clear-all below.
        profile.setTransforms(Map.of(lac0, Transform.ofShift(0.01), lac1, Transform.ofShift(0.02), ala0, Transform.ofShift(0.03)));
        profile.setEntry(ALA, profile.getEntry(ALA).withPin(true));

        ProfilerFixture.run(new TransformOperation(w, Kind.CHANGE_LOCK_STATUS, true));
        assertEquals(Transform.of(0.01, true), profile.getTransform(lac0));
        assertTrue(w.getActions().clearTransfLocksAction.isEnabled());
        FxUtils.runAndWait(() -> w.getState().setSelection(List.of(), List.of(lac0, lac1, ala0)));
        // With all three clusters selected, clear-all removes only lac1. lac0 is locked and ala0
        // belongs to a pinned compound.
        ProfilerFixture.run(new TransformOperation(w, Kind.CLEAR_ALL_TRANSFORMS, false));
        assertEquals(Set.of(lac0, ala0), profile.getTransforms().keySet());
        // Unlocking turns lac0 back into a plain 0.01 shift without changing its value.
        ProfilerFixture.run(new TransformOperation(w, Kind.CHANGE_LOCK_STATUS, false));
        assertEquals(Transform.ofShift(0.01), profile.getTransform(lac0));
    }

    @Test
    void transformLocksCoverEveryClusterOfProfiledCompounds()
    {
        MetaProfile profile = new MetaProfile();
        // A null entry still counts lactate as profiled, so each of its two clusters gets a locked
        // zero transform. ALA is not in the profile and gets none.
        profile.setEntry(LAC, null);
        assertEquals(Map.of(new PeakId(LAC, 0), Transform.of(0, true), new PeakId(LAC, 1), Transform.of(0, true)),
                TransformLocks.lockTransforms(profile, Set.of(LAC, ALA), true));
    }
}
