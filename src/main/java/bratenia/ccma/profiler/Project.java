package bratenia.ccma.profiler;

import bratenia.ccma.profiler.state.ProfilerState;

import javafx.stage.Window;

/**
 * What the batch runner and the wizards need from the open Profiler: its state and its main window.
 */
public interface Project
{
	ProfilerState getProfilerState();

	/**
	 * The view's selection and cursor are held by the same state.
	 */
	ProfilerState getView();

	Window getWindow();

	Window getOwner();

	/**
	 * Owner to pass to file choosers; dialogs take getDialogOwner instead.
	 */
	Window getChooserOwner();

	Window getDialogOwner();
}
