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
		java.net.URL url = Resources.class.getResource(path);
		// A path starting with a slash resolves from the class path root rather than this class's
		// package.
		return url == null ? null : new Image(url.toExternalForm());
	}
}
