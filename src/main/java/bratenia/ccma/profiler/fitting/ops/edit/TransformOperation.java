package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.util.ClusterUtils;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.state.ProfilerState;

import java.util.Set;
import java.util.TreeSet;

/**
 * Locks or unlocks the transforms of the affected clusters, or clears them (a locked one, or one of
 * a pinned compound, stays). The affected clusters are the selected ones, else every member of the
 * clusters that hold the selected compounds.
 */
public final class TransformOperation extends ProfileEdit
{
	public enum Kind
	{
		CLEAR_ALL_TRANSFORMS,
		CHANGE_LOCK_STATUS
	}

	/**
	 * lock is used only with CHANGE_LOCK_STATUS; clearing ignores it.
	 */
	public TransformOperation(ProfilerHost host, Kind kind, boolean lock)
	{
		super(host, (profile, compounds) ->
		{
			// Peaks are read from the state's selection, so selected clusters take precedence over
			// selected compounds.
			for (PeakId peak: affected(host.getState()))
			{
				Transform transform = profile.getTransform(peak);

				// Changing the lock applies to every affected transform, pinned or not.
				if (kind == Kind.CHANGE_LOCK_STATUS)
				{
					profile.setTransform(peak, Transform.withLock(transform, lock));
				}
				else if (!transform.isLocked() && !profile.getFit(peak.getCompoundId()).isPinned())
				{
					profile.setTransform(peak, Transform.NONE);
				}
			}
		});
	}

	private static Set<PeakId> affected(ProfilerState state)
	{
		// A TreeSet, so a cluster shared by several selected compounds is visited once.
		Set<PeakId> peaks = new TreeSet<>(state.getSelectedClusters());

		if (peaks.isEmpty())
		{
			for (CompoundKey compound: state.getSelectedCompounds())
			{
				// With no cluster selected, every member of each selected compound's cluster is
				// affected, not only the compound itself.
				peaks.addAll(ClusterUtils.compoundsOf(state.getTransforms().getCluster(compound)));
			}
		}

		return peaks;
	}
}
