package bratenia.ccma.core.algorithms;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.PeakId;

import java.util.Collection;

public final class PeakSets
{
    private PeakSets()
    {
    }

    /** The ids of all clusters of a compound. */
    public static Collection<PeakId> allPeaks(CompoundParams compound)
    {
        throw new UnsupportedOperationException("[fitting]");
    }
}
