package bratenia.ccma.core.ui.controls;

import javafx.scene.text.TextFlow;

/**
 * A text flow whose children are the Text nodes that Markup.parse makes.
 */
public class MarkupTextFlow extends TextFlow
{
}
