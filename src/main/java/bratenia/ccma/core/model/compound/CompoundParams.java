package bratenia.ccma.core.model.compound;

import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.core.calc.model.simulation.SpectrumSimulator;
import bratenia.ccma.core.data.compound.PeakCompound;
import bratenia.ccma.core.data.compound.cluster.ClusterPeak;
import bratenia.ccma.core.data.params.ProcessingParameters;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.core.values.Concentration;
import bratenia.ccma.core.values.FrequencyUnit;
import bratenia.utils.expressions.Expression;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

/**
 * A library compound bound to a spectrum and a profile: its definition (clusters of peaks, shared
 * and immutable) plus the state a fit changes (concentration, cluster shifts, fitted clusters).
 * Peak widths (Hz) = the width formula with pphz = ppsw = the spectrum's line width in Hz (the CSI
 * width when CSI is on, else the reference width), plus the processing's line broadening.
 */
public class CompoundParams implements PeakCompound, CompoundDefinition
{
	/** One cluster of the definition: peaks (ppm, relative height, width formula), protons, pKa. */
	public static final class Multiplet
	{
		public final String label;
		public final double protons;
		public final double[] ppm;
		public final double[] height;
		public final Expression[] width;
		/** NaN when the cluster does not titrate; else its pKa and limiting shifts (acid, base form) */
		public final double pka;
		public final double acidPpm;
		public final double basePpm;

		public Multiplet(String label, double protons, double[] ppm, double[] height, String[] width, double pka, double acidPpm, double basePpm)
		{
			// Every cluster needs at least one peak, and its three peak arrays must line up index
			// by index. getClusterCenter falls back on peak 0.
			Preconditions.checkArgument(ppm.length > 0 && ppm.length == height.length && ppm.length == width.length, "bad multiplet");
			this.label = label;
			this.protons = protons;
			// Copied so that the caller's arrays cannot change a definition that copies of the
			// compound share.
			this.ppm = ppm.clone();
			this.height = height.clone();
			this.width = new Expression[width.length];
			for (int i = 0; i < width.length; i++)
			{
				// Width formulas are parsed once here, not on every width evaluation.
				this.width[i] = Expression.parse(width[i]);
			}
			this.pka = pka;
			this.acidPpm = acidPpm;
			this.basePpm = basePpm;
		}

		public boolean isTitrating()
		{
			return !Double.isNaN(pka);
		}
	}

	private final CompoundKey id;
	private final double molarMass;
	private final List<Multiplet> clusters;
	private Spectrum spectrum;
	private Concentration concentration = Concentration.ZERO;
	private final double[] shifts;
	/**
	 * Bit c set means cluster c was fitted. A long holds 64 clusters.
	 */
	private long fitted;
	/**
	 * -1 means no cluster is isolated, so all clusters are active.
	 */
	private int isolated = -1;
	/** Batch transform overrides by cluster (null: none); see applyProfile */
	private Transform[] overrides;

	public CompoundParams(String name, String fileName, double molarMass, List<Multiplet> clusters)
	{
		this.id = new CompoundKey(name, fileName);
		this.molarMass = molarMass;
		// The copy is immutable because the copy constructor shares this list.
		this.clusters = List.copyOf(clusters);
		// One shift per cluster, zero until applyProfile sets them.
		this.shifts = new double[clusters.size()];
	}

	/** A copy with its own state (the definition is shared). */
	public CompoundParams(CompoundParams other)
	{
		this.id = other.id;
		this.molarMass = other.molarMass;
		// Shared because the cluster list is immutable; only the state below belongs to each copy.
		this.clusters = other.clusters;
		this.spectrum = other.spectrum;
		this.concentration = other.concentration;
		// Cloned so that moving this copy's clusters leaves the original's untouched.
		this.shifts = other.shifts.clone();
		this.fitted = other.fitted;
		this.isolated = other.isolated;
		// setOverride writes into a fresh clone, so an override set on one copy never reaches the
		// other.
		this.overrides = other.overrides;
	}

	// ------------------------------ definition ------------------------------

	@Override
	public String getName()
	{
		return id.getName();
	}

	@Override
	public String getFileName()
	{
		return id.getFileName();
	}

	public CompoundId getCompoundId()
	{
		return id;
	}

	@Override
	public CompoundId getId()
	{
		return id;
	}

	@Override
	public double getMolarMass()
	{
		return molarMass;
	}

	@Override
	public double getProtonCount()
	{
		return clusters.stream().mapToDouble(m -> m.protons).sum();
	}

	@Override
	public int getClusterCount()
	{
		return clusters.size();
	}

	public Multiplet getMultiplet(int clusterIndex)
	{
		return clusters.get(clusterIndex);
	}

	public List<Multiplet> getMultiplets()
	{
		return clusters;
	}

	public int getPeakCount(int clusterIndex)
	{
		return clusters.get(clusterIndex).ppm.length;
	}

	@Override
	public Expression getWidthExpression(int clusterIndex, int peakIndex)
	{
		return clusters.get(clusterIndex).width[peakIndex];
	}

	public PeakId getPeakId(int clusterIndex)
	{
		return new PeakId(id, clusterIndex);
	}

	// ------------------------------ state ------------------------------

	public Spectrum getSpectrum()
	{
		return spectrum;
	}

	public void setSpectrum(Spectrum spectrum)
	{
		this.spectrum = spectrum;
	}

	/** Takes the concentration, the cluster shifts and the fit state from the profile. */
	public void applyProfile(MetaProfile profile)
	{
		// getFit yields ProfileEntry.EMPTY for a compound that is not profiled, so entry is never
		// null here.
		ProfileEntry entry = profile.getFit(id);
		concentration = entry.getConcentration();
		fitted = entry.getFitted();
		for (int c = 0; c < shifts.length; c++)
		{
			Transform t = profile.getTransform(getPeakId(c));
			// The override counts only where the profile has no transform for the cluster. A
			// profile transform always wins.
			shifts[c] = (t == Transform.NONE && overrides != null && overrides[c] != null? overrides[c]: t).getShift();
		}
	}

	/** The cluster starts at the override's shift wherever a profile gives it no transform. */
	public void setOverride(int clusterIndex, Transform override)
	{
		// Copy-on-write, since copies of this compound share the array.
		overrides = overrides == null? new Transform[shifts.length]: overrides.clone();
		overrides[clusterIndex] = override;
	}

	public ProfileEntry toProfileEntry()
	{
		return ProfileEntry.of(concentration).withFitted(fitted);
	}

	@Override
	public Concentration getConcentration()
	{
		return concentration;
	}

	@Override
	public void setConcentration(Concentration concentration)
	{
		this.concentration = concentration == null? Concentration.ZERO: concentration;
	}

	public boolean isClusterFitted(int clusterIndex)
	{
		// Only the first 64 clusters fit in the mask. Higher indices always read as not fitted.
		return clusterIndex < 64 && (fitted & (1L << clusterIndex)) != 0;
	}

	/** Keeps only this cluster active (indices stay as they are). */
	public void isolateCluster(int clusterIndex)
	{
		isolated = clusterIndex;
	}

	public boolean isActive(int clusterIndex)
	{
		return isolated < 0 || isolated == clusterIndex;
	}

	// ------------------------------ peaks ------------------------------

	/** Calls back the index of every active cluster. */
	public void forEachCluster(IntConsumer action)
	{
		for (int c = 0; c < clusters.size(); c++)
		{
			if (isActive(c))
			{
				action.accept(c);
			}
		}
	}

	@Override
	public void forEachPeak(int clusterIndex, IntConsumer peakIndex)
	{
		for (int p = 0; p < getPeakCount(clusterIndex); p++)
		{
			peakIndex.accept(p);
		}
	}

	@Override
	public double getPeakPosition(int clusterIndex, int peakIndex)
	{
		return clusters.get(clusterIndex).ppm[peakIndex] + shifts[clusterIndex];
	}

	@Override
	public double getPeakProtons(int clusterIndex, int peakIndex)
	{
		Multiplet m = clusters.get(clusterIndex);
		double sum = 0;
		for (double h : m.height)
		{
			sum += h;
		}

		// Splits the protons by relative height. For example, 2 protons over heights 1 and 3 give
		// 0.5 and 1.5. A zero total height gives 0.
		return sum > 0? m.protons * m.height[peakIndex] / sum: 0.0;
	}

	@Override
	public double getPeakWidth(int clusterIndex, int peakIndex)
	{
		// Without a spectrum, the default processing and 1 point per Hz are used.
		ProcessingParameters p = spectrum == null? ProcessingParameters.DEFAULT: spectrum.getProcessing();
		double pointsPerHz = spectrum == null? 1.0: spectrum.getPointsPerHz();
		// The processing width is divided by points per Hz. For example, 2.4 at 1.2 points/Hz
		// gives 2.
		double lineWidth = (p.isCsiEnabled()? p.getCsiLineWidth(): p.getReferenceLineWidth()) / pointsPerHz;
		// Both formula variables get the same value.
		double w = getWidthExpression(clusterIndex, peakIndex).evaluate(Map.of("pphz", lineWidth, "ppsw", lineWidth));

		// Never below 0.001, even when the formula plus broadening is zero or negative.
		return Math.max(1e-3, w + p.getLineBroadening());
	}

	/** The height-weighted centre of the cluster in ppm (with its shift). */
	public double getClusterCenter(int clusterIndex)
	{
		Multiplet m = clusters.get(clusterIndex);
		double sum = 0;
		double weighted = 0;
		for (int p = 0; p < m.ppm.length; p++)
		{
			sum += m.height[p];
			weighted += m.height[p] * getPeakPosition(clusterIndex, p);
		}

		// A zero total height falls back to the first peak.
		return sum > 0? weighted / sum: getPeakPosition(clusterIndex, 0);
	}

	@Override
	public Double getShift()
	{
		double sum = 0;
		for (int c = 0; c < clusters.size(); c++)
		{
			sum += getClusterCenter(c);
		}

		// A plain mean of the cluster centres, not weighted by protons. It is 0 when there are no
		// clusters.
		return clusters.isEmpty()? 0.0: sum / clusters.size();
	}

	@Override
	public DoubleRange getRange(int clusterIndex, boolean padded)
	{
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		// Without a spectrum, a frequency of 600 is assumed.
		double frequency = spectrum == null? 600.0: spectrum.getFrequency();
		for (int p = 0; p < getPeakCount(clusterIndex); p++)
		{
			// Two widths converted from Hz to ppm. For example, 2 × 3 Hz / 600 = 0.01 ppm.
			double pad = padded? 2 * getPeakWidth(clusterIndex, p) / frequency: 0.0;
			min = Math.min(min, getPeakPosition(clusterIndex, p) - pad);
			max = Math.max(max, getPeakPosition(clusterIndex, p) + pad);
		}

		return new DoubleRange(min, max);
	}

	/** The simulated area (sum of points) of the given clusters of this compound inside the ppm range. */
	public Area computeArea(Set<PeakId> peaks, DoubleRange range, Spectrum on)
	{
		Set<ClusterPeak> chosen = new HashSet<>();
		for (PeakId peak : peaks)
		{
			// Ids of other compounds in the set are skipped.
			if (peak.getCompoundId().equals(id))
			{
				forEachPeak(peak.getClusterIndex(), p -> chosen.add(new ClusterPeak(peak.getClusterIndex(), p)));
			}
		}
		double[] line = new double[on.getPointCount()];
		new SpectrumSimulator(this, on, chosen, true).render(false, new double[][] {line});
		// The range ends are clamped to ±1e6 ppm so that an unbounded range still converts to
		// finite points.
		double a = on.convert(FrequencyUnit.PPM, FrequencyUnit.PTS, Math.max(range.getMin(), -1e6));
		double b = on.convert(FrequencyUnit.PPM, FrequencyUnit.PTS, Math.min(range.getMax(), 1e6));
		double sum = 0;
		// The converted ends may come in either order. The loop runs from the lower to the higher
		// end, inclusive, and is clamped to the array.
		for (int i = (int) Math.max(0, Math.ceil(Math.min(a, b))); i <= Math.min(line.length - 1, Math.max(a, b)); i++)
		{
			sum += line[i];
		}

		// in intensity x Hz; the spectrum's area scale turns it into intensity x points
		return new Area(sum / on.getPointsPerHz());
	}

	/** An area in intensity units (a sum over points). */
	public record Area(double value)
	{
		public double getValue()
		{
			return value;
		}
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality and hash use only the id, so copies with different fit state are equal.
		return o instanceof CompoundParams && ((CompoundParams) o).id.equals(id);
	}

	@Override
	public int hashCode()
	{
		return id.hashCode();
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
