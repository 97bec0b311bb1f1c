/*
 * Detects macOS from the os.name system property; a missing property counts as not Mac.
 */
package bratenia.utils;

/** Operating-system checks. */
public final class PlatformUtils
{
    private PlatformUtils()
    {
    }

    public static boolean isMac()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }
}
