/*
 * General helpers; same compares with Objects.equals, so two nulls count as equal.
 */
package bratenia.utils;

import java.util.Objects;

/** General helpers. */
public final class Utils
{
    private Utils()
    {
    }

    /** Null-safe equality. */
    public static boolean same(Object a, Object b)
    {
        return Objects.equals(a, b);
    }
}
