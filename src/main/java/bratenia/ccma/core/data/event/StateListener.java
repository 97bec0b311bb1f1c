package bratenia.ccma.core.data.event;

/**
 * Told when a part of a state or model changes; the argument names what changed.
 */
@FunctionalInterface
public interface StateListener
{
    /**
     * The type of change depends on the sender.
     */
    void stateChanged(Object change);
}
