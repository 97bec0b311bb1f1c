/*
 * Wraps a ConfigurableOperation as a Task. configure is called first, and run follows only when it
 * returns true; a false result marks this task cancelled instead.
 */
package bratenia.ccma.profiler.fitting.ops;

import bratenia.ccma.common.workbench.ops.ConfigurableOperation;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Asks an operation for its settings, then runs it unless the user cancelled.
 */
public final class ConfiguredOperation extends Task
{
	private final ProfilerHost host;
	private final ConfigurableOperation operation;

	public ConfiguredOperation(ProfilerHost host, ConfigurableOperation operation)
	{
		super(false, false);
		// checkNotNull makes a null host or operation fail at construction rather than when the
		// task runs.
		this.host = checkNotNull(host);
		this.operation = checkNotNull(operation);
	}

	@Override
	public void run()
	{
		super.run();

		if (operation.configure())
		{
			operation.run();
		}
		else
		{
			setCancelled(true);
		}
	}
}
