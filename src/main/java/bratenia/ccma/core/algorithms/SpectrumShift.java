package bratenia.ccma.core.algorithms;

import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.transform.Transform;

import java.util.Map;

public final class SpectrumShift
{
    private SpectrumShift()
    {
    }

    /** The transforms that move every cluster of the profile by shiftPpm. */
    public static Map<PeakId, Transform> computeShiftTransforms(Spectrum spectrum, MetaProfile profile, Spectrum.Reference reference,
            double shiftPpm)
    {
        throw new UnsupportedOperationException("[batch-special]");
    }
}
