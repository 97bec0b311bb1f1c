package bratenia.ccma.core.ui.dialogs.wizard;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * One page of a Wizard: its summary is the page's heading. A step is complete unless it says not.
 */
public class WizardStep extends StackPane
{
    /** Shown under the page. */
    protected final Label statusLine = new Label();
    final String summary;
    boolean finalStep;
    private final String key;
    private final Wizard wizard;
    /**
     * volatile because tasks may set completion from worker threads; refresh then moves to the FX
     * thread.
     */
    private volatile boolean complete = true;

    public WizardStep(String key, Wizard wizard, String summary)
    {
        this.key = key;
        // wizard must not be null; setComplete and setFinalStep call refresh on it.
        this.wizard = wizard;
        this.summary = summary;
        setAlignment(Pos.TOP_LEFT);
        setPadding(new Insets(8, 0, 8, 0));
    }

    public String getKey()
    {
        return key;
    }

    public Wizard getWizard()
    {
        return wizard;
    }

    public boolean isComplete()
    {
        return complete;
    }

    public void setComplete(boolean complete)
    {
        this.complete = complete;
        // Refreshing after every change keeps Next and Finish in line with the flag.
        wizard.refresh();
    }

    /** Finish is offered on a final step (and on the last one). */
    public void setFinalStep(boolean finalStep)
    {
        this.finalStep = finalStep;
        wizard.refresh();
    }

    public boolean isBusy()
    {
        // Override to report running work; while any step is busy, every navigation button is
        // disabled.
        return false;
    }

    /** Called when the step becomes the wizard's page. */
    protected void stepShown()
    {
    }

    /** Called by the wizard when it closes. */
    protected void dispose()
    {
    }
}
