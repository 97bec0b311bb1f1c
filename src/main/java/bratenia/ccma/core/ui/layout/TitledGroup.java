/*
 * Stacks a bold title label above one content node in a vertical box; the padding setter pads the
 * whole box, title included.
 */
package bratenia.ccma.core.ui.layout;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A group of controls under a title.
 */
public class TitledGroup extends VBox
{
	public TitledGroup (final String title, final Node content)
	{
		Label label = new Label(title);
		label.setStyle("-fx-font-weight: bold");
		getChildren().addAll(label, content);
	}

	public void setContentPadding (final Insets padding)
	{
		setPadding(padding);
	}
}
