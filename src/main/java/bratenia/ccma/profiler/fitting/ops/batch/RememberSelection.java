package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class RememberSelection extends Task
{
	public RememberSelection(ProfilerHost host)
	{
		super(false, false);
		throw new UnsupportedOperationException("[file-view]");
	}
}
