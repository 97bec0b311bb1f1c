package bratenia.ccma.analysis.linewidth;

import bratenia.ccma.core.computation.fitting.peaks.PeakShape;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.utils.range.DoubleRange;

import java.util.List;

public final class LorentzianFitter
{
    private LorentzianFitter()
    {
    }

    /** Fits Lorentzian lines to data inside a ppm range, starting from the guesses. */
    public static List<PeakShape> fit(Spectrum spectrum, double[] data, DoubleRange range, List<PeakShape> guesses,
            Object unused1, Object unused2)
    {
        throw new UnsupportedOperationException("[batch-special]");
    }
}
