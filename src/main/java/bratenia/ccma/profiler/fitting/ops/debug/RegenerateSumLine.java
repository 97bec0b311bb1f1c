package bratenia.ccma.profiler.fitting.ops.debug;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.tasks.Task;

/**
 * Processes the spectrum again and binds every compound to it anew, so the view recomputes each
 * compound line and the sum line.
 */
public final class RegenerateSumLine extends Task
{
	private final ProfilerHost host;

	public RegenerateSumLine(ProfilerHost host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		ProfilerState state = host.getState();

		// Without a model, nothing is bound and the run does nothing.
		if (state.getModel() != null)
		{
			// Processes first, so the model is rebound to the processed spectrum. fireChanged
			// comes last so listeners see the refreshed lines.
			state.getSpectrum().process(false, true);
			state.getModel().setSpectrum(state.getSpectrum());
			state.getModel().refresh();
			state.fireChanged();
		}
	}
}
