package bratenia.ccma.profiler.fitting.ops;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class SendToProcessor extends Task
{
	public SendToProcessor(ProfilerHost host)
	{
		super(false, false);
		throw new UnsupportedOperationException("[processor]");
	}
}
