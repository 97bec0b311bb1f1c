package bratenia.ccma.profiler.fitting;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.spectrum.Spectrum;

import java.util.Set;

/**
 * Sums the simulated lines of a set of compounds (the fit background) on a spectrum's axis.
 */
public class PenalizedSpectrumBuilder
{
    public PenalizedSpectrumBuilder(Spectrum spectrum, boolean penalized)
    {
        throw new UnsupportedOperationException("[fitting]");
    }

    public void add(Iterable<? extends CompoundParams> compounds)
    {
        throw new UnsupportedOperationException("[fitting]");
    }

    public void remove(Set<CompoundId> compounds)
    {
        throw new UnsupportedOperationException("[fitting]");
    }

    public double[] build()
    {
        throw new UnsupportedOperationException("[fitting]");
    }
}
