/*
 * Computes scaled concentrations for the profiled, unlocked compounds without writing them to the
 * profile.
 */
package bratenia.ccma.profiler.fitting.tools.edits;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.values.Concentration;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class ConcentrationScaling
{
    private ConcentrationScaling()
    {
    }

    /** The unlocked concentrations of the profiled compounds times the factor. */
    public static Map<CompoundId, Concentration> scale(MetaProfile profile, Set<CompoundId> compounds, double factor)
    {
        Map<CompoundId, Concentration> scaled = new TreeMap<>();
        // The identity change only gathers the profiled entries. Unprofiled and locked compounds
        // are both missing from the result, so an empty map means there is nothing to scale.
        Entries.change(profile, compounds, e -> e).forEach((id, e) ->
        {
            if (!e.isConcLocked())
            {
                scaled.put(id, e.getConcentration().scale(factor));
            }
        });
        return scaled;
    }
}
