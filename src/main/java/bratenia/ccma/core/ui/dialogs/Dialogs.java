package bratenia.ccma.core.ui.dialogs;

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

    public static void showMessage(Window owner, String text, String title, Kind kind, boolean wait)
    {
        throw new UnsupportedOperationException("[batch-edit]");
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
