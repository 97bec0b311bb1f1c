package bratenia.ccma.profiler.fitting.tools.edits;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.values.Concentration;

import java.util.Map;
import java.util.Set;

public final class ConcentrationScaling
{
    private ConcentrationScaling()
    {
    }

    /** The compounds' concentrations times the factor. */
    public static Map<CompoundId, Concentration> scale(MetaProfile profile, Set<CompoundId> compounds, double factor)
    {
        throw new UnsupportedOperationException("[edits]");
    }
}
