package bratenia.ccma.core.files.check;

import bratenia.ccma.core.computation.status.Status;
import bratenia.ccma.core.ui.dialogs.Dialogs;

import javafx.stage.Window;

/**
 * The outcome of checking a file before reading it (Status's values, in its order).
 */
public enum FileStatus
{
    SUCCESS, NOT_FOUND, NOT_READABLE, INVALID;

    /** Tells the user why the file cannot be used. */
    public static void showError(FileStatus status, Window owner)
    {
        // Maps by ordinal, so this enum's constants must stay in Status's order.
        Dialogs.showError(owner, Status.values()[status.ordinal()].getMessage(), "Cannot use the file", true);
    }
}
