package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class PinActions
{
	public static Task add(ProfilerHost host)
	{
		throw new UnsupportedOperationException("[edits]");
	}

	public static Task remove(ProfilerHost host)
	{
		throw new UnsupportedOperationException("[edits]");
	}
}
