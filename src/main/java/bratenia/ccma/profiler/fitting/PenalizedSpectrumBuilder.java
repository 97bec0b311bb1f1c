package bratenia.ccma.profiler.fitting;

import bratenia.ccma.application.preferences.AppPreferences;
import bratenia.ccma.core.calc.model.simulation.SpectrumSimulator;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.spectrum.Spectrum;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Sums the simulated lines of a set of compounds (the fit background) on a spectrum's axis, each
 * line as it was when added. Penalized, the part of the sum above the spectrum counts the
 * concentration fit's penalty factor times, so compounds that rise above the spectrum cost more.
 */
public class PenalizedSpectrumBuilder
{
    private final Spectrum spectrum;
    private final boolean penalized;
    private final Map<CompoundId, double[]> lines = new HashMap<>();

    public PenalizedSpectrumBuilder(Spectrum spectrum, boolean penalized)
    {
        this.spectrum = spectrum;
        this.penalized = penalized;
    }

    public void add(Iterable<? extends CompoundParams> compounds)
    {
        for (CompoundParams c : compounds)
            {
            // Each line is rendered once, when added, and is keyed by compound id, so adding a
            // compound again replaces its line. Later parameter changes show only after the
            // compound is added again.
            lines.put(c.getCompoundId(), new SpectrumSimulator(c, spectrum, null, true).render(false, new double[1][spectrum.getPointCount()])[0]);
            }
    }

    public void remove(Set<CompoundId> compounds)
    {
        // Ids that were never added are ignored.
        lines.keySet().removeAll(compounds);
    }

    public double[] build()
    {
        double[] sum = new double[spectrum.getPointCount()];
        // Plain sum of every held line, point by point. An empty builder gives all zeros.
        lines.values().forEach(line -> Arrays.setAll(sum, i -> sum[i] + line[i]));
        double[] data = spectrum.getData();
        double penalty = penalized ? AppPreferences.getDouble("profiler.conclinearfit.penalty") : 1;
        for (int i = 0; i < sum.length; i++)
            {
            // Where the sum exceeds the data, the excess counts penalty times. For example, with
            // penalty 3, sum 5 and data 2 the point becomes 2 + 3 × 3 = 11. Unpenalized, the
            // factor is 1 and the sum is unchanged.
            sum[i] += sum[i] > data[i] ? (penalty - 1) * (sum[i] - data[i]) : 0;
            }
        return sum;
    }
}
