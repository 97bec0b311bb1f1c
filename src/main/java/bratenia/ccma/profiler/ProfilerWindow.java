/*
 * Builds the Profiler main window around one ProfilerState shared by the compound table and the
 * spectrum view. Menus and toolbar are laid out by matching the MENUS name table against the
 * public ProfilerAction fields found by reflection. Operations go through runOperation to a single
 * daemon worker thread, so they run one after another in submission order. After each one, whether
 * it failed or not, stateChanged is queued on the FX thread to refresh the table, view, actions
 * and title. The state also triggers stateChanged through the listener registered in the
 * constructor.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.common.ui.actions.core.ProfilerAction;
import bratenia.ccma.profiler.actions.ProfilerActions;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.ExitProfiler;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.ccma.profiler.table.CompoundTable;
import bratenia.utils.log.AppLog;
import bratenia.utils.tasks.Task;
import bratenia.ccma.core.ui.dialogs.Dialogs;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The Profiler main window: menus and toolbar from ProfilerActions, the compound table and the
 * spectrum view. Operations run one at a time on a background worker.
 */
public final class ProfilerWindow implements ProfilerHost
{
	/**
	 * The menus and the actions (field names of ProfilerActions) they hold; "|" is a separator.
	 * An action field missing here goes to the last menu.
	 */
	private static final String[][] MENUS = {
		{ "File", "openSpectrumAction saveAction saveAsAction closeSpectrumAction | importMetaProfileAction importMetaProfileCopyAction"
				+ " | exportProfiledPackAction exportProfiledCompoundsAction exportCompoundTableAction exportDataAction exportDmAction"
				+ " spectralBinningAction | sendToProcessorAction | exitProfilerAction" },
		{ "Edit", "addStarAction unstarAction addPinAction unpinAction | assignColorsAction chooseColorAction clearColorsAction"
				+ " | addConcLockAction clearConcLocksAction adjustTransfLocksAddLockAction clearTransfLocksAction"
				+ " | clearTransformsAction clearConcentrationsAction scaleConcentrationAction adjustConcMaximumAction clearFitAction resetCompoundAction" },
		{ "Selection", "selectionMenuAction clusterSelectionAction | selectAllAction rememberSelectionAction restoreSelectionAction | filterCompoundAction" },
		{ "View", "toggleEnforceXformWindowsAction toggleClusterNavigatorAction | mmolPerLitreAction micromolPerLitreAction mgPerDlitreAction"
				+ " | changeCompoundTableColumnsAction" },
		{ "Fit", "snapOnSumLineAction snapOnSubtractionLineAction | fitClusterAction fitClusterSumAction"
				+ " | autofitAction fitConcentrationsAction fitConcentrationsNoGuiAction | proposePhAction configureClusterLimitsAction" },
		{ "Batch", "batchLegacyAutoFitAction batchAutoFitAction batchLinearFitAction concentrationFitterAction"
				+ " | batchEditAction batchImportProfileAction batchCnxProfileUpdateAction"
				+ " | batchSnapCompoundAction batchSnapSelectedCompoundsAction batchSnapSelectedClustersAction"
				+ " | batchLockSelectedClustersAction batchUnlockSelectedClustersAction batchLockSelectedCompoundsAction batchUnlockSelectedCompoundsAction"
				+ " | batchAlignAction batchCsiLineWidthAction batchEreticCorrectionAction" },
		{ "Debug", "regenerateSumLineAction calculateMatchFactorsAction calculateConcConfIntervalAction generateOverwriteTransformAction"
				+ " | doThatThingAction getInfoAction" }
	};

	private final Stage stage;
	/**
	 * Field initializers run in order, so the state exists before the table and view are built on
	 * it.
	 */
	private final ProfilerState state = new ProfilerState();
	private final CompoundTable table = new CompoundTable(state);
	private final SpectrumView view = new SpectrumView(state);
	/**
	 * A single thread keeps operations in submission order; as a daemon it does not keep the JVM
	 * alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r ->
	{
		Thread thread = new Thread(r, "Profiler worker");
		thread.setDaemon(true);
		return thread;
	});
	private final ProfilerActions actions;

	/**
	 * Builds the window on the FX thread; show() shows it.
	 */
	public ProfilerWindow(Stage stage)
	{
		this.stage = stage;
		// The actions must exist before actionFields reads their fields.
		actions = new ProfilerActions(this);
		// Names are removed from this map as they are placed, so only unlisted actions remain at
		// the end.
		Map<String, ProfilerAction> all = actionFields();
		MenuBar menuBar = new MenuBar();
		ToolBar toolBar = new ToolBar();

		for (int m = 0; m < MENUS.length; m++)
		{
			Menu menu = new Menu(MENUS[m][0]);

			// Each menu's buttons after the first are set off by a vertical separator.
			if (toolBar.getItems().size() > 0)
			{
				toolBar.getItems().add(new Separator(Orientation.VERTICAL));
			}

			for (String name: MENUS[m][1].split("\\s+"))
			{
				// Removing places each action once: a name listed twice is used only at its first
				// spot, and an unknown name, like "|", yields null.
				ProfilerAction action = all.remove(name);

				// The "|" token becomes a menu separator.
				if (name.equals("|"))
				{
					menu.getItems().add(new SeparatorMenuItem());
				}
				else if (action != null)
				{
					add(menu, toolBar, action);
				}
			}

			// Actions no menu names go to the last one.
			if (m == MENUS.length - 1)
			{
				// The leftovers are appended, in map order, after the last menu's own items; all
				// earlier menus have removed their names by this point.
				all.values().forEach(action -> add(menu, toolBar, action));
			}

			menuBar.getMenus().add(menu);
		}

		// The table gets the left third of the width.
		SplitPane split = new SplitPane(table, view);
		split.setDividerPositions(0.33);
		BorderPane root = new BorderPane(split);
		root.setTop(new VBox(menuBar, toolBar));
		stage.setScene(new Scene(root, 1200, 750));
		stage.setOnCloseRequest(e ->
		{
			// Consuming the event keeps the stage open; the close request is handed to an
			// ExitProfiler operation on the worker instead.
			e.consume();
			runOperation(new ExitProfiler(this));
		});
		state.addListener(this::stateChanged);
		// The first call brings the table, view, actions and title in line with the fresh state.
		stateChanged();
	}

	public void show()
	{
		stage.show();
	}

	public ProfilerActions getActions()
	{
		return actions;
	}

	private static void add(Menu menu, ToolBar toolBar, ProfilerAction action)
	{
		// Every action gets a menu item, but only one with an icon also gets a toolbar button.
		menu.getItems().add(action.createMenuItem());

		if (action.getIcon() != null)
		{
			toolBar.getItems().add(action.createButton());
		}
	}

	/**
	 * @return	every public ProfilerAction field of the actions (with the inherited ones), by name
	 */
	private Map<String, ProfilerAction> actionFields()
	{
		Map<String, ProfilerAction> fields = new LinkedHashMap<>();

		// getFields returns public fields, inherited ones included; the exact type check skips
		// fields declared as a subtype.
		for (Field field: actions.getClass().getFields())
		{
			if (field.getType() == ProfilerAction.class)
			{
				try
				{
					fields.put(field.getName(), (ProfilerAction) field.get(actions));
				}
				catch (IllegalAccessException e)
				{
					// An inaccessible field aborts window construction.
					throw new IllegalStateException(e);
				}
			}
		}

		return fields;
	}

	private void stateChanged()
	{
		table.refresh();
		view.refresh();
		actions.refreshActions();
		// With document "a.cnx" modified, the title reads "CCMA Profiler - a.cnx *"; with no
		// document it is just "CCMA Profiler".
		stage.setTitle("CCMA Profiler" + (state.getDocument() == null? "": " - " + state.getDocumentName() + (state.isModified()? " *": "")));
	}

	@Override
	public void runOperation(Task operation)
	{
		worker.submit(() ->
		{
			try
			{
				operation.run();
			}
			catch (RuntimeException | Error e)
			{
				// A failure is logged and shown in an error dialog, and it does not stop the
				// worker from taking the next operation.
				AppLog.error("Operation " + operation.getClass().getSimpleName() + " failed", e);
				Dialogs.showError(stage, operation.getClass().getSimpleName() + " failed: " + e, "Error", true);
			}
			finally
			{
				// The refresh runs in finally so the window also updates after a failure; it is
				// queued on the FX thread since the worker is not that thread.
				runLater(this::stateChanged);
			}
		});
	}

	@Override
	public void runLater(Runnable task)
	{
		Platform.runLater(task);
	}

	@Override
	public ProfilerState getState()
	{
		return state;
	}

	/**
	 * getState, getProfilerState and getView all return the same shared state.
	 */
	@Override
	public ProfilerState getProfilerState()
	{
		return state;
	}

	@Override
	public ProfilerState getView()
	{
		return state;
	}

	@Override
	public CompoundTable getCompoundTable()
	{
		return table;
	}

	@Override
	public Window getWindow()
	{
		return stage;
	}

	/**
	 * Each of these owner getters returns the same stage, so choosers and dialogs are attached to
	 * the main window.
	 */
	@Override
	public Window getOwner()
	{
		return stage;
	}

	@Override
	public Window getChooserOwner()
	{
		return stage;
	}

	@Override
	public Window getDialogOwner()
	{
		return stage;
	}
}
