/*
 * Holds the lookup-and-change step shared by the colour, concentration-lock, pin, star and scaling
 * edits.
 */
package bratenia.ccma.profiler.fitting.tools.edits;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

final class Entries
{
    private Entries()
    {
    }

    /** The changed entries of the profiled ones among the compounds (others are skipped). */
    static Map<CompoundId, ProfileEntry> change(MetaProfile profile, Set<CompoundId> compounds, UnaryOperator<ProfileEntry> change)
    {
        // A TreeMap keeps the result ordered by compound id, whatever order the set has.
        Map<CompoundId, ProfileEntry> changed = new TreeMap<>();
        for (CompoundId id : compounds)
        {
            ProfileEntry entry = profile.getEntry(id);
            // A null entry means the compound isn't profiled, and the change is never called for
            // it.
            if (entry != null)
            {
                changed.put(id, change.apply(entry));
            }
        }
        return changed;
    }
}
