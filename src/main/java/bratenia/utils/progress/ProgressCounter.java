package bratenia.utils.progress;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts finished steps (from any thread) and reports the fraction done to a target. */
public class ProgressCounter
{
    private final ProgressCallback target;
    private final int totalSteps;
    private final AtomicInteger done = new AtomicInteger();

    public ProgressCounter(ProgressCallback target, int totalSteps)
    {
        this.target = target == null ? ProgressCallback.IGNORE : target;
        // Fewer than 1 step counts as 1, so the fraction never divides by zero.
        this.totalSteps = Math.max(1, totalSteps);
    }

    public void increment()
    {
        // Example: 3 of 4 steps reports 0.75, and extra increments stay at 1. The callback runs on
        // the incrementing thread.
        target.setProgress(Math.min(1.0, done.incrementAndGet() / (double) totalSteps));
    }

    public int getCount()
    {
        return done.get();
    }
}
