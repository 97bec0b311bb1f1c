package bratenia.ccma.core.ui.files;

import bratenia.ccma.core.gui.chooser.FileChooserBuilder;
import bratenia.ccma.core.gui.fields.FileChooserField.Mode;
import bratenia.ccma.core.ui.control.context.DialogOwner;

import java.nio.file.Path;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * The processor's name for the file chooser (FileChooserBuilder).
 */
public class FileChooser extends FileChooserBuilder
{
	/**
	 * Matches files by the .cnx extension only.
	 */
	public static final ExtensionFilter DEFAULT_FILTER = new ExtensionFilter("Spectrum files (*.cnx)", "*.cnx");

	public FileChooser (final Window owner)
	{
		super(owner);
	}

	public void setSelectedFilter (final ExtensionFilter filter)
	{
		setSelectedExtensionFilter(filter);
	}

	/** The chosen file, or null on cancel; shown over the given owner's window, else this chooser's. */
	public Path chooseFile (final DialogOwner owner)
	{
		List<Path> file = choose(owner == null ? null : owner.getOwner(), null, Mode.FILE_OPEN);
		// An empty list means cancel; only the first path is used.
		return file.isEmpty() ? null : file.get(0);
	}
}
