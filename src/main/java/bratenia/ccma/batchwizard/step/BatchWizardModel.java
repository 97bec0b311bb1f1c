package bratenia.ccma.batchwizard.step;

import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;

/**
 * The model of the batch-process wizard; its state is a BatchProcessState.
 */
public class BatchWizardModel extends WizardModel
{
	public boolean isComplete (final String stepKey)
	{
		throw new UnsupportedOperationException("[batch-process]");
	}
}
