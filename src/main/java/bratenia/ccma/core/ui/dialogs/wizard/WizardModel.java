package bratenia.ccma.core.ui.dialogs.wizard;

import bratenia.ccma.core.ui.control.context.DialogOwner;

import java.util.concurrent.Executor;

/**
 * The data a wizard collects; each wizard's model extends it.
 */
public class WizardModel
{

    /** Set by the Wizard made on this model. */
    Wizard wizard;

    // added by PROCESSOR for the batch-process steps (Step.getModel())
    /** The wizard's state object (BatchProcessState for the batch-process wizard); here the model itself. */
    public Object getState()
    {
        return this;
    }

    /** Runs the steps' tasks off the FX thread. */
    public Executor getTaskRunner()
    {
        // Null until a Wizard is built on this model.
        return wizard.getTaskRunner();
    }

    public DialogOwner getDialogOwner()
    {
        // Resolved on each call, so it gives the stage once shown and null before that.
        return wizard::getWindow;
    }

    public Wizard getWizard()
    {
        return wizard;
    }
}
