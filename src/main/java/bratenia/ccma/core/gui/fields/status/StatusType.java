/*
 * Status severity; DecoratedWizardStep gives ERR, WARN and OK different colours.
 */
package bratenia.ccma.core.gui.fields.status;

public enum StatusType
{
    OK, WARN, ERR
}
