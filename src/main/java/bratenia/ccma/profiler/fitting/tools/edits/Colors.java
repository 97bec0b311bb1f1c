package bratenia.ccma.profiler.fitting.tools.edits;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;

import java.util.Map;
import java.util.Set;

import javafx.scene.paint.Color;

public final class Colors
{
    private Colors()
    {
    }

    /** The changed entries of the compounds with the colour (null clears it). */
    public static Map<CompoundId, ProfileEntry> color(MetaProfile profile, Set<CompoundId> compounds, Color color)
    {
        // Compounds not in the profile are left out. Nothing here calls setEntry, so the caller
        // applies the returned entries.
        return Entries.change(profile, compounds, e -> e.withColor(color));
    }
}
