package bratenia.ccma.core.shared;

import javafx.scene.image.Image;

/**
 * Class path resources.
 */
public final class Resources
{
	private Resources ()
	{
	}

	/** The image at the absolute class path, or null when it is missing. */
	public static Image getImage (final String path)
	{
		throw new UnsupportedOperationException("[processor]");
	}
}
