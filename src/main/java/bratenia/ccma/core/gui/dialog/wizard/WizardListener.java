/*
 * Called when a decorated step is shown or turns busy.
 */
package bratenia.ccma.core.gui.dialog.wizard;

public interface WizardListener
{
    void wizardChanged();
}
