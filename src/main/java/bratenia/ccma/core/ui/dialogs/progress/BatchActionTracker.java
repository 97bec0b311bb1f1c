/*
 * Builds a small progress stage on the FX thread and gives worker threads three ways into it: a
 * message setter, a progress callback and a cancel token. open returns only after build has made
 * the widgets, and later updates are queued through runLater. The volatile flags are the state
 * shared across threads: cancelled is set by Stop or a close request and read by the token, and
 * closed stops a pending show.
 */
package bratenia.ccma.core.ui.dialogs.progress;

import bratenia.utils.progress.CancelMonitor;
import bratenia.utils.progress.ProgressCallback;
import bratenia.utils.threads.FxUtils;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * The progress window of a batch run, callable from any thread: a message, a progress bar and
 * (STOP) a Stop button that sets the cancel token. Delayed, it shows only if still open after a
 * moment. NONE shows nothing and is never cancelled.
 */
public class BatchActionTracker
{
    public enum ButtonMode
    {
        NONE, STOP
    }

    /**
     * NONE never runs build, so stage, label and bar stay null, and the null checks in setMessage,
     * getProgressTarget and close make every call on it do nothing.
     */
    public static final BatchActionTracker NONE = new BatchActionTracker();

    private volatile boolean cancelled;
    private volatile boolean closed;
    private Stage stage;
    private Label label;
    private ProgressBar bar;

    protected BatchActionTracker()
    {
    }

    public static BatchActionTracker open(String message, Window owner, ButtonMode mode, boolean delayed)
    {
        BatchActionTracker tracker = new BatchActionTracker();
        FxUtils.runAndWait(() -> tracker.build(message, owner, mode, delayed));
        return tracker;
    }

    private void build(String message, Window owner, ButtonMode mode, boolean delayed)
    {
        label = new Label(message);
        bar = new ProgressBar(0);
        bar.setPrefWidth(360);
        VBox box = new VBox(10, label, bar);
        if (mode == ButtonMode.STOP)
        {
            Button stop = new Button("Stop");
            stop.setOnAction(e ->
            {
                // Cancelling only sets the flag; the worker sees it only when it polls
                // getCancelToken.
                cancelled = true;
                stop.setDisable(true);
            });
            box.getChildren().add(stop);
        }
        box.setPadding(new Insets(16));
        stage = new Stage();
        stage.initOwner(owner);
        stage.setTitle(message);
        stage.setScene(new Scene(box));
        stage.setOnCloseRequest(e -> cancelled = true);
        // Both modes show from the same pause handler; when delayed, work that closes within 800
        // ms never shows the window.
        PauseTransition pause = new PauseTransition(Duration.millis(delayed ? 800 : 1));
        pause.setOnFinished(e ->
        {
            // close can run before the pause ends; this flag keeps the stage from appearing
            // afterwards.
            if (!closed)
            {
                stage.show();
            }
        });
        pause.play();
    }

    public void setMessage(String message)
    {
        if (label != null)
        {
            FxUtils.runLater(() -> label.setText(message));
        }
    }

    public CancelMonitor getCancelToken()
    {
        return () -> cancelled;
    }

    public ProgressCallback getProgressTarget()
    {
        return fraction ->
        {
            if (bar != null)
            {
                FxUtils.runLater(() -> bar.setProgress(fraction));
            }
        };
    }

    /** May be called more than once. */
    public void close()
    {
        closed = true;
        if (stage != null)
        {
            FxUtils.runLater(stage::close);
        }
    }
}
