package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class ExportProfiledCompounds extends Task
{
	public ExportProfiledCompounds(ProfilerHost host)
	{
		super(false, false);
		throw new UnsupportedOperationException("[file-view]");
	}
}
