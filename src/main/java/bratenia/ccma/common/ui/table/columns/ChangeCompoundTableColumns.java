/*
 * Lets the user choose which of a table's columns are visible. On the FX thread it builds one
 * check box per column, set from the column's current visibility, inside a modal dialog owned by
 * the host's dialog window. OK applies each box to the column at the same index. Any other way of
 * closing the dialog leaves the columns unchanged and marks the task cancelled.
 */
package bratenia.ccma.common.ui.table.columns;

import bratenia.ccma.common.ui.table.ItemTable;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;
import bratenia.utils.threads.FxUtils;

import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;

/**
 * Lets the user choose the table's visible columns.
 */
public final class ChangeCompoundTableColumns extends Task
{
	private final ProfilerHost host;
	private final ItemTable<?> table;

	public ChangeCompoundTableColumns(ProfilerHost host, ItemTable<?> table)
	{
		super(false, false);
		this.host = host;
		this.table = table;
	}

	@Override
	public void run()
	{
		super.run();
		// JavaFX controls and showAndWait must run on the FX application thread, so all of the
		// dialog work is done there.
		FxUtils.runAndWait(() ->
		{
			// The boxes are built in column order, so box i matches column i in the loop below.
			List<CheckBox> boxes = table.getColumns().stream().map(c ->
			{
				CheckBox box = new CheckBox(c.getText());
				box.setSelected(c.isVisible());
				return box;
			}).toList();
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.initOwner(host.getDialogOwner());
			dialog.setTitle("Compound Table Columns");
			dialog.getDialogPane().setContent(new VBox(8, boxes.toArray(CheckBox[]::new)));
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

			// Closing the dialog without pressing a button gives an empty result, which counts as
			// Cancel.
			if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK)
			{
				for (int i = 0; i < boxes.size(); i++)
				{
					// Visibility is applied only after OK, so toggling boxes in the dialog has no
					// effect until then.
					table.getColumns().get(i).setVisible(boxes.get(i).isSelected());
				}
			}
			else
			{
				setCancelled(true);
			}
		});
	}
}
