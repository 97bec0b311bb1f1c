package bratenia.ccma.common.model.cluster.keys;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;

/**
 * A cluster entry of a compound in the Profiler's selection; a PeakId, so selected clusters go to
 * the fitters and the batch model as they are.
 */
public final class EntryKey extends PeakId
{
	public EntryKey(CompoundId compound, int clusterIndex)
	{
		super(compound, clusterIndex);
	}

	public static EntryKey of(PeakId peak)
	{
		// An EntryKey is reused as it is; any other PeakId is copied by compound and cluster
		// index.
		return peak instanceof EntryKey? (EntryKey) peak: new EntryKey(peak.getCompoundId(), peak.getClusterIndex());
	}
}
