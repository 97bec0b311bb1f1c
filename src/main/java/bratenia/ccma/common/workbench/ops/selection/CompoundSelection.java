package bratenia.ccma.common.workbench.ops.selection;

import bratenia.ccma.common.workbench.ops.ConfigurableOperation;
import bratenia.ccma.profiler.actions.ProfilerHost;

public final class CompoundSelection extends ConfigurableOperation
{
	public CompoundSelection(ProfilerHost host)
	{
		throw new UnsupportedOperationException("[file-view]");
	}
}
