/*
 * Builds lock or unlock transforms for every cluster of the profiled compounds, keyed by cluster,
 * for the caller to write into the profile.
 */
package bratenia.ccma.profiler.fitting.tools.edits;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.transform.Transform;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class TransformLocks
{
    private TransformLocks()
    {
    }

    /** The changed transforms of all clusters of the compounds, locked or not. */
    public static Map<PeakId, Transform> lockTransforms(MetaProfile profile, Set<CompoundId> compounds, boolean lock)
    {
        Map<PeakId, Transform> changed = new TreeMap<>();
        for (CompoundId id : compounds)
        {
            // The library copy is used only for its cluster count. Compounds not in the profile,
            // or not found in the library, add no clusters.
            CompoundParams compound = profile.contains(id)? CompoundLibraries.getInstance().loadCompound(id): null;
            for (int c = 0; compound != null && c < compound.getClusterCount(); c++)
            {
                PeakId peak = new PeakId(id, c);
                // Cluster indexes run from 0 to count minus one. For three clusters the keys are
                // (id, 0), (id, 1) and (id, 2), each built from the profile's transform for that
                // cluster.
                changed.put(peak, Transform.withLock(profile.getTransform(peak), lock));
            }
        }
        return changed;
    }
}
