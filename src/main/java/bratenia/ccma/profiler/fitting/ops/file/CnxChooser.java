package bratenia.ccma.profiler.fitting.ops.file;

import bratenia.utils.threads.FxUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * The .cnx file chooser of the file operations. Any thread; it waits for the user.
 */
final class CnxChooser
{
	private static volatile File lastFolder = null;

	private CnxChooser()
	{
	}

	/**
	 * @return	the chosen file, or null when cancelled
	 */
	static Path choose(Window owner, boolean save, Path current)
	{
		AtomicReference<File> chosen = new AtomicReference<>();

		FxUtils.runAndWait(() ->
		{
			FileChooser chooser = new FileChooser();
			chooser.setTitle(save? "Save Spectrum As": "Open Spectrum");
			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Spectrum documents (*.cnx)", "*.cnx"));
			File folder = current != null? current.toAbsolutePath().getParent().toFile(): lastFolder;

			if (folder != null && folder.isDirectory())
			{
				chooser.setInitialDirectory(folder);
			}

			if (current != null)
			{
				chooser.setInitialFileName(current.getFileName().toString());
			}

			chosen.set(save? chooser.showSaveDialog(owner): chooser.showOpenDialog(owner));
		});

		File file = chosen.get();

		if (file == null)
		{
			return null;
		}

		lastFolder = file.getParentFile();

		return save && !file.getName().toLowerCase().endsWith(".cnx")? new File(file.getPath() + ".cnx").toPath(): file.toPath();
	}
}
