/*
 * Builds JavaFX alerts whose body is a text flow of markup-parsed nodes and hands the work to the
 * FX thread; showError and showWarning only fix the kind passed to showMessage.
 */
package bratenia.ccma.core.ui.dialogs;

import bratenia.ccma.core.ui.controls.MarkupTextFlow;
import bratenia.ccma.core.ui.markup.Markup;
import bratenia.utils.threads.FxUtils;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.Window;

/**
 * Message dialogs. Texts may hold markup; callers may be off the FX thread.
 */
public final class Dialogs
{
    public enum Kind
    {
        INFORMATION, WARNING, ERROR
    }

    public static final Kind INFORMATION = Kind.INFORMATION;
    public static final Kind WARNING = Kind.WARNING;
    public static final Kind ERROR = Kind.ERROR;

    private Dialogs()
    {
    }

    /** With wait, returns once the user has closed the dialog. */
    public static void showMessage(Window owner, String text, String title, Kind kind, boolean wait)
    {
        Runnable show = () ->
        {
            // This works because each Kind constant has an AlertType of the same name; a Kind
            // without one would make valueOf throw IllegalArgumentException.
            Alert alert = new Alert(AlertType.valueOf(kind.name()));
            MarkupTextFlow flow = new MarkupTextFlow();
            flow.getChildren().setAll(Markup.parse(text));
            flow.setMaxWidth(520);
            alert.getDialogPane().setContent(flow);
            alert.setTitle(title);
            // With no header text, the title bar and the text flow carry the whole message.
            alert.setHeaderText(null);
            alert.initOwner(owner);
            if (wait)
            {
                alert.showAndWait();
            }
            else
            {
                alert.show();
            }
        };
        // With wait, the caller sits in runAndWait while showAndWait keeps the FX thread in a
        // nested loop until the alert closes; without it, the show is queued and the call returns
        // at once.
        if (wait)
        {
            FxUtils.runAndWait(show);
        }
        else
        {
            FxUtils.runLater(show);
        }
    }

    public static void showError(Window owner, String text, String title, boolean wait)
    {
        showMessage(owner, text, title, ERROR, wait);
    }

    public static void showWarning(Window owner, String text, String title, boolean wait)
    {
        showMessage(owner, text, title, WARNING, wait);
    }
}
