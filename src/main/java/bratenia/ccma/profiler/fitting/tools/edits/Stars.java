/*
 * Builds the star edit as replacement entries for the profiled compounds, for the caller to apply.
 */
package bratenia.ccma.profiler.fitting.tools.edits;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;

import java.util.Map;
import java.util.Set;

public final class Stars
{
    private Stars()
    {
    }

    /** The changed entries of the compounds, starred or not. */
    public static Map<CompoundId, ProfileEntry> star(MetaProfile profile, Set<CompoundId> compounds, boolean star)
    {
        // Every profiled compound gets the same flag; unprofiled ones are skipped.
        return Entries.change(profile, compounds, e -> e.withStar(star));
    }
}
