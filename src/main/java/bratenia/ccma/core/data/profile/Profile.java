package bratenia.ccma.core.data.profile;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.ProfileEntry;
import bratenia.ccma.core.values.Concentration;

/**
 * What the fitters read from a profile: each compound's fit state and concentration.
 */
public interface Profile
{
	/** The compound's entry (its fit state); an empty entry when the compound is not profiled. */
	ProfileEntry getFit(CompoundId id);

	/** The concentration with its lock; 0 mM when the compound is not profiled. */
	Concentration getConcentration(CompoundId id);
}
