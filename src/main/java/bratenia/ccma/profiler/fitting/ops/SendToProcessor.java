/*
 * Opens the Processor window with the whole Profiler state, on the FX thread, and waits for it.
 * Nothing happens when no spectrum is open.
 */
package bratenia.ccma.profiler.fitting.ops;

import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;
import bratenia.utils.threads.FxUtils;

/**
 * Opens the Processor window on the open spectrum.
 */
public final class SendToProcessor extends Task
{
	private final ProfilerHost host;

	public SendToProcessor(ProfilerHost host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();

		if (host.getState().getSpectrum() != null)
		{
			FxUtils.runAndWait(() -> ProcessorWindow.open(host.getState()));
		}
	}
}
