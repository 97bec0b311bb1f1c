package bratenia.ccma.core.ui.style;

import bratenia.ccma.core.ui.scaling.DimensionScaler;

import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Builds wrapped text; paragraphs are separated by blank lines.
 */
public final class TextFactory
{
	private TextFactory ()
	{
	}

	public static TextFlow createTextFlow (final String text)
	{
		// All paragraphs go into one Text node; the blank lines between them stay in it as
		// newlines.
		TextFlow flow = new TextFlow(new Text(text));
		// 32 em, which is 384 pixels.
		flow.setPrefWidth(DimensionScaler.scale(32.0));
		return flow;
	}
}
