/*
 * Builds the pin edit as replacement entries for the profiled compounds among those given.
 */
package bratenia.ccma.profiler.fitting.tools.edits;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;

import java.util.Map;
import java.util.Set;

public final class Pins
{
    private Pins()
    {
    }

    /** The changed entries of the compounds, pinned or not. */
    public static Map<CompoundId, ProfileEntry> pin(MetaProfile profile, Set<CompoundId> compounds, boolean pin)
    {
        // Unprofiled compounds are skipped, so the map can be smaller than the set.
        return Entries.change(profile, compounds, e -> e.withPin(pin));
    }
}
