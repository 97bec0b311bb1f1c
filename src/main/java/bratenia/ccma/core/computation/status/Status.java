/*
 * Lists the outcomes of checking or reading a CNX file, each carrying the fixed message text that
 * getMessage() returns.
 */
package bratenia.ccma.core.computation.status;

/**
 * Outcome of checking or reading a file.
 */
public enum Status
{
    SUCCESS("The file is valid."),
    NOT_FOUND("The file does not exist."),
    NOT_READABLE("The file cannot be read."),
    INVALID_FORMAT("The file is not a valid CNX file.");

    private final String message;

    Status(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
