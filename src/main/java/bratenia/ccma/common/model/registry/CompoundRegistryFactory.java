/*
 * Gives every caller the same CompoundRegistry instance, created once when the class is
 * initialized.
 */
package bratenia.ccma.common.model.registry;

public final class CompoundRegistryFactory
{
	private static final CompoundRegistry instance = new CompoundRegistry();

	private CompoundRegistryFactory()
	{
	}

	public static CompoundRegistry instance()
	{
		return instance;
	}
}
