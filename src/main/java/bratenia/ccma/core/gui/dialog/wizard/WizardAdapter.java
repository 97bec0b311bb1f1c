/*
 * Listener that ignores wizard changes, for subclasses to override selectively.
 */
package bratenia.ccma.core.gui.dialog.wizard;

public class WizardAdapter implements WizardListener
{
    @Override
    public void wizardChanged()
    {
    }
}
