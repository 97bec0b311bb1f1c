/*
 * Takes the host's active cluster, gathers the distinct compound ids of its members into a sorted
 * set, and passes them with the member keys to SnapToLine.run; with no active cluster nothing
 * happens.
 */
package bratenia.ccma.profiler.fitting.ops.fit;

import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Fits the active cluster: snaps its entries onto the sum line (onSum) or the subtraction line.
 */
public final class FitCluster extends Task
{
	private final ProfilerHost host;
	private final boolean onSum;

	public FitCluster(ProfilerHost host, boolean onSum)
	{
		super(false, false);
		this.host = host;
		this.onSum = onSum;
	}

	@Override
	public void run()
	{
		super.run();
		Cluster cluster = host.getState().getActiveCluster();

		if (cluster != null)
		{
			List<EntryKey> members = cluster.getMembers();
			Set<CompoundId> compounds = new TreeSet<>();
			members.forEach(m -> compounds.add(m.getCompoundId()));
			// SnapToLine gets the inverse of onSum, so true there selects the subtraction line;
			// cancellation is polled through isCancelled.
			SnapToLine.run(host, compounds, members, !onSum, this::isCancelled);
		}
	}
}
