package bratenia.ccma.profiler.fitting.ops.debug;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class GenerateOverwriteTransform extends Task
{
	public GenerateOverwriteTransform(ProfilerHost host, boolean askForFile)
	{
		super(false, false);
		throw new UnsupportedOperationException("[fitting]");
	}
}
