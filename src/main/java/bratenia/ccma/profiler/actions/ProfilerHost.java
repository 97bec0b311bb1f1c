package bratenia.ccma.profiler.actions;

import bratenia.ccma.profiler.Project;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.ccma.profiler.table.CompoundTable;
import bratenia.utils.tasks.Task;

/**
 * The Profiler main window as seen by its actions and operations.
 */
public interface ProfilerHost extends Project
{
	/**
	 * Runs the operation on the background worker and returns at once.
	 */
	void runOperation(Task operation);

	/**
	 * JavaFX nodes may only be changed on the FX thread, so results of a runOperation task reach
	 * the view through runLater.
	 */
	ProfilerState getState();

	CompoundTable getCompoundTable();

	/**
	 * Runs the task later on the FX thread, in order.
	 */
	void runLater(Runnable task);
}
