package bratenia.utils;

/** Optional features; on unless the system property ccma.features is "false". */
public final class Features
{
    private Features()
    {
    }

    public static boolean isEnabled()
    {
        // An absent property or any other value enables; "FALSE" in any case disables.
        return !"false".equalsIgnoreCase(System.getProperty("ccma.features"));
    }
}
