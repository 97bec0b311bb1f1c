package bratenia.utils.jobs;

import bratenia.utils.log.AppLog;
import javafx.application.Platform;

/** Runs jobs later on the FX thread, in the order given; a failing job is logged. */
public final class JobQueue
{
    private JobQueue()
    {
    }

    public static void enqueue(Runnable job)
    {
        Platform.runLater(() ->
        {
            // Only runtime exceptions are caught and logged; an Error still reaches the FX thread.
            try
            {
                job.run();
            }
            catch (RuntimeException e)
            {
                AppLog.error("job failed", e);
            }
        });
    }
}
