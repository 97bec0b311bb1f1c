package bratenia.ccma.core.ui.files;

import bratenia.ccma.core.ui.control.context.DialogOwner;
import bratenia.utils.threads.FxUtils;

import java.io.File;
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

	private final javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
	private final Window owner;

	public FileChooser (final Window owner)
	{
		this.owner = owner;
	}

	public void setTitle (final String title)
	{
		chooser.setTitle(title);
	}

	public List<ExtensionFilter> getExtensionFilters ()
	{
		return chooser.getExtensionFilters();
	}

	public void setSelectedFilter (final ExtensionFilter filter)
	{
		chooser.setSelectedExtensionFilter(filter);
	}

	/** The chosen file, or null on cancel; shown over the given owner's window, else this chooser's. */
	public Path chooseFile (final DialogOwner owner)
	{
		File[] file = new File[1];
		FxUtils.runAndWait(() -> file[0] = chooser.showOpenDialog(owner != null && owner.getOwner() != null ? owner.getOwner() : this.owner));
		return file[0] == null ? null : file[0].toPath();
	}
}
