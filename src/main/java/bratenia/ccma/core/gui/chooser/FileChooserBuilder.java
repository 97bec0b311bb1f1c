package bratenia.ccma.core.gui.chooser;

import java.nio.file.Path;

import javafx.collections.ObservableList;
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

    public FileChooserBuilder(Window owner)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public void setTitle(String title)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public ObservableList<ExtensionFilter> getExtensionFilters()
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public void setSelectedExtensionFilter(ExtensionFilter filter)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public void setInitialFile(Path file)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }
}
