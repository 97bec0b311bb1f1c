package bratenia.ccma.batchwizard.step;

import bratenia.ccma.batch.BatchWizard;
import bratenia.ccma.batch.wizard.BatchEditModel;

/**
 * The model of the batch-process wizard: the chosen files (as a batch's) and, as its state, a BatchProcessState.
 */
public class BatchWizardModel extends BatchEditModel
{
	/**
	 * One state per model for its whole life; getState always returns this instance.
	 */
	private final BatchProcessState state = new BatchProcessState();

	@Override
	public BatchProcessState getState ()
	{
		return state;
	}

	/** The baseline page needs baseline settings; the phase page is always complete. */
	public boolean isComplete (final String stepKey)
	{
		// Any key other than the baseline page's counts as complete.
		return !"bcSettingsStep".equals(stepKey) || state.getBaselineSettings() != null;
	}

	/** Adds the phase and baseline pages to the wizard; on the FX thread. */
	public void addSteps (final BatchWizard wizard)
	{
		// The phase page is added before the baseline page, so it is shown first.
		wizard.addStep(new ApSettingsStep(this));
		wizard.addStep(new BcSettingsStep(wizard, this));
	}
}
