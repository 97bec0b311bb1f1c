package bratenia.ccma.core.ui.cell.baseline;

import bratenia.ccma.core.util.processing.spline.SplineMethod;

import javafx.scene.control.ListCell;

/**
 * Shows a baseline method by its label.
 */
public class SplineMethodCell extends ListCell<SplineMethod>
{
	public SplineMethodCell ()
	{
		throw new UnsupportedOperationException("[processor]");
	}
}
