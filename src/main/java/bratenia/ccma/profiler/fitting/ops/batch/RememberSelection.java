/*
 * Stores the state's currently selected compounds in SelectionHistory, replacing whatever was
 * remembered. SelectionHistory's run later restores those the profile still holds.
 */
package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

/**
 * Remembers the selected compounds for SelectionHistory to restore.
 */
public final class RememberSelection extends Task
{
	private final ProfilerHost host;

	public RememberSelection(ProfilerHost host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		SelectionHistory.remember(host.getState().getSelectedCompounds());
	}
}
