package bratenia.ccma.core.gui.chooser;

import bratenia.utils.threads.FxUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javafx.collections.ObservableList;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * The settings of a file chooser (title, filters, initial file) owned by a window.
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

    public FileChooserBuilder(Window owner)
    {
        this.owner = owner;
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

    /** Shows the chooser (on the FX thread, blocking the caller) starting at the file: the chosen path, or null. */
    public Path choose(Path start, boolean save, boolean directory)
    {
        File folder = start == null ? null : (directory ? start : start.toAbsolutePath().getParent()).toFile();
        File initial = folder != null && folder.isDirectory() ? folder : null;
        AtomicReference<File> chosen = new AtomicReference<>();
        FxUtils.runAndWait(() ->
        {
            if (directory)
            {
                DirectoryChooser dirs = new DirectoryChooser();
                dirs.setTitle(chooser.getTitle());
                dirs.setInitialDirectory(initial);
                chosen.set(dirs.showDialog(owner));
                return;
            }
            chooser.setInitialDirectory(initial);
            chooser.setInitialFileName(start == null ? null : start.getFileName().toString());
            chosen.set(save ? chooser.showSaveDialog(owner) : chooser.showOpenDialog(owner));
        });
        return chosen.get() == null ? null : chosen.get().toPath();
    }
}
