package bratenia.ccma.common.workbench.ops;

import bratenia.utils.tasks.Task;

/**
 * An operation that asks for its settings first. ConfiguredOperation calls configure() and, unless
 * it answers false (cancelled), run().
 */
public abstract class ConfigurableOperation extends Task
{
	protected ConfigurableOperation()
	{
		super(false, false);
	}

	/**
	 * By default the operation asks nothing and is allowed to run.
	 */
	public boolean configure()
	{
		return true;
	}
}
