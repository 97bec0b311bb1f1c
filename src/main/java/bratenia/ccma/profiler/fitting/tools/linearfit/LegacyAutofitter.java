package bratenia.ccma.profiler.fitting.tools.linearfit;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.linearfit.AutoFitSettings;
import bratenia.ccma.linearfit.ConcLinearFitParams;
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
        /**
         * May be null: ConcentrationFitter then fits on a copy of the spectrum.
         */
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

    /**
     * AutoFitSettings' passes, each: its snapping loops (every compound snapped on the data less all
     * the other compounds of the target), then a concentration fit of the compounds.
     */
    public static void fit(Set<CompoundId> compounds, Spectrum spectrum, Params params, MetaProfile target)
    {
        // Default settings; params.options plays no part in the number of passes or loops.
        AutoFitSettings settings = new AutoFitSettings();
        ConcLinearFitParams fitParams = ConcLinearFitParams.fromProfilerSettings(spectrum);
        // Cancel is checked between passes; within a pass, fitPeaks skips clusters once cancelled.
        for (int pass = 0; pass < settings.getPasses() && !params.cancel.isCancelled(); pass++)
            {
            for (int loop = 0; loop < settings.getSnappingLoops(); loop++)
                {
                for (CompoundId id : compounds)
                    {
                    // Rebuilt from target for each compound, so it holds the shifts of the
                    // compounds snapped before it. The result therefore depends on the set's
                    // order.
                    MetaProfile others = new MetaProfile(target);
                    others.removeCompound(id);
                    // Here params.background is replaced by the other compounds; the concentration
                    // fit below still uses params.background.
                    SnapFitter.snap(Set.of(id), null, spectrum, new SnapFitter.Params(params.options, params.cancel, params.compounds,
                            params.progress, params.fitSpectrum, others, params.ordering), target);
                    }
                }
            ConcentrationFitter.fit(compounds, spectrum, params, target, fitParams);
            }
    }
}
