/*
 * Closes the open document through ReleaseSession, which may let the user save or cancel. Only
 * when that is not cancelled does it announce that the Profiler stopped and shut JavaFX down.
 */
package bratenia.ccma.profiler.fitting.ops;

import bratenia.ccma.application.Product;
import bratenia.ccma.application.events.ApplicationEvents;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.file.ReleaseSession;
import bratenia.utils.tasks.Task;
import bratenia.utils.threads.FxUtils;

import javafx.application.Platform;

/**
 * Ends the program once the open document is closed (the user may save it first, or cancel).
 */
public final class ExitProfiler extends Task
{
	private final ProfilerHost host;

	public ExitProfiler(ProfilerHost host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		ReleaseSession release = new ReleaseSession(host, true);
		release.run();

		// A cancelled release leaves the program running and marks this task cancelled too.
		if (release.isCancelled())
		{
			setCancelled(true);
			return;
		}

		ApplicationEvents.getInstance().fireStopped(Product.PROFILER);
		// Hiding the window and calling Platform.exit both happen on the FX thread, and runAndWait
		// holds this task until both are done.
		FxUtils.runAndWait(() ->
		{
			host.getWindow().hide();
			Platform.exit();
		});
	}
}
