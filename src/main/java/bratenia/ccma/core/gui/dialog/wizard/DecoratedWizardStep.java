/*
 * A wizard step that keeps a busy flag and a list of listeners. setBusy, called by WizardTask on
 * the FX thread, records the flag, shows the busy message when turning busy, notifies the
 * listeners through stepShown and then refreshes the wizard. The listener list is copy-on-write,
 * so adding or removing a listener during a notification does not disturb the running forEach.
 */
package bratenia.ccma.core.gui.dialog.wizard;

import bratenia.ccma.core.gui.fields.status.StatusMessage;
import bratenia.ccma.core.gui.fields.status.StatusType;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.paint.Color;

/**
 * A wizard step with a status line, a busy state while its WizardTask runs, and wizard listeners
 * (told when the step is shown and when it turns busy or idle).
 */
public class DecoratedWizardStep extends WizardStep
{
    private final List<WizardListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Being volatile, a read of isBusy on any thread sees the latest write.
     */
    private volatile boolean busy;

    public DecoratedWizardStep(String key, Wizard wizard, String title)
    {
        super(key, wizard, title);
    }

    public void setStatus(String text, StatusType type)
    {
        statusLine.setText(text == null ? "" : text);
        // ERR is firebrick, WARN dark orange, and any other type, including OK and null, dark
        // green.
        statusLine.setTextFill(type == StatusType.ERR ? Color.FIREBRICK : type == StatusType.WARN ? Color.DARKORANGE : Color.DARKGREEN);
    }

    /** Null clears the status line. */
    public void setStatusMessage(StatusMessage message)
    {
        setStatus(message == null ? null : message.getText(), message == null ? StatusType.OK : message.getType());
    }

    @Override
    public boolean isBusy()
    {
        return busy;
    }

    void setBusy(boolean busy, String message)
    {
        this.busy = busy;
        // Turning idle leaves the last message on the status line.
        if (busy)
        {
            setStatus(message, StatusType.OK);
        }
        // Listeners learn of a busy change through the same call as a step being shown.
        stepShown();
        getWizard().refresh();
    }

    @Override
    protected void stepShown()
    {
        listeners.forEach(WizardListener::wizardChanged);
    }

    public void addWizardListener(WizardListener listener)
    {
        listeners.add(listener);
    }

    public void removeWizardListener(WizardListener listener)
    {
        listeners.remove(listener);
    }
}
