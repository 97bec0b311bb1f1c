package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class TransformOperation extends Task
{
	public enum Kind
	{
		CLEAR_ALL_TRANSFORMS,
		CHANGE_LOCK_STATUS
	}

	public TransformOperation(ProfilerHost host, Kind kind, boolean lock)
	{
		super(false, false);
		throw new UnsupportedOperationException("[edits]");
	}
}
