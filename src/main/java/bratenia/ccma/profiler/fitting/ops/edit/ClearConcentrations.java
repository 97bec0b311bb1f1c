package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class ClearConcentrations extends Task
{
	public ClearConcentrations(ProfilerHost host)
	{
		super(false, false);
		throw new UnsupportedOperationException("[edits]");
	}
}
