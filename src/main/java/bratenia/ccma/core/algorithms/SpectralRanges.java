package bratenia.ccma.core.algorithms;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.regions.RegionUtils;
import bratenia.ccma.core.values.FrequencyUnit;
import bratenia.utils.range.DoubleRange;

import java.util.Collection;
import java.util.List;

public final class SpectralRanges
{
    private SpectralRanges()
    {
    }

    /** Each peak as {amplitude, centre in points, width in points}. */
    public static List<double[]> fitPeaks(Spectrum spectrum, DoubleRange range, int peakCount, double baseline,
            boolean lorentzian, boolean fitBaseline)
    {
        throw new UnsupportedOperationException("[batch-special]");
    }

    /** The spectrum's deleted regions in ppm, merged. */
    public static Collection<DoubleRange> getSimplifiedDelRanges(Spectrum spectrum)
    {
        return DoubleRange.simplify(RegionUtils.getExclusionRegions(spectrum));
    }

    public static DoubleRange convertRange(DoubleRange range, FrequencyUnit from, FrequencyUnit to, Spectrum spectrum)
    {
        return RegionUtils.convertRange(range, from, to, spectrum);
    }
}
