package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;

/**
 * A page of the wizard its model belongs to, keyed, with a summary line and a completion flag.
 */
public abstract class Step extends WizardStep
{
	protected Step (final String key, final WizardModel model, final String summary)
	{
		// The step joins the wizard already built on the model, so the Wizard must exist before
		// its steps are made.
		super(key, model.getWizard(), summary);
	}

	public WizardModel getModel ()
	{
		return getWizard().getModel();
	}
}
