package bratenia.ccma.profiler.fitting.ops.debug;

import bratenia.ccma.core.calc.model.simulation.SpectrumSimulator;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.fit.FitOps;
import bratenia.utils.tasks.Task;

/**
 * For each profiled compound, how well its simulated clusters match the spectrum: the cosine of
 * its line and the spectrum over the points where its line is above 1 % of its top, in 0..1.
 */
public final class CalculateMatchFactors extends Task
{
	/**
	 * The open document is read through host on every run, not held by the task.
	 */
	private final ProfilerHost host;

	public CalculateMatchFactors(ProfilerHost host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();

		if (host.getState().getSpectrum() == null)
		{
			return;
		}

		double[] data = host.getState().getSpectrum().getData();
		StringBuilder text = new StringBuilder();

		for (CompoundParams c: FitOps.compounds(host.getState()).values())
		{
			// Renders this compound's line alone into one row as long as the data, so line[i] and
			// data[i] refer to the same point.
			double[] line = new SpectrumSimulator(c, host.getState().getSpectrum(), null, false).render(false, new double[1][data.length])[0];
			double top = 0;
			double ld = 0;
			double ll = 0;
			double dd = 0;

			for (double v: line)
			{
				top = Math.max(top, v);
			}

			for (int i = 0; i < data.length; i++)
			{
				// Only points above 1 % of the line's top count, so the long flat tails do not
				// dilute the match. With a top of 200, only points above 2 are used.
				if (line[i] > 0.01 * top)
				{
					ld += line[i] * data[i];
					ll += line[i] * line[i];
					dd += data[i] * data[i];
				}
			}

			// The cosine ld / sqrt(ll * dd) is clamped to 0 when negative. An empty window or
			// all-zero data gives 0 instead of a division by zero. For example, line (1, 2) and
			// data (2, 4) give 10 / sqrt(5 * 20) = 1.
			double factor = ll > 0 && dd > 0? Math.max(0, ld / Math.sqrt(ll * dd)): 0;
			text.append(String.format("%s\t%.4f%n", c.getName(), factor));
		}

		FitOps.show(host, "Match Factors", text.toString());
	}
}
