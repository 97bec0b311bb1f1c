package bratenia.ccma.profiler.fitting.tools.linearfit;

import bratenia.ccma.core.calc.model.simulation.SpectrumSimulator;
import bratenia.ccma.core.data.compound.cluster.ClusterPeak;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.transform.Transform;
import bratenia.utils.range.DoubleRange;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Cluster fitting shared by the snap and autofit runs. The target line of a fit is the spectrum's
 * data less Params.fitSpectrum and less the lines of Params.background's compounds.
 */
public final class CompoundFitter
{
    /** How far (ppm) a cluster may move from where it is, or from its library place when windows are enforced. */
    public static final double WINDOW = 0.05;

    private CompoundFitter()
    {
    }

    /** Takes the background (Params.fitSpectrum and Params.background) out of the spectrum's data. */
    public static void prepare(Spectrum spectrum, SnapFitter.Params params)
    {
        // Replaces the data in place: calling it twice takes the background out twice.
        spectrum.setData(target(spectrum, params));
    }

    /** The lines of the profile's clusters other than the given ones: the background to fit them on (Params.fitSpectrum). */
    public static double[] buildFitSpectrum(Spectrum spectrum, MetaProfile profile, Collection<? extends PeakId> clusters,
            Map<CompoundId, CompoundParams> compounds)
    {
        // Only the given clusters are skipped, so the other clusters of their own compounds stay
        // in the background.
        return render(spectrum, profile, compounds, clusters::contains);
    }

    /**
     * The fitted transform of each cluster: the shift (inside its range) where the cluster's line
     * best matches the target line. Clusters locked in Params.ordering are left out.
     */
    public static Map<PeakId, Transform> fitPeaks(Collection<PeakId> clusters, Spectrum spectrum, SnapFitter.Params params)
    {
        // One target for all clusters: clusters fitted in the same call are not subtracted from
        // each other.
        double[] t = target(spectrum, params);
        double ppp = spectrum.getPointsPerPpm();
        MetaProfile limits = params.ordering;
        // Windows are enforced only when there is an ordering profile with the flag set.
        boolean enforce = limits != null && limits.getFlag(MetaProfile.ENFORCE_WINDOWS);
        Map<PeakId, Transform> result = new TreeMap<>();
        for (PeakId peak : clusters)
            {
            CompoundParams c = bind(peak.getCompoundId(), params.compounds, spectrum, null);
            int k = peak.getClusterIndex();
            // Cancelled, unknown and locked clusters are left out of the result, so the target
            // keeps their transforms.
            if (params.cancel.isCancelled() || c == null || limits != null && limits.getTransform(peak).isLocked())
                {
                continue;
                }
            // The cluster's current shift: its first peak's position less ppm[0] of its multiplet,
            // e.g. 3.212 - 3.200 = 0.012 ppm.
            double s0 = c.getPeakPosition(k, 0) - c.getMultiplet(k).ppm[0];
            DoubleRange w = limits == null ? null : limits.getWindow(peak);
            // Not enforced: WINDOW around the current shift, e.g. 0.012 gives -0.038 to 0.062.
            // Enforced: the stored window, or else WINDOW around zero.
            DoubleRange range = !enforce ? new DoubleRange(s0 - WINDOW, s0 + WINDOW) : w != null ? w : new DoubleRange(-WINDOW, WINDOW);
            double[] u = unit(c, Set.of(peak));
            double max = 0;
            for (double v : u)
                {
                max = Math.max(max, v);
                }
            // Offsets in points from s0. With 1000 points per ppm and s0 ± 0.05, lo = -50 and hi =
            // 50, giving 101 scores. hi is at least lo, so there is always one score.
            int lo = (int) Math.ceil((range.getMin() - s0) * ppp);
            int hi = Math.max(lo, (int) Math.floor((range.getMax() - s0) * ppp));
            double[] score = new double[hi - lo + 1];
            for (int i = 0; i < u.length; i++)
                {
                // Points below 1e-4 of the line's top add next to nothing to the score and are
                // skipped.
                if (u[i] > 1e-4 * max)
                    {
                    for (int d = lo; d <= hi; d++)
                        {
                        // The line moved by d points, dotted with the target; points past either
                        // end add nothing.
                        score[d - lo] += i + d >= 0 && i + d < t.length ? u[i] * t[i + d] : 0;
                        }
                    }
                }
            int best = 0;
            for (int j = 1; j < score.length; j++)
                {
                // Ties keep the lowest offset.
                best = score[j] > score[best] ? j : best;
                }
            // between the neighbouring points, the shift whose rendered line best matches
            double a = Math.max(range.getMin(), s0 + (lo + best - 1) / ppp);
            double b = Math.min(range.getMax(), s0 + (lo + best + 1) / ppp);
            // Golden-section search over 40 steps. The bracket shrinks to about 0.618^40, or 4e-9,
            // of its width, e.g. from 0.002 ppm to under 1e-11 ppm. It assumes a single maximum
            // inside the bracket.
            for (int i = 0; i < 40; i++)
                {
                double m1 = b - 0.618 * (b - a);
                double m2 = a + 0.618 * (b - a);
                if (match(c, peak, m1, t) > match(c, peak, m2, t))
                    {
                    b = m2;
                    }
                else
                    {
                    a = m1;
                    }
                }
            // With no positive score anywhere, the cluster stays at its current shift.
            result.put(peak, Transform.ofShift(score[best] > 0 ? (a + b) / 2 : s0));
            }
        return result;
    }

    /** How much of the target the cluster's line explains at the shift. */
    private static double match(CompoundParams c, PeakId peak, double shift, double[] t)
    {
        // A fresh profile holding only this cluster's shift.
        MetaProfile at = new MetaProfile();
        at.setTransform(peak, Transform.ofShift(shift));
        c.applyProfile(at);
        double[] u = unit(c, Set.of(peak));
        double ut = 0;
        double uu = 0;
        for (int i = 0; i < u.length; i++)
            {
            ut += u[i] * t[i];
            uu += u[i] * u[i];
            }
        // ut²/uu is how much of the target the line explains at its best scale, ut/uu. Only a
        // positive overlap counts, and ut > 0 implies uu > 0, so there is no division by zero.
        return ut > 0 ? ut * ut / uu : 0;
    }

    /** The data less the fit's background. */
    static double[] target(Spectrum spectrum, SnapFitter.Params params)
    {
        // Cloned, so the spectrum's own data is left alone; fitSpectrum must have at least as many
        // points.
        double[] t = spectrum.getData().clone();
        // Every cluster of the background profile's compounds counts; none are skipped.
        double[] bg = params.background == null ? null : render(spectrum, params.background, params.compounds, p -> false);
        for (int i = 0; i < t.length; i++)
            {
            t[i] -= (params.fitSpectrum == null ? 0 : params.fitSpectrum[i]) + (bg == null ? 0 : bg[i]);
            }
        return t;
    }

    /** A copy of the compound (from the map, else from the library) on the spectrum, with the profile's values when given; null if unknown. */
    static CompoundParams bind(CompoundId id, Map<CompoundId, CompoundParams> compounds, Spectrum spectrum, MetaProfile profile)
    {
        CompoundParams c = compounds == null ? null : compounds.get(id);
        // A compound from the map goes through new CompoundParams; one from the library is used as
        // loaded. If neither has it, the result is null.
        c = c == null ? CompoundLibraries.getInstance().loadCompound(id) : new CompoundParams(c);
        if (c != null)
            {
            c.setSpectrum(spectrum);
            // Without a profile the compound keeps its own values.
            if (profile != null)
                {
                c.applyProfile(profile);
                }
            }
        return c;
    }

    /** The sum of the profile's compound lines, leaving out the skipped clusters. */
    static double[] render(Spectrum spectrum, MetaProfile profile, Map<CompoundId, CompoundParams> compounds, Predicate<PeakId> skip)
    {
        double[] out = new double[spectrum.getPointCount()];
        for (CompoundId id : profile.getCompounds())
            {
            // Each compound is drawn at the profile's values; compounds in neither the map nor the
            // library are skipped.
            CompoundParams c = bind(id, compounds, spectrum, profile);
            if (c != null)
                {
                Set<PeakId> peaks = new HashSet<>();
                c.forEachCluster(k -> peaks.add(c.getPeakId(k)));
                peaks.removeIf(skip);
                draw(c, peaks, true, out);
                }
            }
        return out;
    }

    /** The line of the compound's given clusters at 1 mM. */
    static double[] unit(CompoundParams c, Set<? extends PeakId> peaks)
    {
        return draw(c, peaks, false, new double[c.getSpectrum().getPointCount()]);
    }

    static double[] draw(CompoundParams c, Set<? extends PeakId> peaks, boolean scaled, double[] out)
    {
        // Every peak of each given cluster, keyed by cluster index and peak number.
        Set<ClusterPeak> chosen = new HashSet<>();
        for (PeakId p : peaks)
            {
            c.forEachPeak(p.getClusterIndex(), n -> chosen.add(new ClusterPeak(p.getClusterIndex(), n)));
            }
        new SpectrumSimulator(c, c.getSpectrum(), chosen, scaled).render(false, new double[][]{out});
        return out;
    }
}
