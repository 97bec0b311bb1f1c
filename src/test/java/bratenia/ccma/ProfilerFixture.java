package bratenia.ccma;

import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.tasks.Task;
import bratenia.utils.threads.FxUtils;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the program once per test run, as Main does, and runs operations on its worker to the end.
 */
public final class ProfilerFixture
{
    private ProfilerFixture()
    {
    }

    /**
     * Synchronized so concurrent callers cannot start the program twice.
     */
    public static synchronized ProfilerWindow start() throws InterruptedException
    {
        if (CcmaApp.getProfiler() == null)
            {
            // Daemon thread, so the test JVM can exit while the program still runs.
            Thread main = new Thread(() -> Main.main(new String[0]), "main");
            main.setDaemon(true);
            main.start();
            // Polls up to 200 × 50 ms = 10 s; the result is still null if no profiler appeared by
            // then.
            for (int i = 0; i < 200 && CcmaApp.getProfiler() == null; i++)
                {
                Thread.sleep(50);
                }
            }
        return CcmaApp.getProfiler();
    }

    /** Runs the operation as a menu item does, and waits until it and the window's refresh are done. */
    public static void run(Task operation) throws InterruptedException
    {
        ProfilerWindow host = start();
        CountDownLatch done = new CountDownLatch(1);
        host.runOperation(operation);
        // This marker task relies on runOperation running tasks in order; once it runs, the
        // operation is over.
        host.runOperation(new Task(false, false)
        {
            @Override
            public void run()
            {
                done.countDown();
            }
        });
        if (!done.await(60, TimeUnit.SECONDS))
            {
            throw new IllegalStateException("operation did not finish");
            }
        // Platform.runLater runs in posting order, so this empty call returns only after FX work
        // queued before it, such as the refresh.
        FxUtils.runAndWait(() -> { });
    }

    public static Path example()
    {
        // Relative to the working directory.
        return Path.of("examples", "example.cnx");
    }
}
