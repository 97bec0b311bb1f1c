/*
 * Shows a modal window that pages through the registered steps with Back and Next and reports
 * whether it ended by Finish. Steps call refresh whenever their state changes, and refresh
 * recomputes the enabled buttons and, on first use, opens step 0. On the FX thread getWizardModel
 * blocks in showAndWait; elsewhere it queues the show on JobQueue and waits on a future completed
 * when the stage hides.
 */
package bratenia.ccma.core.ui.dialogs.wizard;

import bratenia.utils.jobs.JobQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A modal wizard of steps over one model. getWizardModel() shows it and blocks the caller until
 * Finish (the model) or Cancel (null). It may be built off the FX thread; its window is made when shown.
 */
public class Wizard
{
    private final WizardModel model;
    private final String title;
    private final boolean compact;
    private final Window owner;
    private final List<WizardStep> steps = new ArrayList<>();
    /**
     * One daemon thread runs the step tasks in submission order and does not keep the JVM alive on
     * its own.
     */
    private final ExecutorService taskRunner = Executors.newSingleThreadExecutor(r ->
    {
        Thread thread = new Thread(r, "wizard-task");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because getWindow, reached through the model's dialog owner, may be read on worker
     * threads while show assigns it on the FX thread.
     */
    private volatile Stage stage;
    private BorderPane page;
    private Label heading;
    private Button back;
    private Button next;
    private Button finish;
    /**
     * Stays -1 until the first page is shown; refresh takes a negative value as the signal to go
     * to step 0.
     */
    private int current = -1;
    private boolean finished;

    public Wizard(WizardModel model, String title, boolean compact, Window owner)
    {
        this.model = model;
        this.title = title;
        this.compact = compact;
        this.owner = owner;
        // Set before any step exists, so a Step constructor can reach the wizard through
        // model.getWizard.
        model.wizard = this;
    }

    public WizardModel getModel()
    {
        return model;
    }

    public WizardModel getWizardModel()
    {
        if (Platform.isFxApplicationThread())
        {
            show().showAndWait();
            // Only Finish sets finished to true; Cancel and the window's close request both end
            // with null here.
            return finished ? model : null;
        }
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        // queued after the steps' creation job, so the steps are there
        JobQueue.enqueue(() ->
        {
            try
            {
                show().setOnHidden(e -> done.complete(finished));
                stage.show();
            }
            catch (RuntimeException e)
            {
                // A failed build still completes the future with false, so the waiting caller gets
                // null instead of blocking forever.
                done.complete(false);
                throw e;
            }
        });
        return done.join() ? model : null;
    }

    /** On the FX thread. */
    public void addStep(WizardStep step)
    {
        steps.add(step);
        refresh();
    }

    /** Runs the steps' tasks (WizardTask) off the FX thread, one at a time. */
    public Executor getTaskRunner()
    {
        return taskRunner;
    }

    public Window getWindow()
    {
        return stage;
    }

    private Stage show()
    {
        heading = new Label();
        heading.setStyle("-fx-font-weight: bold; -fx-font-size: 1.2em;");
        back = new Button("< Back");
        next = new Button("Next >");
        finish = new Button("Finish");
        Button cancel = new Button("Cancel");
        back.setOnAction(e -> go(current - 1));
        next.setOnAction(e -> go(current + 1));
        finish.setOnAction(e -> close(true));
        cancel.setOnAction(e -> close(false));
        HBox buttons = new HBox(8, back, next, finish, cancel);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        // The bottom VBox holds the step's status line at index 0 above the buttons; go swaps that
        // child for each page.
        page = new BorderPane(null, heading, null, new VBox(8, new Label(), buttons), null);
        page.setPadding(new Insets(12));
        stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(owner);
        stage.setTitle(title);
        stage.setScene(new Scene(page, compact ? 560 : 720, 460));
        stage.setOnCloseRequest(e -> close(false));
        refresh();
        return stage;
    }

    private void go(int index)
    {
        current = index;
        WizardStep step = steps.get(index);
        heading.setText(step.summary);
        page.setCenter(step);
        ((VBox) page.getBottom()).getChildren().set(0, step.statusLine);
        step.stepShown();
        refresh();
    }

    /** Updates the buttons from the steps' states; from any thread. */
    public void refresh()
    {
        if (!Platform.isFxApplicationThread())
        {
            Platform.runLater(this::refresh);
            return;
        }
        // Before show builds the buttons there is nothing to update; steps added earlier are
        // picked up by the refresh at the end of show.
        if (stage == null || steps.isEmpty())
        {
            return;
        }
        if (current < 0)
        {
            go(0);
            return;
        }
        WizardStep step = steps.get(current);
        boolean busy = steps.stream().anyMatch(WizardStep::isBusy);
        back.setDisable(busy || current == 0);
        // On step 1 of 3 with that step complete and no step busy, Next is enabled; on the last
        // step it never is.
        next.setDisable(busy || current == steps.size() - 1 || !step.isComplete());
        // Finish needs this page to be final or last, and every step complete, not just the
        // current one.
        finish.setDisable(busy || !(step.finalStep || current == steps.size() - 1) || !steps.stream().allMatch(WizardStep::isComplete));
    }

    private void close(boolean done)
    {
        finished = done;
        steps.forEach(WizardStep::dispose);
        taskRunner.shutdown();
        stage.close();
    }
}
