/*
 * An HBox with an optional label, a text field prefilled from the chooser's initial file, and a
 * browse button. Browsing starts at the typed path, else the first recent path, else nothing; a
 * chosen path replaces the text and fires an ActionEvent on the field, so the handler from
 * setOnFileChosen runs both for the button and for Enter. recentPaths is only read here; callers
 * fill it.
 */
package bratenia.ccma.core.gui.fields;

import bratenia.ccma.core.gui.chooser.FileChooserBuilder;

import java.nio.file.Path;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A labelled path field with a browse button and a list of recent paths. A path is chosen with the
 * button or typed and confirmed with Enter.
 */
public class FileChooserField extends HBox
{
    public enum Mode
    {
        FILE_OPEN, FILE_OPEN_MANY, FILE_SAVE, DIRECTORY
    }

    private final TextField field = new TextField();
    private final ObservableList<Path> recentPaths = FXCollections.observableArrayList();

    public FileChooserField(String label, FileChooserBuilder chooser, Mode mode)
    {
        super(6);
        setAlignment(Pos.CENTER_LEFT);
        if (label != null)
        {
            getChildren().add(new Label(label));
        }
        if (chooser.getInitialFile() != null)
        {
            field.setText(chooser.getInitialFile().toString());
        }
        field.setPrefColumnCount(28);
        // The field takes all spare width, while the button below keeps its preferred width.
        HBox.setHgrow(field, Priority.ALWAYS);
        Button browse = new Button("Browse...");
        browse.setMinWidth(USE_PREF_SIZE);
        browse.setOnAction(e ->
        {
            // Start order: the typed path, then the first recent path, then none.
            Path path = chooser.choose(getPath() != null ? getPath() : recentPaths.isEmpty() ? null : recentPaths.get(0), mode);
            if (path != null)
            {
                field.setText(path.toString());
                // Firing on the field runs the same handler as pressing Enter in it.
                field.fireEvent(new ActionEvent());
            }
        });
        getChildren().addAll(field, browse);
    }

    /** Told when a path is chosen or confirmed. */
    public void setOnFileChosen(EventHandler<ActionEvent> handler)
    {
        // Setting a handler replaces any earlier one, so the field has at most one.
        field.setOnAction(handler);
    }

    /** The path shown, or null when none. */
    public Path getPath()
    {
        String text = field.getText();
        // Blank or null text counts as no path; surrounding spaces are trimmed before parsing.
        return text == null || text.isBlank() ? null : Path.of(text.trim());
    }

    public ObservableList<Path> getRecentPaths()
    {
        return recentPaths;
    }

    public TextField getTextField()
    {
        return field;
    }
}
