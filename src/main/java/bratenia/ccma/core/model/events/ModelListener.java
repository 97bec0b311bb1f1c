package bratenia.ccma.core.model.events;

/**
 * Told after any change of a model; the argument names what changed.
 */
@FunctionalInterface
public interface ModelListener
{
    /**
     * Listeners must check the change argument's type themselves.
     */
    void modelChanged(Object change);
}
