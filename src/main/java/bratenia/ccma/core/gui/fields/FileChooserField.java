package bratenia.ccma.core.gui.fields;

import bratenia.ccma.core.gui.chooser.FileChooserBuilder;

import java.nio.file.Path;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * A labelled path field with a browse button and a list of recent paths.
 */
public class FileChooserField extends HBox
{
    public enum Mode
    {
        FILE_OPEN, FILE_SAVE, DIRECTORY
    }

    public FileChooserField(String label, FileChooserBuilder chooser, Mode mode)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public void setOnFileChosen(EventHandler<ActionEvent> handler)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public Path getPath()
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public ObservableList<Path> getRecentPaths()
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public TextField getTextField()
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }
}
