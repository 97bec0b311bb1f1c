package bratenia.ccma.profiler.fitting.ops;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class SelectAll extends Task
{
	public SelectAll(ProfilerHost host)
	{
		super(false, false);
		throw new UnsupportedOperationException("[file-view]");
	}
}
