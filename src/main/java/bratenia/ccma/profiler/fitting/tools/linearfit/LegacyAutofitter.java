package bratenia.ccma.profiler.fitting.tools.linearfit;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.utils.progress.CancelMonitor;

import java.util.Map;
import java.util.Set;

/**
 * The legacy autofit: snapping and concentration passes over the compounds, written into the
 * target profile.
 */
public final class LegacyAutofitter
{
    /** SnapFitter's parameters plus a scratch spectrum for the fit. */
    public static class Params extends SnapFitter.Params
    {
        public final Spectrum tempFitSpectrum;

        public Params(Object options, CancelMonitor cancel, Map<CompoundId, CompoundParams> compounds, Object progress,
                double[] fitSpectrum, MetaProfile background, MetaProfile ordering, Spectrum tempFitSpectrum)
        {
            super(options, cancel, compounds, progress, fitSpectrum, background, ordering);
            this.tempFitSpectrum = tempFitSpectrum;
        }
    }

    private LegacyAutofitter()
    {
    }

    public static void fit(Set<CompoundId> compounds, Spectrum spectrum, Params params, MetaProfile target)
    {
        throw new UnsupportedOperationException("[fitting]");
    }
}
