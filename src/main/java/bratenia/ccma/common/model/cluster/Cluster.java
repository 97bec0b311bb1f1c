package bratenia.ccma.common.model.cluster;

import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.PeakId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A named group of cluster entries (one compound's multiplet, or overlapping ones) with the ppm
 * of its peaks, in ascending order.
 */
public final class Cluster
{
	private final String name;
	private final List<EntryKey> members = new ArrayList<>();
	/**
	 * Sorted ascending, so index 0 is the lowest ppm.
	 */
	private final double[] ppm;

	public Cluster(String name, Collection<? extends PeakId> members, double[] ppm)
	{
		this.name = name;
		members.forEach(m -> this.members.add(EntryKey.of(m)));
		// The array is cloned before sorting, so the caller's array keeps its order.
		this.ppm = ppm.clone();
		Arrays.sort(this.ppm);
	}

	/** The cluster of one compound, with its shifted peak positions. */
	public static Cluster of(CompoundParams compound, int clusterIndex)
	{
		double[] ppm = new double[compound.getPeakCount(clusterIndex)];
		// Slot p takes peak p's position; the constructor sorts them, so the order here does not
		// matter.
		compound.forEachPeak(clusterIndex, p -> ppm[p] = compound.getPeakPosition(clusterIndex, p));

		// The name is the compound's name, a space and the multiplet label. The only member is
		// that cluster's peak id.
		return new Cluster(compound.getName() + " " + compound.getMultiplet(clusterIndex).label, List.of(compound.getPeakId(clusterIndex)), ppm);
	}

	public String getName()
	{
		return name;
	}

	/** @return	the number of peaks */
	public int size()
	{
		return ppm.length;
	}

	public double getPpm(int index)
	{
		// The index is clamped: -1 gives the lowest ppm, and an index of size() or more gives the
		// highest.
		return ppm[Math.max(0, Math.min(ppm.length - 1, index))];
	}

	public List<EntryKey> getMembers()
	{
		// Returns a copy, so callers cannot change the members.
		return new ArrayList<>(members);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
