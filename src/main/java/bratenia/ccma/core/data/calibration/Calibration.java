package bratenia.ccma.core.data.calibration;

import bratenia.ccma.core.data.compound.Compound;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.transform.Transform;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

/**
 * The profiled compounds of a saved profile, with their fitted positions.
 */
public class Calibration
{
    private final MetaProfile profile;

    public Calibration(MetaProfile profile)
    {
        this.profile = new MetaProfile(profile);
    }

    /** The library compounds at the profile's positions; a compound the library lacks comes without clusters. */
    public Set<Compound> getCompounds()
    {
        Set<Compound> compounds = new HashSet<>();
        for (CompoundId id : profile.getCompounds())
        {
            CompoundParams compound = CompoundLibraries.getInstance().loadCompound(id);
            // A compound the library lacks is built from its id with no clusters, so it is still
            // listed.
            compound = compound != null ? compound : new CompoundParams(id.getName(), id.getFileName(), 0, List.of());
            // The profile sets each compound's values, including its positions.
            compound.applyProfile(profile);
            compounds.add(compound);
        }
        return compounds;
    }

    /** The cluster transforms of the profiled compounds. */
    public SortedMap<PeakId, Transform> getTransforms()
    {
        SortedMap<PeakId, Transform> transforms = profile.getTransforms();
        // Transforms whose compound is not in the profile are removed from the returned map.
        transforms.keySet().removeIf(peak -> !profile.contains(peak.getCompoundId()));
        return transforms;
    }
}
