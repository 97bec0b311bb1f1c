package bratenia.ccma.profiler.fitting.ops.debug;

import bratenia.ccma.core.calc.model.simulation.SpectrumSimulator;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.fit.FitOps;
import bratenia.utils.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * A 95 % confidence interval for each fitted concentration: the linear model of the fitted
 * compounds' lines (1 mM columns) over the points they cover, its residual variance and
 * (AᵀA)⁻¹ give each concentration's standard error.
 */
public final class CalculateConcConfInterval extends Task
{
	private final ProfilerHost host;

	public CalculateConcConfInterval(ProfilerHost host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		MetaProfile profile = host.getState().getProfile();
		List<CompoundParams> fitted = new ArrayList<>();

		if (profile != null)
		{
			// Only compounds the profile marks as fitted become columns; the signal of any others
			// stays in the residual.
			FitOps.compounds(host.getState()).values().forEach(c -> { if (profile.getFit(c.getCompoundId()).isFitted()) fitted.add(c); });
		}

		if (fitted.isEmpty())
		{
			FitOps.show(host, "Concentration Confidence Intervals", "No profiled compound is fitted.");
			return;
		}

		double[] data = host.getState().getSpectrum().getData();
		int p = fitted.size();
		double[][] columns = new double[p][];
		double[] model = new double[data.length];
		boolean[] used = new boolean[data.length];

		for (int j = 0; j < p; j++)
		{
			columns[j] = new SpectrumSimulator(fitted.get(j), host.getState().getSpectrum(), null, false).render(false, new double[1][data.length])[0];
			double top = 0;

			for (int i = 0; i < data.length; i++)
			{
				top = Math.max(top, columns[j][i]);
				model[i] += columns[j][i] * profile.getConcentration(fitted.get(j).getCompoundId()).getValue();
			}

			for (int i = 0; i < data.length; i++)
			{
				// A point counts when any compound's line there is above 1 % of that line's own
				// maximum, for example above 0.05 for a line peaking at 5.
				used[i] |= columns[j][i] > 0.01 * top;
			}
		}

		double[][] ata = new double[p][p];
		double rss = 0;
		int n = 0;

		for (int i = 0; i < data.length; i++)
		{
			if (used[i])
			{
				n++;
				rss += (data[i] - model[i]) * (data[i] - model[i]);

				for (int a = 0; a < p; a++)
				{
					for (int b = 0; b < p; b++)
					{
						ata[a][b] += columns[a][i] * columns[b][i];
					}
				}
			}
		}

		// The degrees of freedom n − p are clamped to at least 1, so a fit with no more points
		// than compounds still divides by a positive number.
		RealMatrix covariance = MatrixUtils.inverse(new Array2DRowRealMatrix(ata)).scalarMultiply(rss / Math.max(1, n - p));
		StringBuilder text = new StringBuilder();

		for (int j = 0; j < p; j++)
		{
			double c = profile.getConcentration(fitted.get(j).getCompoundId()).getValue();
			// A negative diagonal entry is clamped to 0, giving a zero-width interval instead of
			// the NaN that Math.sqrt would return.
			double half = 1.96 * Math.sqrt(Math.max(0, covariance.getEntry(j, j)));
			text.append(String.format("%s\t%.4f mM\t[%.4f, %.4f]%n", fitted.get(j).getName(), c, c - half, c + half));
		}

		FitOps.show(host, "Concentration Confidence Intervals", text.toString());
	}
}
