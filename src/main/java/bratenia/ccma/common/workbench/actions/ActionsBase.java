package bratenia.ccma.common.workbench.actions;

import bratenia.ccma.common.ui.actions.core.ProfilerAction;
import bratenia.ccma.common.ui.actions.core.ProfilerActionBuilder;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.fit.FitCluster;

/**
 * The actions every workbench window has (fitting the active cluster). The constructor calls no
 * updateActions: the host calls refreshActions() on the FX thread once the actions exist and after
 * each change of state.
 */
public abstract class ActionsBase
{
	private final ProfilerHost base;

	public final ProfilerAction fitClusterAction;
	public final ProfilerAction fitClusterSumAction;

	protected ActionsBase(ProfilerHost host)
	{
		base = host;
		// Each press builds a new FitCluster; the flag is false here and true for the sum action.
		fitClusterAction =
				ProfilerActionBuilder.create()
					.name("Fit Cluster")
					.icon("/graphics/icons/profiler/24x24/fit.cluster.png")
					.hotKey("shortcut+F")
					.handler(e -> base.runOperation(new FitCluster(base, false)))
					.build();
		fitClusterSumAction =
				ProfilerActionBuilder.create()
					.name("Fit Cluster (Sum)")
					.icon("/graphics/icons/profiler/24x24/fit.cluster.sum.png")
					.hotKey("shortcut+shift+F")
					.handler(e -> base.runOperation(new FitCluster(base, true)))
					.build();
	}

	/**
	 * Updates the actions.
	 */
	public final void refreshActions()
	{
		updateActions();
	}

	/**
	 * Both fit actions are enabled only while the state has an active cluster. An override that
	 * skips super leaves them as they were.
	 */
	protected void updateActions()
	{
		boolean hasCluster = base.getState().getActiveCluster() != null;
		fitClusterAction.setEnabled(hasCluster);
		fitClusterSumAction.setEnabled(hasCluster);
	}

	/**
	 * Holds nothing to release here.
	 */
	public void dispose()
	{
	}
}
