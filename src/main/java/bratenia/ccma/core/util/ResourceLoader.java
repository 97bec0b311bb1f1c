package bratenia.ccma.core.util;

import bratenia.ccma.core.shared.Resources;

import javafx.scene.image.Image;

/**
 * Loads class path resources; see Resources.
 */
public final class ResourceLoader
{
	private ResourceLoader ()
	{
	}

	/**
	 * path is a class path resource name as Resources expects it.
	 */
	public static Image load (final String path)
	{
		return Resources.getImage(path);
	}
}
