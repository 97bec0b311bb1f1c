/*
 * Selects every row the compound table currently shows, on the FX thread, and waits for the
 * selection change to finish.
 */
package bratenia.ccma.profiler.fitting.ops;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;
import bratenia.utils.threads.FxUtils;

/**
 * Selects every compound the table shows.
 */
public final class SelectAll extends Task
{
	private final ProfilerHost host;

	public SelectAll(ProfilerHost host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		FxUtils.runAndWait(() -> host.getCompoundTable().getSelectionModel().selectAll());
	}
}
