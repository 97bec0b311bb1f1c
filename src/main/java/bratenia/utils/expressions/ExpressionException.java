package bratenia.utils.expressions;

/** A formula that cannot be parsed or evaluated. */
public class ExpressionException extends IllegalArgumentException
{
    /**
     * Unchecked; callers catching IllegalArgumentException also catch this.
     */
    public ExpressionException(String message)
    {
        super(message);
    }
}
