/*
 * Copies per-cluster transform overrides onto compound parameters, matching each override to
 * compounds through the file name of its peak's compound.
 */
package bratenia.ccma.core.transform;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;

import java.util.Map;

public final class TransformOverrides
{
    private TransformOverrides()
    {
    }

    /** Applies the overrides (cluster id -> Transform) to the clusters of the compounds. */
    public static void apply(Map<?, ?> overrides, Map<CompoundId, CompoundParams> compounds)
    {
        overrides.forEach((key, transform) ->
        {
            // Keys must be PeakId and values Transform, or these casts throw ClassCastException.
            PeakId peak = (PeakId) key;
            compounds.forEach((id, compound) ->
            {
                // Only the file name is compared, so every compound from that file gets the
                // override; an index at or past the cluster count is skipped, e.g. index 3 with 3
                // clusters.
                if (id.getFileName().equals(peak.getCompoundId().getFileName()) && peak.getClusterIndex() < compound.getClusterCount())
                {
                    compound.setOverride(peak.getClusterIndex(), (Transform) transform);
                }
            });
        });
    }
}
