package bratenia.ccma.core.ui.dialogs.wizard;

import bratenia.ccma.core.ui.control.context.DialogOwner;

import java.util.concurrent.Executor;

/**
 * The data a wizard collects; each wizard's model extends it.
 */
public class WizardModel
{

    // added by PROCESSOR for the batch-process steps (Step.getModel())
    /** The wizard's state object (BatchProcessState for the batch-process wizard). */
    public Object getState()
    {
        throw new UnsupportedOperationException("[batch-process]");
    }

    /** Runs the steps' tasks off the FX thread. */
    public Executor getTaskRunner()
    {
        throw new UnsupportedOperationException("[batch-process]");
    }

    public DialogOwner getDialogOwner()
    {
        throw new UnsupportedOperationException("[batch-process]");
    }
}
