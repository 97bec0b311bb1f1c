/*
 * Snaps in two steps over one target profile. First, CompoundFitter.fitPeaks finds a shift for
 * each chosen cluster, and the shifts are written into the target. Then each compound's
 * concentration is fitted by least squares on its moved line. The target is both read and written:
 * it supplies the values for binding, and the locks and windows when no ordering is given, and it
 * receives the transforms and entries.
 */
package bratenia.ccma.profiler.fitting.tools.linearfit;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.transform.Transform;
import bratenia.utils.progress.CancelMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
            // A null monitor becomes CancelMonitor.NONE, so the fitting code can call isCancelled
            // without a null check.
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

    /**
     * Moves the clusters (all of the compounds' when null; else those of the given clusters that
     * belong to the compounds) and sets each compound's concentration (unless locked) so that its
     * moved clusters best match the target line.
     *
     * @return	the moved clusters' transforms
     */
    public static Map<PeakId, Transform> snap(Set<CompoundId> compounds, Collection<? extends PeakId> clusters, Spectrum spectrum,
            Params params, MetaProfile target)
    {
        Map<CompoundId, CompoundParams> bound = new HashMap<>();
        List<PeakId> chosen = new ArrayList<>();
        for (CompoundId id : compounds)
            {
            // Compounds are bound with the target's values. The bound copies replace
            // params.compounds for fitPeaks.
            CompoundParams c = CompoundFitter.bind(id, params.compounds, spectrum, target);
            if (c != null)
                {
                bound.put(id, c);
                c.forEachCluster(k -> chosen.add(c.getPeakId(k)));
                }
            }
        if (clusters != null)
            {
            // Clusters outside the compounds drop out here. With a null collection, every cluster
            // of the bound compounds stays.
            chosen.retainAll(clusters);
            }
        Params fit = new Params(params.options, params.cancel, bound, params.progress, params.fitSpectrum, params.background,
                params.ordering == null ? target : params.ordering);
        Map<PeakId, Transform> shifts = CompoundFitter.fitPeaks(chosen, spectrum, fit);
        // Writing the shifts first means applyProfile below draws each compound at its new shifts.
        target.setTransforms(shifts);
        double[] t = CompoundFitter.target(spectrum, params);
        bound.forEach((id, c) ->
            {
            c.applyProfile(target);
            Set<PeakId> mine = new HashSet<>(chosen);
            mine.removeIf(p -> !p.getCompoundId().equals(id));
            // mine keeps this compound's chosen clusters, including any that fitPeaks skipped as
            // locked, so their lines still count in the amplitude.
            double[] u = CompoundFitter.unit(c, mine);
            double ut = 0;
            double uu = 0;
            long mask = 0;
            for (int i = 0; i < u.length; i++)
                {
                ut += u[i] * t[i];
                uu += u[i] * u[i];
                }
            for (PeakId p : mine)
                {
                // Only cluster indexes 0 to 63 fit in the long. Clusters 0 and 2 give mask 5
                // (binary 101), which is ORed into the bits already fitted.
                mask |= p.getClusterIndex() < 64 ? 1L << p.getClusterIndex() : 0;
                }
            ProfileEntry e = target.getFit(id);
            // A locked concentration, an empty line or no chosen clusters leaves the entry as it
            // was.
            if (!e.isConcLocked() && uu > 0 && !mine.isEmpty())
                {
                // The amplitude is ut/uu, floored at 0. With u = [1, 2] and t = [2, 4], ut = 10
                // and uu = 5, so the value is 2.
                target.setEntry(id, e.withValue(Math.max(0, ut / uu)).withFitted(e.getFitted() | mask));
                }
            });
        return shifts;
    }
}
