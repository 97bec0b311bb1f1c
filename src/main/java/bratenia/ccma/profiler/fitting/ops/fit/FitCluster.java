package bratenia.ccma.profiler.fitting.ops.fit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class FitCluster extends Task
{
	public FitCluster(ProfilerHost host, boolean onSum)
	{
		super(false, false);
		throw new UnsupportedOperationException("[fitting]");
	}
}
