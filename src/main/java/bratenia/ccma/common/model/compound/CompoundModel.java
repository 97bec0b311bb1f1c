package bratenia.ccma.common.model.compound;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.values.Concentration;
import bratenia.utils.log.AppLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The profiled compounds of the open spectrum: the profile and the library compounds bound to it.
 */
public class CompoundModel
{
	/** The edit state of a compound or of one of its clusters. */
	public record State(boolean isStarred, boolean isConcLocked, boolean isPinned, boolean isTransformLocked)
	{
		/**
		 * The flags come from the compound's profile entry; the transform lock is passed in, as it
		 * is kept per cluster.
		 */
		State(ProfileEntry entry, boolean transformLocked)
		{
			this(entry.isStarred(), entry.isConcLocked(), entry.isPinned(), transformLocked);
		}
	}

	private final MetaProfile profile;
	/**
	 * A TreeMap: lookups go by CompoundId's ordering rather than equals, and getCompounds lists
	 * compounds in key order.
	 */
	private final Map<CompoundId, CompoundParams> compounds = new TreeMap<>();

	public CompoundModel(MetaProfile profile, Collection<CompoundParams> compounds)
	{
		this.profile = profile;
		// If two compounds share an id, the later one replaces the earlier.
		compounds.forEach(c -> this.compounds.put(c.getCompoundId(), c));
	}

	/** Loads every profiled compound the libraries know, bound to the profile. */
	public CompoundModel(MetaProfile profile)
	{
		this(profile, new ArrayList<>());
		for (CompoundId id : profile.getCompounds())
		{
			CompoundParams c = CompoundLibraries.getInstance().loadCompound(id);
			// A compound the libraries don't know is logged and skipped. size() can then be less
			// than the profile's count, and isKnown is false for it.
			if (c == null)
			{
				AppLog.warn("compound " + id.getName() + " is not in the installed libraries");
				continue;
			}
			// The profile is applied before the compound goes into the map.
			c.applyProfile(profile);
			// Keyed by the profile's id, not by the compound's own getCompoundId as in the other
			// constructor.
			compounds.put(id, c);
		}
	}

	public void setSpectrum(Spectrum spectrum)
	{
		compounds.values().forEach(c -> c.setSpectrum(spectrum));
	}

	public MetaProfile getProfile()
	{
		return profile;
	}

	/** Takes the profile's present values into every compound. */
	public void refresh()
	{
		// Only loaded compounds are updated; skipped ones stay absent.
		compounds.values().forEach(c -> c.applyProfile(profile));
	}

	public int size()
	{
		return compounds.size();
	}

	public CompoundParams getCompound(CompoundId id)
	{
		return compounds.get(id);
	}

	public List<CompoundParams> getCompounds()
	{
		return new ArrayList<>(compounds.values());
	}

	/** True when the compound's definition is loaded (the libraries know it). */
	public boolean isKnown(CompoundId id)
	{
		return compounds.containsKey(id);
	}

	public boolean hasFit(CompoundId id)
	{
		// Reads the profile, so it also answers for compounds that are not loaded.
		return profile.getFit(id).isFitted();
	}

	/** True when a reset would change the compound: it is fitted or shifted. */
	public boolean isFlagged(CompoundId id)
	{
		return hasFit(id) || profile.hasTransform(id);
	}

	public State getState(CompoundId id)
	{
		// A compound counts as locked when any of its clusters' transforms is locked.
		boolean locked = profile.getTransforms().entrySet().stream().anyMatch(e -> e.getKey().getCompoundId().equals(id) && e.getValue().isLocked());

		return new State(profile.getFit(id), locked);
	}

	public State getState(PeakId peak)
	{
		// The transform lock is this cluster's own; star, concentration lock and pin come from the
		// whole compound's entry.
		return new State(profile.getFit(peak.getCompoundId()), profile.getTransform(peak).isLocked());
	}

	public Concentration getConcentration(CompoundId id)
	{
		return profile.getConcentration(id);
	}
}
