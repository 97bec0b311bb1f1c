package bratenia.utils.status;

/** A program-wide busy flag; setting it fires nothing. */
public final class Busy
{
    /**
     * Volatile, so a value set on one thread is seen by readers on any other.
     */
    private static volatile boolean busy;

    private Busy()
    {
    }

    public static void set(boolean value)
    {
        busy = value;
    }

    public static boolean isBusy()
    {
        return busy;
    }
}
