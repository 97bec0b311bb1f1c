/*
 * Fits Lorentzian lines to one ppm window: each guess is packed into a parameter array,
 * SpectralRanges.fit runs over the window's points, and the results are read back out in the same
 * order.
 */
package bratenia.ccma.analysis.linewidth;

import bratenia.ccma.core.algorithms.SpectralRanges;
import bratenia.ccma.core.computation.fitting.peaks.PeakShape;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.utils.range.DoubleRange;

import java.util.ArrayList;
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
        // Three slots per guess (amplitude, center, width) plus one last slot left at 0; two
        // guesses take 7 slots, with the second guess at indices 3 to 5.
        double[] start = new double[3 * guesses.size() + 1];
        for (int k = 0; k < guesses.size(); k++)
        {
            start[3 * k] = guesses.get(k).amplitude;
            start[3 * k + 1] = guesses.get(k).center;
            start[3 * k + 2] = guesses.get(k).width;
        }
        double[] p = SpectralRanges.fit(data, SpectralRanges.pointBounds(range, spectrum), start, true, false);
        List<PeakShape> fitted = new ArrayList<>();
        for (int k = 0; k < guesses.size(); k++)
        {
            fitted.add(PeakShape.of(p[3 * k], p[3 * k + 1], p[3 * k + 2]));
        }
        return fitted;
    }
}
