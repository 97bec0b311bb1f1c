package bratenia.ccma.common.workbench.ops.selection;

import bratenia.ccma.common.workbench.ops.ConfigurableOperation;
import bratenia.ccma.profiler.actions.ProfilerHost;

public final class ClusterSelection extends ConfigurableOperation
{
	public ClusterSelection(ProfilerHost host)
	{
		throw new UnsupportedOperationException("[file-view]");
	}
}
