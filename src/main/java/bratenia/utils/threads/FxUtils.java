package bratenia.utils.threads;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javafx.application.Platform;

/** Hops to the FX thread. */
public final class FxUtils
{
    private FxUtils()
    {
    }

    public static void runLater(Runnable body)
    {
        // Always queued, even on the FX thread, so body runs after the current event.
        Platform.runLater(body);
    }

    /** Runs body on the FX thread: inline when already there or when no FX toolkit runs, else later. */
    public static void runOnFx(Runnable body)
    {
        // Platform.runLater throws IllegalStateException when no FX toolkit runs; body then runs
        // inline on the calling thread.
        try
        {
            if (!Platform.isFxApplicationThread())
            {
                Platform.runLater(body);
                return;
            }
        }
        catch (IllegalStateException e)
        {
            // No FX toolkit is running.
        }
        body.run();
    }

    /** Runs body on the FX thread and waits for it (inline when already there); its exception is rethrown. */
    public static void runAndWait(Runnable body)
    {
        // On the FX thread the body runs inline, because waiting there for a queued body would
        // block the very queue it needs.
        if (Platform.isFxApplicationThread())
        {
            body.run();
            return;
        }
        // Unlike runOnFx, a caller off the FX thread needs a running FX toolkit, because
        // Platform.runLater throws without one.
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() ->
        {
            try
            {
                body.run();
                done.complete(null);
            }
            catch (Throwable t)
            {
                // The future completes on both paths, so join() cannot hang when body throws.
                done.completeExceptionally(t);
            }
        });
        try
        {
            done.join();
        }
        catch (CompletionException e)
        {
            // join() wraps failures in CompletionException; it is unwrapped so callers get the
            // body's own RuntimeException or Error.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error)
            {
                throw (Error) cause;
            }
            // Any other cause stays wrapped.
            throw e;
        }
    }
}
