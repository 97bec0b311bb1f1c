package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class ScaleConcentrations extends Task
{
	public ScaleConcentrations(ProfilerHost host)
	{
		super(false, false);
		throw new UnsupportedOperationException("[edits]");
	}
}
