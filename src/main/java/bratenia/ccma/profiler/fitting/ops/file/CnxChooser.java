package bratenia.ccma.profiler.fitting.ops.file;

import bratenia.ccma.core.gui.chooser.FileChooserBuilder;
import bratenia.ccma.core.gui.fields.FileChooserField.Mode;

import java.nio.file.Path;

import javafx.stage.Window;

/**
 * The .cnx file chooser of the file operations. Any thread; it waits for the user.
 */
final class CnxChooser
{
	/**
	 * Volatile because choose may run on any thread. Open and Save share one last folder.
	 */
	private static volatile Path lastFolder = null;

	private CnxChooser()
	{
	}

	/**
	 * @return	the chosen file, or null when cancelled
	 */
	static Path choose(Window owner, boolean save, Path current)
	{
		FileChooserBuilder chooser = new FileChooserBuilder(owner, FileChooserBuilder.SPECTRUM_FILTER);
		chooser.setTitle(save? "Save Spectrum As": "Open Spectrum");
		// The current file wins over the last folder as the starting point.
		Path file = chooser.choose(current != null? current: lastFolder, save? Mode.FILE_SAVE: Mode.FILE_OPEN);

		if (file == null)
		{
			return null;
		}

		// Remembered only when a file was chosen.
		lastFolder = file.toAbsolutePath().getParent();

		// Only saves gain ".cnx": "data" becomes "data.cnx". The check ignores case, so "A.CNX" is
		// kept.
		return save && !file.toString().toLowerCase().endsWith(".cnx")? Path.of(file + ".cnx"): file;
	}
}
