package bratenia.ccma.common.model.registry;

import bratenia.ccma.core.model.compound.ids.CompoundId;

/**
 * One compound known to the registry.
 */
public final class CompoundEntry
{
	private final CompoundId id;

	/**
	 * The id is kept as given. equals is not overridden, so entries compare by identity.
	 */
	public CompoundEntry(CompoundId id)
	{
		this.id = id;
	}

	public CompoundId getId()
	{
		return id;
	}
}
