package bratenia.ccma.profiler.fitting.ops.view;

import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.tasks.Task;

public final class ToggleEnforceXformWindows extends Task
{
	public ToggleEnforceXformWindows(ProfilerState state)
	{
		super(false, false);
		throw new UnsupportedOperationException("[file-view]");
	}
}
