package bratenia.ccma.profiler.fitting.ops.fit;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.UserIo;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.threads.FxUtils;

import java.util.Map;
import java.util.TreeMap;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;

/**
 * What the Profiler's fitting operations share: the open compounds, telling the window of a
 * change, and showing a result.
 */
public final class FitOps
{
	private FitOps()
	{
	}

	/** The compounds of the open document, by id. */
	public static Map<CompoundId, CompoundParams> compounds(ProfilerState state)
	{
		// A new TreeMap each call, so adding or removing keys leaves the model alone; it iterates
		// in id order, and a later compound with an equal id replaces the earlier one.
		Map<CompoundId, CompoundParams> map = new TreeMap<>();
		state.getModel().getCompounds().forEach(c -> map.put(c.getCompoundId(), c));
		return map;
	}

	/** The profile has changed: the compounds, the table, the view and the actions follow; a non-null result is the new fit result. */
	public static void changed(ProfilerHost host, Object fitResult)
	{
		ProfilerState state = host.getState();
		// The model is refreshed before the transform listeners are told, so anything they read
		// from it is already refreshed.
		state.getModel().refresh();
		state.getTransforms().fireChanged();

		// A null result keeps the previous fit result.
		if (fitResult != null)
		{
			state.setFitResult(fitResult);
		}

		// Marked modified on every call, even with a null result.
		state.setModified(true);
	}

	/** Shows the labelled inputs (a row each) and waits: true on OK. */
	public static boolean ask(ProfilerHost host, String title, String[] labels, Node... inputs)
	{
		// Anything but OK, such as Cancel or closing the dialog, gives false.
		return UserIo.show(host, () ->
		{
			GridPane grid = new GridPane();
			grid.setHgap(8);
			grid.setVgap(6);

			// Labels and inputs pair by index, one grid row each; labels needs at least as many
			// entries as inputs.
			for (int i = 0; i < inputs.length; i++)
			{
				grid.addRow(i, new Label(labels[i]), inputs[i]);
			}

			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.setTitle(title);
			dialog.getDialogPane().setContent(grid);
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			return dialog;
		}) == ButtonType.OK;
	}

	/** Shows a text without waiting. */
	public static void show(ProfilerHost host, String title, String text)
	{
		// Queued on the FX thread, so it can be called from any thread and returns at once.
		FxUtils.runLater(() ->
		{
			Alert alert = new Alert(AlertType.INFORMATION);
			alert.setTitle(title);
			alert.setHeaderText(title);
			// A TextArea rather than the content text, so long results scroll.
			alert.getDialogPane().setContent(new TextArea(text));
			alert.initOwner(host.getDialogOwner());
			alert.show();
		});
	}
}
