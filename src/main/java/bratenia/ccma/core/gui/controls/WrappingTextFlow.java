package bratenia.ccma.core.gui.controls;

import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * A text flow whose texts wrap at its width.
 */
public class WrappingTextFlow extends TextFlow
{
    public WrappingTextFlow(Text... texts)
    {
        // The texts are added as children in the order given.
        super(texts);
    }
}
