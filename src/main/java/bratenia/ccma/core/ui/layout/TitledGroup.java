package bratenia.ccma.core.ui.layout;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * A group of controls under a title.
 */
public class TitledGroup extends VBox
{
	public TitledGroup (final String title, final Node content)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	public void setContentPadding (final Insets padding)
	{
		throw new UnsupportedOperationException("[processor]");
	}
}
