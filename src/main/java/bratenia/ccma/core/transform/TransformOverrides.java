package bratenia.ccma.core.transform;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;

import java.util.Map;

public final class TransformOverrides
{
    private TransformOverrides()
    {
    }

    /** Applies the overrides (cluster id -> Transform) to the clusters of the compounds. */
    public static void apply(Map<?, ?> overrides, Map<CompoundId, CompoundParams> compounds)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }
}
