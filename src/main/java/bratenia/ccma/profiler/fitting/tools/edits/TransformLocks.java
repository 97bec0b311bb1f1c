package bratenia.ccma.profiler.fitting.tools.edits;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.transform.Transform;

import java.util.Map;
import java.util.Set;

public final class TransformLocks
{
    private TransformLocks()
    {
    }

    /** The changed transforms of all clusters of the compounds, locked or not. */
    public static Map<PeakId, Transform> lockTransforms(MetaProfile profile, Set<CompoundId> compounds, boolean lock)
    {
        throw new UnsupportedOperationException("[edits]");
    }
}
