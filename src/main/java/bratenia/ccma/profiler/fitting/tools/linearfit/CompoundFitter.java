package bratenia.ccma.profiler.fitting.tools.linearfit;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.transform.Transform;

import java.util.Collection;
import java.util.Map;

/**
 * Cluster fitting shared by the snap and autofit runs.
 */
public final class CompoundFitter
{
    private CompoundFitter()
    {
    }

    public static void prepare(Spectrum spectrum, SnapFitter.Params params)
    {
        throw new UnsupportedOperationException("[fitting]");
    }

    /** The spectrum to fit the given clusters on: the data minus the profile's other clusters. */
    public static double[] buildFitSpectrum(Spectrum spectrum, MetaProfile profile, Collection<? extends PeakId> clusters,
            Map<CompoundId, CompoundParams> compounds)
    {
        throw new UnsupportedOperationException("[fitting]");
    }

    /** The fitted transform of each cluster. */
    public static Map<PeakId, Transform> fitPeaks(Collection<PeakId> clusters, Spectrum spectrum, SnapFitter.Params params)
    {
        throw new UnsupportedOperationException("[fitting]");
    }
}
