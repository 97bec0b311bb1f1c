package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class ResetCompound
{
	public static Task reset(ProfilerHost host)
	{
		throw new UnsupportedOperationException("[edits]");
	}
}
