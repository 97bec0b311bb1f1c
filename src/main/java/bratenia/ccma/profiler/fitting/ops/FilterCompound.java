package bratenia.ccma.profiler.fitting.ops;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

/**
 * Shows in the table only the compounds with a cluster at a ppm the user types (the cursor's by
 * default); an empty value clears the filter.
 */
public final class FilterCompound extends Task
{
	private final ProfilerHost host;

	public FilterCompound(ProfilerHost host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		Spectrum spectrum = host.getState().getSpectrum();
		// The cursor position is rounded to three decimals for the default, e.g. 1.23456 ppm gives
		// "1.235". With no spectrum open, the default is empty.
		String cursor = spectrum == null? "": String.valueOf(Math.round(spectrum.pointToPpm(host.getState().getCursor().getIndex()) * 1000) / 1000.0);
		String ppm = UserIo.ask(host, "Filter Compounds by Location", "Compounds with a cluster at (ppm; empty shows all):", cursor);

		// A null answer means the dialog was cancelled, as opposed to an empty answer.
		if (ppm == null)
		{
			setCancelled(true);
			return;
		}

		// NaN clears the filter. Text that is not a number throws NumberFormatException.
		host.getCompoundTable().setFilter(ppm.isBlank()? Double.NaN: Double.parseDouble(ppm.trim()));
	}
}
