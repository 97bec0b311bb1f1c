package bratenia.ccma.core.gui.fields;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * A titled frame around one node.
 */
public class LabeledPane extends VBox
{
    public LabeledPane(String label, Node content)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }
}
