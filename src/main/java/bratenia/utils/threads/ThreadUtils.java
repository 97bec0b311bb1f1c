/*
 * Forwards runAndWait unchanged to FxUtils, so both behave identically.
 */
package bratenia.utils.threads;

/** The same as FxUtils. */
public final class ThreadUtils
{
    private ThreadUtils()
    {
    }

    public static void runAndWait(Runnable body)
    {
        FxUtils.runAndWait(body);
    }
}
