package bratenia.ccma.core.gui.dialog.progress.options;

/**
 * How a task shows its progress: not at all, after a delay, or at once.
 */
public enum ProgressMode
{
    NONE, DELAYED, IMMEDIATE
}
