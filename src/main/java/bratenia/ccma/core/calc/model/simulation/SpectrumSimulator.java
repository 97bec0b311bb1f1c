package bratenia.ccma.core.calc.model.simulation;

import bratenia.ccma.core.data.compound.Compound;
import bratenia.ccma.core.data.compound.PeakCompound;
import bratenia.ccma.core.data.compound.cluster.ClusterPeak;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.values.FrequencyUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Renders a compound's peaks as Lorentzian lines on a spectrum's axis.
 * Area rule: a line's area (intensity x Hz) is (c / c_ref) x (n / n_ref), where c is the compound's
 * concentration in mM, n the line's protons (its share of the cluster's protons by relative height),
 * and c_ref, n_ref the concentration and protons of the spectrum's reference (its ReferenceSettings,
 * by default 0.5 mM DSS with 9 protons): the reference itself integrates to 1. Height
 * h = 2 area / (pi w), w the full width at half height in Hz (CompoundParams.getPeakWidth).
 */
public class SpectrumSimulator
{
	/**
	 * Lines are summed over ±WINDOW half widths around the centre. Beyond that a Lorentzian is
	 * below 1 / (1 + 400²) ≈ 6e-6 of its height.
	 */
	private static final double WINDOW = 400;

	private final PeakCompound compound;
	private final Spectrum spectrum;
	private final List<ClusterPeak> peaks = new ArrayList<>();
	private final boolean scaled;

	/**
	 * @param chosen	the peaks to render; null renders every peak of the active clusters
	 * @param scaled	true: scale by the compound's concentration; false: render 1 mM
	 */
	public SpectrumSimulator(Compound compound, Spectrum spectrum, Set<ClusterPeak> chosen, boolean scaled)
	{
		// Any Compound that is not a PeakCompound fails here with ClassCastException.
		this.compound = (PeakCompound) compound;
		this.spectrum = spectrum;
		this.scaled = scaled;
		if (chosen != null)
		{
			peaks.addAll(chosen);
		}
		else
		{
			for (int c = 0; c < this.compound.getClusterCount(); c++)
			{
				// Only CompoundParams carries an active flag; other compounds render every
				// cluster.
				if (!(compound instanceof CompoundParams) || ((CompoundParams) compound).isActive(c))
				{
					// An effectively final copy of c for the lambda.
					int cluster = c;
					compound.forEachPeak(c, p -> peaks.add(new ClusterPeak(cluster, p)));
				}
			}
		}
	}

	/**
	 * Adds the lines into out[0] (absorption) and, when given, out[1] (dispersion).
	 *
	 * @param clear	zero the arrays first
	 * @return	out
	 */
	public double[][] render(boolean clear, double[][] out)
	{
		if (clear)
		{
			for (double[] a : out)
			{
				Arrays.fill(a, 0.0);
			}
		}
		Spectrum.Reference ref = spectrum.getReferenceSettings().getReference();
		double conc = scaled? compound.getConcentration().getValue(): 1.0;
		// A non-positive reference concentration counts as 1 mM, and fewer than one proton counts
		// as 1, so nothing divides by zero. For example, 2 mM against 0.5 mM DSS with 9 protons
		// gives 2 / 0.5 / 9 ≈ 0.444 per proton.
		double scale = conc / (ref.getConcentration() > 0? ref.getConcentration(): 1.0) / Math.max(1, ref.getProtonCount());
		double pointsPerHz = spectrum.getPointsPerHz();
		int n = out[0].length;
		for (ClusterPeak peak : peaks)
		{
			int c = peak.clusterIndex();
			int p = peak.peakIndex();
			double widthHz = compound.getPeakWidth(c, p);
			// A Lorentzian of area a and full width w peaks at 2a / (πw), with a = scale ×
			// protons.
			double height = 2 * scale * compound.getPeakProtons(c, p) / (Math.PI * widthHz);
			double center = spectrum.convert(FrequencyUnit.PPM, FrequencyUnit.PTS, compound.getPeakPosition(c, p));
			// Half width in points; x below counts half widths from the centre.
			double half = widthHz * pointsPerHz / 2;
			// Clipped to the array, so lines near or beyond its edges are cut, not wrapped.
			int from = (int) Math.max(0, Math.floor(center - WINDOW * half));
			int to = (int) Math.min(n - 1, Math.ceil(center + WINDOW * half));
			for (int i = from; i <= to; i++)
			{
				double x = (i - center) / half;
				double d = 1 / (1 + x * x);
				// Adds rather than sets, so with clear false several compounds can sum into one
				// array.
				out[0][i] += height * d;
				if (out.length > 1)
				{
					// The dispersion x / (1 + x²) shares the height of the absorption line.
					out[1][i] += height * x * d;
				}
			}
		}

		return out;
	}
}
