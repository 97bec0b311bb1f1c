package bratenia.ccma.application.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;

/** Number formats for display; each call gives a new (not thread-safe) instance. */
public final class NumberFormats
{
    private NumberFormats()
    {
    }

    /** Plain decimal with up to four fraction digits, e.g. 1.5 or 0.0125. */
    public static Format decimal()
    {
        // Locale.ROOT keeps '.' as the separator in every user locale; beyond four digits it
        // rounds, so 0.00004 gives 0.
        return new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
    }
}
