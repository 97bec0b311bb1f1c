package bratenia.ccma.core.ui.control;

import javafx.scene.control.Button;
import javafx.scene.image.Image;

/**
 * A button with a text and an optional icon.
 */
public class IconButton extends Button
{
	public IconButton (final String text)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	/** icon may be null. */
	public IconButton (final String text, final Image icon)
	{
		throw new UnsupportedOperationException("[processor]");
	}
}
