/*
 * Callbacks for compounds added to or removed from a spectrum, or all reloaded.
 */
package bratenia.ccma.common.model.registry;

public interface CompoundChangeListener
{
	void compoundAdded(CompoundEntry entry, String specID, boolean isUserAction);

	void compoundRemoved(CompoundEntry entry, String specID, boolean isUserAction);

	void compoundsReloaded(boolean isUserAction);
}
