package bratenia.ccma.core.ui.chooser;

import bratenia.ccma.core.ui.control.context.DialogOwner;
import bratenia.ccma.core.ui.files.FileChooser;

import java.nio.file.Path;

import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * The batch wizard's name for the file chooser.
 */
public class FileChooserDialog extends FileChooser
{
	/**
	 * The same filter object as DEFAULT_FILTER, so either name selects the same filter.
	 */
	public static final ExtensionFilter CNX_FILTER = DEFAULT_FILTER;

	public FileChooserDialog (final Window owner)
	{
		super(owner);
	}

	/** The chosen file, or null on cancel. */
	public Path showOpenDialog (final DialogOwner owner)
	{
		return chooseFile(owner);
	}
}
