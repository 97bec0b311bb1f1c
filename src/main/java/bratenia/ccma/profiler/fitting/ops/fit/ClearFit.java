package bratenia.ccma.profiler.fitting.ops.fit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class ClearFit
{
	public static Task clear(ProfilerHost host)
	{
		throw new UnsupportedOperationException("[edits]");
	}
}
