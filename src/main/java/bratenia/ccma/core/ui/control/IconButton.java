package bratenia.ccma.core.ui.control;

import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A button with a text and an optional icon.
 */
public class IconButton extends Button
{
	public IconButton (final String text)
	{
		this(text, null);
	}

	/** icon may be null. */
	public IconButton (final String text, final Image icon)
	{
		// A null icon gives a button with text only and no graphic.
		super(text, icon == null ? null : new ImageView(icon));
	}
}
