package bratenia.ccma.core.data.spectrum.analysis;

import bratenia.ccma.core.calc.model.simulation.SpectrumSimulator;
import bratenia.ccma.core.data.compound.Compound;
import bratenia.ccma.core.data.compound.PeakCompound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.values.Concentration;

/**
 * The largest concentration a spectrum allows for a compound: the compound rendered at 1 mM
 * must stay under the spectrum at each of its peak tops (local maxima above 1 % of its largest).
 */
public final class PotentialConcentration
{
    private static final double MIN_PEAK = 0.01;

    private PotentialConcentration()
    {
    }

    /**
     * The potential concentration in mM (at least 0), or Concentration.UNDEFINED when the compound
     * has no peaks on the spectrum.
     */
    public static Concentration estimate(Spectrum spectrum, Compound compound)
    {
        // Only peak compounds can be rendered, so any other compound gets UNDEFINED.
        if (!(compound instanceof PeakCompound))
            {
            return Concentration.UNDEFINED;
            }
        double[] unit = new double[spectrum.getPointCount()];
        // not scaled: every active cluster at 1 mM
        new SpectrumSimulator(compound, spectrum, null, false).render(false, new double[][]{unit});
        double max = 0;
        for (double v : unit)
            {
            max = Math.max(max, v);
            }
        double[] data = spectrum.getRealData();
        double best = Double.POSITIVE_INFINITY;
        // The end points are never tested as peaks, since each lacks a neighbour on one side.
        for (int i = 1; i < unit.length - 1; i++)
            {
            // Tops at or below 1 % of the largest value are ignored: with a max of 2.0, a point
            // must exceed 0.02. An all-zero rendering has no peaks.
            if (unit[i] > MIN_PEAK * max && unit[i] >= unit[i - 1] && unit[i] >= unit[i + 1])
                {
                // Spectrum over unit height, so 3.0 over 1.5 gives 2 mM; the smallest ratio over
                // all tops wins.
                best = Math.min(best, data[i] / unit[i]);
                }
            }
        // A negative spectrum value gives a negative ratio, so the result is clamped to 0.
        return Double.isInfinite(best) ? Concentration.UNDEFINED : Concentration.of(Math.max(0.0, best));
    }
}
