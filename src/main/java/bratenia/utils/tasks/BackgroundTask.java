package bratenia.utils.tasks;

/** A Task that can also end as failed. */
public class BackgroundTask extends Task
{
    /**
     * Volatile, so a value set on one thread is seen by another.
     */
    private volatile boolean failed;

    public BackgroundTask(boolean modal, boolean cancellable)
    {
        super(modal, cancellable);
    }

    public void markFailed(boolean failed)
    {
        this.failed = failed;
    }

    public boolean isFailed()
    {
        return failed;
    }
}
