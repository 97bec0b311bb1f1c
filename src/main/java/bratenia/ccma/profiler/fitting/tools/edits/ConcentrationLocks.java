/*
 * Builds the concentration-lock edit as a map of replacement entries, for the caller to apply.
 */
package bratenia.ccma.profiler.fitting.tools.edits;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;

import java.util.Map;
import java.util.Set;

public final class ConcentrationLocks
{
    private ConcentrationLocks()
    {
    }

    /** The changed entries of the compounds, concentration locked or not. */
    public static Map<CompoundId, ProfileEntry> lockConcentrations(MetaProfile profile, Set<CompoundId> compounds, boolean lock)
    {
        // Compounds that are not in the profile get no entry in the map.
        return Entries.change(profile, compounds, e -> e.withConcLock(lock));
    }
}
