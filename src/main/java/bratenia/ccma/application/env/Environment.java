package bratenia.ccma.application.env;

/** Settings given at start: a system property, else an environment variable (also as NAME_WITH_UNDERSCORES). */
public final class Environment
{
    private Environment()
    {
    }

    /** The value, or the literal "" when unset. */
    public static String getValue(String key)
    {
        String value = System.getProperty(key);
        if (value == null)
        {
            value = System.getenv(key);
        }
        if (value == null)
        {
            // Last try: every character that is not an ASCII letter or digit becomes '_', then
            // upper case. For example, ccma.home gives CCMA_HOME.
            value = System.getenv(key.replaceAll("[^A-Za-z0-9]", "_").toUpperCase());
        }
        // A value set to the empty string counts as unset.
        return value == null || value.isEmpty() ? "" : value;
    }
}
