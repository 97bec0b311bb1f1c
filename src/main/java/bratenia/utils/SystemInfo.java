/*
 * Reports the number of processors available to the JVM, as Runtime gives it.
 */
package bratenia.utils;

/** Facts about the machine. */
public final class SystemInfo
{
    private SystemInfo()
    {
    }

    public static int getAvailableCpus()
    {
        return Runtime.getRuntime().availableProcessors();
    }
}
