package bratenia.ccma.core.ui.style;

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
		return new TextFlow(new Text(text));
	}
}
