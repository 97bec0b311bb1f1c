package bratenia.ccma.profiler.fitting.ops;

import bratenia.ccma.application.preferences.AppPreferences;
import bratenia.ccma.core.gui.chooser.FileChooserBuilder;
import bratenia.ccma.core.gui.fields.FileChooserField.Mode;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.ui.io.FileType;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tabular.TabularWriter;
import bratenia.utils.threads.FxUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextInputDialog;
import javafx.stage.FileChooser.ExtensionFilter;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * The choosers, dialogs and file writing of the Profiler operations. Any thread; dialogs wait for the user.
 */
public final class UserIo
{
	/**
	 * Patterns offered for table exports. writeTable writes CSV for a .csv file and TSV for any
	 * other name.
	 */
	public static final String[] TABLES = { "*.csv", "*.tsv" };

	private UserIo()
	{
	}

	/**
	 * @param kind	0 opens one file, 1 several, 2 saves
	 * @return	the chosen files, empty when cancelled
	 */
	public static List<Path> choose(ProfilerHost host, String title, int kind, String... patterns)
	{
		// Each pattern becomes its own filter, described by the pattern itself.
		FileChooserBuilder chooser = new FileChooserBuilder(host.getChooserOwner(), Arrays.stream(patterns).map(p -> new ExtensionFilter(p, p)).toArray(ExtensionFilter[]::new));
		chooser.setTitle(title);
		Path current = host.getState().getPath();

		// The chooser starts in the folder of the open document, or its default folder when
		// nothing is saved. kind indexes Mode's declared order.
		return chooser.choose(null, current == null? null: current.toAbsolutePath().getParent(), Mode.values()[kind]);
	}

	/** @return	the chosen file, or null when cancelled */
	public static Path chooseOne(ProfilerHost host, String title, boolean save, String... patterns)
	{
		// A save chooser gives at most one file; only the first file of an open chooser is used.
		List<Path> chosen = choose(host, title, save? 2: 0, patterns);

		return chosen.isEmpty()? null: chosen.get(0);
	}

	/** @return	the chosen item, or null when cancelled */
	@SafeVarargs
	public static <T> T choice(ProfilerHost host, String title, T initial, T... items)
	{
		return show(host, () ->
		{
			ChoiceDialog<T> dialog = new ChoiceDialog<>(initial, items);
			dialog.setTitle(title);
			dialog.setHeaderText(null);
			return dialog;
		});
	}

	/** @return	the text typed, or null when cancelled */
	public static String ask(ProfilerHost host, String title, String label, String initial)
	{
		return show(host, () ->
		{
			TextInputDialog dialog = new TextInputDialog(initial);
			dialog.setTitle(title);
			dialog.setHeaderText(null);
			dialog.setContentText(label);
			return dialog;
		});
	}

	/** Shows the dialog (made on the FX thread) over the window and waits: its result, or null when cancelled. */
	public static <T> T show(ProfilerHost host, Supplier<Dialog<T>> dialog)
	{
		// Carries the dialog's answer out of the FX lambda to the calling thread.
		AtomicReference<T> result = new AtomicReference<>();
		FxUtils.runAndWait(() ->
		{
			// Built inside the FX task because JavaFX dialogs must be created on the FX thread.
			Dialog<T> shown = dialog.get();
			shown.initOwner(host.getDialogOwner());
			// Cancelling yields an empty Optional, which is returned as null.
			result.set(shown.showAndWait().orElse(null));
		});

		// runAndWait has returned at this point, so the result has already been set.
		return result.get();
	}

	/** The document, or an IllegalArgumentException that names the file. */
	public static CnxDocument read(Path file)
	{
		CnxDocument document = CnxFiles.read(file);
		// CnxFiles.read returns null for a file it cannot read. That case is turned into an
		// exception naming the file.
		checkArgument(document != null, "cannot read %s", file);

		return document;
	}

	/** Writes the rows as CSV (a .csv file) or TSV, with the byte order mark the preferences ask for. */
	public static void writeTable(Path file, List<List<String>> rows)
	{
		// try-with-resources closes the writer even when a write fails. Only a name matching
		// FileType.CSV gives CSV; every other name gives TSV.
		try (TabularWriter writer = TabularWriter.open(Files.newOutputStream(file), FileType.CSV.matches(file)? TabularWriter.Format.CSV: TabularWriter.Format.TSV,
				AppPreferences.getBoolean("platform.output.tabular.writebom")))
		{
			for (List<String> row: rows)
			{
				for (String cell: row)
				{
					// Rows may differ in length; cells are written as given.
					writer.writeCell(cell);
				}

				writer.endRow();
			}
		}
		catch (IOException e)
		{
			// Rethrown unchecked so callers running as tasks need no throws clause. The message
			// keeps the file name.
			throw new UncheckedIOException("cannot write " + file, e);
		}
	}
}
