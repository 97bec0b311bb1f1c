package bratenia.ccma.core.regions;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.values.FrequencyUnit;
import bratenia.utils.range.DoubleRange;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Ranges on the spectrum axis.
 */
public final class RegionUtils
{
// ------------------------------ FIELDS ------------------------------
    /** Water, around 4.7 ppm. */
    public static final DoubleRange WATER = new DoubleRange(4.5, 5.0);
    /** Everything below this shift holds the reference (near 0 ppm). */
    public static final double REFERENCE_LIMIT = 0.5;
    /** Everything above this shift is the outer edge of the spectrum. */
    public static final double UPPER_LIMIT = 10.0;

    private RegionUtils()
    {
    }

// -------------------------- STATIC METHODS --------------------------
    /**
     * The range with both ends converted; min and max are put in order.
     */
    public static DoubleRange convertRange(DoubleRange range, FrequencyUnit from, FrequencyUnit to, Spectrum spectrum)
    {
        // A conversion may reverse the axis direction, so the converted min can come out larger
        // than the converted max.
        double a = spectrum.convert(from, to, range.getMin());
        double b = spectrum.convert(from, to, range.getMax());
        return new DoubleRange(Math.min(a, b), Math.max(a, b));
    }

    /**
     * The usual exclusions in ppm, clipped to the spectrum: the reference region and lower edge,
     * water, and the upper edge. The collection is a new mutable list.
     */
    public static Collection<DoubleRange> getExclusionRegions(Spectrum spectrum)
    {
        // Start and end may be given in either order.
        double low = Math.min(spectrum.getStartPpm(), spectrum.getEndPpm());
        double high = Math.max(spectrum.getStartPpm(), spectrum.getEndPpm());
        Collection<DoubleRange> regions = new ArrayList<>();
        if (low < REFERENCE_LIMIT)
            {
            // For a spectrum from -0.2 to 12 ppm this yields [-0.2, 0.5], [4.5, 5.0] and [10, 12].
            regions.add(new DoubleRange(low, Math.min(REFERENCE_LIMIT, high)));
            }
        // Water is added only where it overlaps the spectrum, clipped to it; a spectrum from 4.8
        // to 9 ppm gives [4.8, 5.0].
        if (WATER.getMax() > low && WATER.getMin() < high)
            {
            regions.add(new DoubleRange(Math.max(low, WATER.getMin()), Math.min(high, WATER.getMax())));
            }
        if (high > UPPER_LIMIT)
            {
            // Math.max keeps the range inside a spectrum that lies wholly above the upper limit.
            regions.add(new DoubleRange(Math.max(low, UPPER_LIMIT), high));
            }
        // Empty when the spectrum stays between 0.5 and 10 ppm and misses water, as from 5.5 to 9
        // ppm.
        return regions;
    }
}
