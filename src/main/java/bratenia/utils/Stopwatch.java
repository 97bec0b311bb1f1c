/*
 * Measures wall time with System.nanoTime from construction or start(); elapsedMillis reads the
 * running clock until stop() fixes the end.
 */
package bratenia.utils;

/** Measures elapsed wall time; start() restarts it. */
public class Stopwatch
{
    private long startNanos = System.nanoTime();
    /**
     * Negative means running; start() sets it back to -1.
     */
    private long stopNanos = -1;

    public void start()
    {
        startNanos = System.nanoTime();
        stopNanos = -1;
    }

    public void stop()
    {
        stopNanos = System.nanoTime();
    }

    public long elapsedMillis()
    {
        return ((stopNanos < 0 ? System.nanoTime() : stopNanos) - startNanos) / 1_000_000L;
    }
}
