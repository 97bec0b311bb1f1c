package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;

import javafx.scene.layout.StackPane;

/**
 * A page of a wizard, keyed, with a summary line and a completion flag.
 */
public abstract class Step extends StackPane
{
	protected Step (final String key, final WizardModel model, final String summary)
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	public WizardModel getModel ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	public String getKey ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	public void setComplete (final boolean complete)
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	/** Called when the wizard closes. */
	protected void dispose ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}
}
