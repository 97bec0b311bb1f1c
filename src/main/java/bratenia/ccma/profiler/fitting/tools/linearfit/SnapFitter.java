package bratenia.ccma.profiler.fitting.tools.linearfit;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.utils.progress.CancelMonitor;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Snaps compounds (or only the given clusters) onto the spectrum and writes the transforms into
 * the target profile.
 */
public final class SnapFitter
{
    /** What a fit needs besides the spectrum; nullable parts are optional. */
    public static class Params
    {
        public final Object options;
        public final CancelMonitor cancel;
        public final Map<CompoundId, CompoundParams> compounds;
        public final Object progress;
        public final double[] fitSpectrum;
        public final MetaProfile background;
        public final MetaProfile ordering;

        public Params(Object options, CancelMonitor cancel, Map<CompoundId, CompoundParams> compounds, Object progress,
                double[] fitSpectrum, MetaProfile background, MetaProfile ordering)
        {
            this.options = options;
            this.cancel = cancel == null ? CancelMonitor.NONE : cancel;
            this.compounds = compounds;
            this.progress = progress;
            this.fitSpectrum = fitSpectrum;
            this.background = background;
            this.ordering = ordering;
        }
    }

    private SnapFitter()
    {
    }

    public static void snap(Set<CompoundId> compounds, Collection<? extends PeakId> clusters, Spectrum spectrum,
            Params params, MetaProfile target)
    {
        throw new UnsupportedOperationException("[fitting]");
    }
}
