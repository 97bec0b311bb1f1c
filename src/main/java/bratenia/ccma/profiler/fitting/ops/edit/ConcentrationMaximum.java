package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class ConcentrationMaximum
{
	public static Task create(ProfilerHost host)
	{
		throw new UnsupportedOperationException("[fitting]");
	}
}
