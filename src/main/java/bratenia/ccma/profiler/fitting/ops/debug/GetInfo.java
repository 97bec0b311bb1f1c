/*
 * Builds one text block from the host's state and spectrum and shows it under the title Info;
 * nothing is changed.
 */
package bratenia.ccma.profiler.fitting.ops.debug;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.fit.FitOps;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.tasks.Task;

/**
 * Shows the open document's facts: file, points, frequency, sweep width, compounds, selection.
 */
public final class GetInfo extends Task
{
	private final ProfilerHost host;

	public GetInfo(ProfilerHost host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		ProfilerState state = host.getState();
		Spectrum s = state.getSpectrum();
		// The spectrum is checked first because every other figure but the path reads it; the
		// compound count is the profile's size, and the selections appear in their own string
		// form.
		FitOps.show(host, "Info", s == null? "No spectrum is open.": String.format("File: %s%nPoints: %d%nFrequency: %.3f MHz%nSweep width: %.2f Hz%n"
				+ "Compounds: %d profiled%nSelected compounds: %s%nSelected clusters: %s%n", state.getPath(), s.getPointCount(), s.getFrequency(),
				s.getSweepWidth(), state.getProfile().size(), state.getSelectedCompounds(), state.getSelectedClusters()));
	}
}
