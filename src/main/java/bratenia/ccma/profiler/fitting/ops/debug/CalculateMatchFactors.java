package bratenia.ccma.profiler.fitting.ops.debug;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class CalculateMatchFactors extends Task
{
	public CalculateMatchFactors(ProfilerHost host)
	{
		super(false, false);
		throw new UnsupportedOperationException("[fitting]");
	}
}
