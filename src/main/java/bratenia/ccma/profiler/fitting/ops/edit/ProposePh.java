package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class ProposePh extends Task
{
	public ProposePh(ProfilerHost host)
	{
		super(false, false);
		throw new UnsupportedOperationException("[fitting]");
	}
}
