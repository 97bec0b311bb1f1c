package bratenia.ccma.analysis.linewidth;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.spectrum.Spectrum;

/**
 * Fits the CSI line width of one cluster whose width expressions use it.
 */
public class CsiLineWidthFitter
{
    public CsiLineWidthFitter()
    {
    }

    /** The fitted widths in Hz. */
    public double[] fitLineWidths(CompoundParams compound, int clusterIndex, Spectrum spectrum, Object unused1,
            Object unused2)
    {
        throw new UnsupportedOperationException("[batch-special]");
    }
}
