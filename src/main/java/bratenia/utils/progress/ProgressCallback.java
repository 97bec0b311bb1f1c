package bratenia.utils.progress;

/** Receives progress as a fraction from 0 to 1. */
@FunctionalInterface
public interface ProgressCallback
{
    /**
     * Drops every report.
     */
    ProgressCallback IGNORE = fraction -> { };

    void setProgress(double fraction);
}
