package bratenia.ccma.profiler.fitting.ops.view;

import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.tasks.Task;

/**
 * Switches on or off whether fitting keeps each cluster's shift inside its transform window.
 */
public final class ToggleEnforceXformWindows extends Task
{
	private final ProfilerState state;

	public ToggleEnforceXformWindows(ProfilerState state)
	{
		super(false, false);
		this.state = state;
	}

	@Override
	public void run()
	{
		super.run();
		// Reads and flips the flag in one step; running it twice restores the previous setting.
		state.setEnforceXformWindows(!state.isEnforceXformWindows());
	}
}
