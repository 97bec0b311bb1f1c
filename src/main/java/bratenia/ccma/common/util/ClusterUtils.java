package bratenia.ccma.common.util;

import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.common.model.cluster.keys.EntryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for Profiler clusters.
 */
public final class ClusterUtils
{
	private ClusterUtils()
	{
	}

	/** @return	the entries of the cluster (a new list; empty for null) */
	public static List<EntryKey> compoundsOf(Cluster cluster)
	{
		// Null gives an empty ArrayList rather than null, so callers can iterate or add without a
		// null check.
		return cluster == null? new ArrayList<>(): cluster.getMembers();
	}
}
