package bratenia.ccma.core.ui.control;

import javafx.scene.control.Tooltip;

/**
 * The application's tooltip: wraps long texts.
 */
public class AppTooltip extends Tooltip
{
	public AppTooltip (final String text)
	{
		super(text);
		setWrapText(true);
		// Wrapping needs a bounded width; lines break at 400 pixels.
		setMaxWidth(400);
	}
}
