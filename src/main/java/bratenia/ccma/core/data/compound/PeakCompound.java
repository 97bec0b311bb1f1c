package bratenia.ccma.core.data.compound;

import bratenia.utils.range.DoubleRange;

/**
 * A compound with positioned peaks: what the simulator renders. Positions in ppm, widths in Hz,
 * protons as each peak's share of its cluster's protons.
 */
public interface PeakCompound extends Compound
{
	int getClusterCount();

	/**
	 * Indices follow forEachPeak; the position is in ppm and the width is in Hz.
	 */
	double getPeakPosition(int clusterIndex, int peakIndex);

	double getPeakWidth(int clusterIndex, int peakIndex);

	/**
	 * The simulator multiplies this by its area per proton, so a peak's area follows its protons.
	 */
	double getPeakProtons(int clusterIndex, int peakIndex);

	/** The ppm span of the cluster's peaks; padded: widened by two line widths on each side. */
	DoubleRange getRange(int clusterIndex, boolean padded);
}
