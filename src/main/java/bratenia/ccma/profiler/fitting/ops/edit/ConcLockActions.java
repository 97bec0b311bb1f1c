package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class ConcLockActions
{
	public static Task add(ProfilerHost host)
	{
		throw new UnsupportedOperationException("[edits]");
	}

	public static Task clear(ProfilerHost host)
	{
		throw new UnsupportedOperationException("[edits]");
	}
}
