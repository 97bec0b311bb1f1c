/*
 * Wraps one JavaFX FileChooser whose title, filters and selected filter persist between calls,
 * together with an owner window and a stored initial file. choose turns a start path into an
 * initial folder and file name, runs the dialog on the FX thread through FxUtils.runAndWait, and
 * collects the picked files into a list; the single-path overload returns its first entry.
 * Directory mode builds a fresh DirectoryChooser on each call and copies only the title into it.
 * initialFile is only stored and returned here; choose does not read it.
 */
package bratenia.ccma.core.gui.chooser;

import bratenia.ccma.core.gui.fields.FileChooserField.Mode;
import bratenia.utils.threads.FxUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * The one wrapper of the FX file chooser: its settings (title, filters, initial file) owned by a window,
 * shown from any thread.
 */
public class FileChooserBuilder
{
    public static final ExtensionFilter SPECTRUM_FILTER = new ExtensionFilter("Spectra (*.cnx)", "*.cnx");
    public static final ExtensionFilter COMPOUND_PACK_FILTER = new ExtensionFilter("Compound packs (*.pack)", "*.pack");
    public static final ExtensionFilter CLUSTER_CONFIG_FILTER = new ExtensionFilter("Cluster configuration files (*.txt)", "*.txt");
    public static final ExtensionFilter AUTOFIT_CONFIG_FILTER = new ExtensionFilter("Autofit configuration files (*.cfg)", "*.cfg");

    private final Window owner;
    private final FileChooser chooser = new FileChooser();
    private Path initialFile;

    public FileChooserBuilder(Window owner, ExtensionFilter... filters)
    {
        this.owner = owner;
        chooser.getExtensionFilters().addAll(filters);
    }

    public void setTitle(String title)
    {
        chooser.setTitle(title);
    }

    public ObservableList<ExtensionFilter> getExtensionFilters()
    {
        return chooser.getExtensionFilters();
    }

    public void setSelectedExtensionFilter(ExtensionFilter filter)
    {
        chooser.setSelectedExtensionFilter(filter);
    }

    public void setInitialFile(Path file)
    {
        initialFile = file;
    }

    public Path getInitialFile()
    {
        return initialFile;
    }

    /** The chosen path, or null on cancel. */
    public Path choose(Path start, Mode mode)
    {
        // A null window makes the other overload fall back to the owner given at construction.
        List<Path> chosen = choose(null, start, mode);
        return chosen.isEmpty() ? null : chosen.get(0);
    }

    /**
     * Shows the chooser (on the FX thread, blocking the caller) over the window (null: this one's owner),
     * starting at the folder, or at the file's folder and name: the chosen paths, empty on cancel.
     */
    public List<Path> choose(Window over, Path start, Mode mode)
    {
        // Only an existing directory counts as a folder; a file or a path that does not exist yet
        // starts in its parent, e.g. /data/a.cnx opens /data with the name a.cnx filled in.
        boolean folder = start != null && start.toFile().isDirectory();
        File dir = start == null ? null : (folder ? start : start.toAbsolutePath().getParent()).toFile();
        // A parent that does not exist is dropped, so the dialog gets no initial folder instead of
        // a missing one.
        File initial = dir != null && dir.isDirectory() ? dir : null;
        Window window = over != null ? over : owner;
        List<Path> chosen = new ArrayList<>();
        // runAndWait blocks until the dialog closes, so chosen is filled before it is returned
        // below.
        FxUtils.runAndWait(() ->
        {
            List<File> files;
            if (mode == Mode.DIRECTORY)
            {
                DirectoryChooser dirs = new DirectoryChooser();
                dirs.setTitle(chooser.getTitle());
                dirs.setInitialDirectory(initial);
                // Arrays.asList of a cancelled result gives a one-element list holding null, not a
                // null list.
                files = Arrays.asList(dirs.showDialog(window));
            }
            else
            {
                chooser.setInitialDirectory(initial);
                chooser.setInitialFileName(start == null || folder ? null : start.getFileName().toString());
                files = mode == Mode.FILE_OPEN_MANY ? chooser.showOpenMultipleDialog(window)
                        : Arrays.asList(mode == Mode.FILE_SAVE ? chooser.showSaveDialog(window) : chooser.showOpenDialog(window));
            }
            // This covers both cancel shapes: a null list from the multiple-file dialog, and the
            // [null] list from the single-choice dialogs.
            if (files != null && files.get(0) != null)
            {
                files.forEach(f -> chosen.add(f.toPath()));
            }
        });
        return chosen;
    }
}
