package bratenia.ccma.profiler.fitting.ops;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class FilterCompound extends Task
{
	public FilterCompound(ProfilerHost host)
	{
		super(false, false);
		throw new UnsupportedOperationException("[file-view]");
	}
}
