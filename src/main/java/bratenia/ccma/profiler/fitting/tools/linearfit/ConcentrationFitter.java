package bratenia.ccma.profiler.fitting.tools.linearfit;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.linearfit.ConcLinearFitParams;

import java.util.Set;

/**
 * Fits the compounds' concentrations (ConcLinearFitter) and writes them into the target profile.
 */
public final class ConcentrationFitter
{
    private ConcentrationFitter()
    {
    }

    public static void fit(Set<CompoundId> compounds, Spectrum spectrum, LegacyAutofitter.Params params,
            MetaProfile target, ConcLinearFitParams fitParams)
    {
        throw new UnsupportedOperationException("[fitting]");
    }
}
