package bratenia.utils.progress;

/** Asked by long computations whether to stop. */
@FunctionalInterface
public interface CancelMonitor
{
    /**
     * A monitor that never asks to stop.
     */
    CancelMonitor NONE = () -> false;

    boolean isCancelled();
}
