package bratenia.ccma.core.ui.files;

import bratenia.ccma.core.ui.control.context.DialogOwner;

import java.nio.file.Path;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * A file chooser usable from any thread: it shows on the FX thread and blocks the caller.
 */
public class FileChooser
{
	public static final ExtensionFilter DEFAULT_FILTER = new ExtensionFilter("Spectrum files (*.cnx)", "*.cnx");

	public FileChooser (final Window owner)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	public void setTitle (final String title)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	public List<ExtensionFilter> getExtensionFilters ()
	{
		throw new UnsupportedOperationException("[processor]");
	}

	public void setSelectedFilter (final ExtensionFilter filter)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	/** The chosen file, or null on cancel. */
	public Path chooseFile (final DialogOwner owner)
	{
		throw new UnsupportedOperationException("[processor]");
	}
}
