/*
 * Identifies one cluster of a compound, for use as a map or set key. Equality and hash use the
 * stored compound and the cluster index, and ordering sorts by compound, then by index.
 */
package bratenia.ccma.core.model.compound.ids;

import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.core.data.compound.cluster.Cluster;

import java.util.Comparator;

/**
 * A cluster of a compound: the compound and the cluster index. Equal to any PeakId (or EntryKey)
 * with the same compound and index.
 */
public class PeakId implements Cluster, Comparable<PeakId>
{
	/**
	 * Compounds are ordered by CompoundId.compareTo: case-insensitive name, then file name, with
	 * equal file names counting as the same compound.
	 */
	private static final Comparator<PeakId> ORDER = Comparator.comparing(PeakId::getCompoundId).thenComparingInt(PeakId::getClusterIndex);

	private final CompoundId compound;
	private final int clusterIndex;

	public PeakId(CompoundId compound, int clusterIndex)
	{
		this.compound = CompoundKey.of(compound);
		this.clusterIndex = clusterIndex;
	}

	public CompoundId getCompoundId()
	{
		return compound;
	}

	public int getClusterIndex()
	{
		return clusterIndex;
	}

	@Override
	public int getIndex()
	{
		return clusterIndex;
	}

	@Override
	public int compareTo(PeakId other)
	{
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof PeakId && ((PeakId) o).clusterIndex == clusterIndex && ((PeakId) o).compound.equals(compound);
	}

	@Override
	public int hashCode()
	{
		return compound.hashCode() * 31 + clusterIndex;
	}

	@Override
	public String toString()
	{
		// The index is shown 1-based, so cluster index 0 prints as "cluster 1".
		return "cluster " + (clusterIndex + 1) + " of " + compound.getName();
	}
}
