package bratenia.ccma.core.ui.dialogs.progress;

import bratenia.utils.progress.CancelMonitor;
import bratenia.utils.progress.ProgressCallback;

import javafx.stage.Window;

/**
 * The progress dialog of a batch run. NONE shows nothing and is never cancelled.
 */
public class BatchActionTracker
{
    public enum ButtonMode
    {
        NONE, STOP
    }

    public static final BatchActionTracker NONE = new BatchActionTracker();

    protected BatchActionTracker()
    {
    }

    public static BatchActionTracker open(String message, Window owner, ButtonMode mode, boolean delayed)
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }

    public void setMessage(String message)
    {
    }

    public CancelMonitor getCancelToken()
    {
        return CancelMonitor.NONE;
    }

    public ProgressCallback getProgressTarget()
    {
        return ProgressCallback.IGNORE;
    }

    /** May be called more than once. */
    public void close()
    {
    }
}
