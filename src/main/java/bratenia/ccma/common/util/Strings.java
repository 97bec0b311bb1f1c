package bratenia.ccma.common.util;

/** String helpers. */
public final class Strings
{
    private Strings()
    {
    }

    /** String.format, except that a template given no arguments comes back unchanged. */
    public static String printf(String format, Object... args)
    {
        // With no arguments the template is never parsed, so a lone % comes back as is instead of
        // throwing.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
