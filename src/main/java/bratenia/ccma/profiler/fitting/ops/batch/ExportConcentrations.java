package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class ExportConcentrations extends Task
{
	public ExportConcentrations(ProfilerHost host, boolean forDm)
	{
		super(false, false);
		throw new UnsupportedOperationException("[file-view]");
	}
}
