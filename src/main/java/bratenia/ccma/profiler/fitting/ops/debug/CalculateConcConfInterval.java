package bratenia.ccma.profiler.fitting.ops.debug;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class CalculateConcConfInterval extends Task
{
	public CalculateConcConfInterval(ProfilerHost host)
	{
		super(false, false);
		throw new UnsupportedOperationException("[fitting]");
	}
}
