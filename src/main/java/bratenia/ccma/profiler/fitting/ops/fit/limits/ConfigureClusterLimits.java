package bratenia.ccma.profiler.fitting.ops.fit.limits;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class ConfigureClusterLimits extends Task
{
	public ConfigureClusterLimits(ProfilerHost host)
	{
		super(false, false);
		throw new UnsupportedOperationException("[fitting]");
	}
}
