package bratenia.ccma.core.algorithms;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.transform.Transform;

import java.util.HashMap;
import java.util.Map;

public final class SpectrumShift
{
    private SpectrumShift()
    {
    }

    /**
     * The transforms that move every cluster of the profile by shiftPpm. The whole spectrum moves, the reference's
     * line with it, so its compound's clusters move too.
     */
    public static Map<PeakId, Transform> computeShiftTransforms(Spectrum spectrum, MetaProfile profile, Spectrum.Reference reference,
            double shiftPpm)
    {
        // One entry per compound and cluster index.
        Map<PeakId, Transform> shifts = new HashMap<>();
        profile.forEachCompound(id ->
        {
            // Clusters are counted from the library, so a compound the library lacks gets no
            // shifts.
            CompoundParams compound = CompoundLibraries.getInstance().loadCompound(id);
            for (int c = 0; compound != null && c < compound.getClusterCount(); c++)
            {
                // Every cluster receives the same shift.
                shifts.put(new PeakId(id, c), Transform.ofShift(shiftPpm));
            }
        });
        return shifts;
    }
}
