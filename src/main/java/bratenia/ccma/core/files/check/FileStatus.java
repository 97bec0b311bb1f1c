package bratenia.ccma.core.files.check;

import javafx.stage.Window;

/**
 * The outcome of checking a file before reading it.
 */
public enum FileStatus
{
    SUCCESS, NOT_FOUND, NOT_READABLE, INVALID;

    /** Tells the user why the file cannot be used. */
    public static void showError(FileStatus status, Window owner)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }
}
