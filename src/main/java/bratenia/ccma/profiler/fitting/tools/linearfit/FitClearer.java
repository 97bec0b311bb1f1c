package bratenia.ccma.profiler.fitting.tools.linearfit;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;

import java.util.Set;

public final class FitClearer
{
    private FitClearer()
    {
    }

    /** Clears the fit state of the compounds in the profile. */
    public static void clearFits(MetaProfile profile, Set<CompoundId> compounds)
    {
        // Compounds not in the profile are skipped; 0 clears every fitted-cluster bit that
        // SnapFitter set.
        compounds.stream().filter(profile::contains).forEach(id -> profile.setEntry(id, profile.getEntry(id).withFitted(0)));
    }
}
