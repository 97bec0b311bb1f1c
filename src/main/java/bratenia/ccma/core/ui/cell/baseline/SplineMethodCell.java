/*
 * Renders each baseline method in a list by its label.
 */
package bratenia.ccma.core.ui.cell.baseline;

import bratenia.ccma.core.util.processing.spline.SplineMethod;

import javafx.scene.control.ListCell;

/**
 * Shows a baseline method by its label.
 */
public class SplineMethodCell extends ListCell<SplineMethod>
{
	@Override
	protected void updateItem (final SplineMethod item, final boolean empty)
	{
		super.updateItem(item, empty);
		// Empty or null cells get null text, so a reused cell shows no stale label.
		setText(empty || item == null ? null : item.getLabel());
	}
}
