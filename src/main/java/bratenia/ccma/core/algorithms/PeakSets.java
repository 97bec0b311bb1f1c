/*
 * Gathers one peak id per cluster index of a compound, in index order.
 */
package bratenia.ccma.core.algorithms;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.PeakId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PeakSets
{
    private PeakSets()
    {
    }

    /** The ids of all clusters of a compound. */
    public static Collection<PeakId> allPeaks(CompoundParams compound)
    {
        // A compound with no clusters gives an empty list.
        List<PeakId> peaks = new ArrayList<>();
        for (int i = 0; i < compound.getClusterCount(); i++)
            {
            peaks.add(compound.getPeakId(i));
            }
        return peaks;
    }
}
