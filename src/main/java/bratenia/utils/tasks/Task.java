/*
 * Keeps a task's fixed modal and cancellable settings plus two volatile flags that worker and
 * caller threads share. run sets started, and any thread may set or clear cancelled, which the
 * running work polls.
 */
package bratenia.utils.tasks;

/** A unit of work run on a worker thread; subclasses call super.run() first and check isCancelled(). */
public class Task implements Runnable
{
    private final boolean modal;
    private final boolean cancellable;
    private volatile boolean started;
    private volatile boolean cancelled;

    public Task(boolean modal, boolean cancellable)
    {
        this.modal = modal;
        this.cancellable = cancellable;
    }

    @Override
    public void run()
    {
        started = true;
    }

    public boolean isStarted()
    {
        return started;
    }

    public boolean isModal()
    {
        return modal;
    }

    public boolean isCancellable()
    {
        return cancellable;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setCancelled()
    {
        setCancelled(true);
    }

    /**
     * Passing false clears an earlier cancellation.
     */
    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }
}
