/*
 * Fixed pair of text and StatusType that DecoratedWizardStep.setStatusMessage shows; nulls are
 * kept as given.
 */
package bratenia.ccma.core.gui.fields.status;

/**
 * A status line text and its kind.
 */
public final class StatusMessage
{
    private final String text;
    private final StatusType type;

    public StatusMessage(String text, StatusType type)
    {
        this.text = text;
        this.type = type;
    }

    public String getText()
    {
        return text;
    }

    public StatusType getType()
    {
        return type;
    }
}
