package bratenia.ccma.common.model.registry;

/**
 * A CompoundChangeListener that ignores every event; override the ones you need.
 */
public abstract class CompoundChangeCallbacks implements CompoundChangeListener
{
	/**
	 * Each method here is empty, so an event that is not overridden is ignored.
	 */
	@Override
	public void compoundAdded(CompoundEntry entry, String specID, boolean isUserAction)
	{
	}

	@Override
	public void compoundRemoved(CompoundEntry entry, String specID, boolean isUserAction)
	{
	}

	@Override
	public void compoundsReloaded(boolean isUserAction)
	{
	}
}
