/*
 * A VBox that stacks a label over one node, four pixels apart, inside a light grey rounded border
 * with padding.
 */
package bratenia.ccma.core.gui.fields;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A titled frame around one node.
 */
public class LabeledPane extends VBox
{
    public LabeledPane(String label, Node content)
    {
        super(4, new Label(label), content);
        setStyle("-fx-border-color: lightgray; -fx-border-radius: 4; -fx-padding: 6;");
    }
}
