package bratenia.ccma.batch;

import bratenia.ccma.core.ui.control.context.DialogOwner;

import javafx.stage.Window;

/**
 * The batch-process wizard: files, phase correction and baseline correction.
 */
public class BatchWizard
{
	public Window getStage ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	public DialogOwner getDialogParent ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}
}
