/*
 * Text helpers for messages and logs: formatting that leaves an argument-less pattern untouched,
 * fixed-width banners, a search for every occurrence of a substring, and parsing of range lists
 * into DoubleRange values through the RANGE pattern.
 */
package bratenia.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bratenia.utils.log.AppLog;
import bratenia.utils.range.DoubleRange;

/** Text helpers for messages and logs. */
public final class MessageUtils
{
    /**
     * One number: optional sign, then Infinity, digits with an optional fraction, or a fraction
     * alone, each with an optional exponent; "-1.5e3", ".5" and "+Infinity" all match, "NaN" does
     * not.
     */
    private static final String NUMBER = "([+-]?(?:Infinity|\\d+(?:\\.\\d*)?(?:[eE][+-]?\\d+)?|\\.\\d+(?:[eE][+-]?\\d+)?))";
    /**
     * Two numbers joined by '-' or ':' with optional spaces; because the sign belongs to the
     * number, "-0.2--0.1" reads as -0.2 and -0.1.
     */
    private static final Pattern RANGE = Pattern.compile("\\s*" + NUMBER + "\\s*(?:-|:)\\s*" + NUMBER + "\\s*");
    private static final int BANNER_WIDTH = 60;

    private MessageUtils()
    {
    }

    /** String.format, except that a pattern given no arguments comes back unchanged. */
    public static String format(String pattern, Object... args)
    {
        // Without arguments the pattern is not passed to String.format, so a lone '%' in it causes
        // no format error.
        return args == null || args.length == 0 ? pattern : String.format(pattern, args);
    }

    public static String banner(String title)
    {
        return bannerWith(title, '=');
    }

    /** The title centred in a line of fill characters. */
    public static String bannerWith(String title, char fill)
    {
        String middle = isBlank(title) ? "" : " " + title.trim() + " ";
        // Each side is half of what the title leaves of 60 characters, but at least 3: the title
        // "Run" gives the middle " Run " (5), sides of 27, and a 59-character line.
        int side = Math.max(3, (BANNER_WIDTH - middle.length()) / 2);
        String bar = String.valueOf(fill).repeat(side);
        return bar + middle + bar;
    }

    public static boolean isBlank(String text)
    {
        return text == null || text.isBlank();
    }

    /** Every index where sub starts in text. */
    public static List<Integer> indexesOf(String text, String sub)
    {
        List<Integer> result = new ArrayList<>();
        if (text != null && sub != null && !sub.isEmpty())
        {
            // The search restarts one character after each hit, so overlapping matches count: "aa"
            // in "aaa" gives 0 and 1.
            for (int i = text.indexOf(sub); i >= 0; i = text.indexOf(sub, i + 1))
            {
                result.add(i);
            }
        }
        return result;
    }

    /** Reads "4.7-5.0, 0.0-0.2" (also ';' between ranges, ':' inside); bad parts are logged and skipped. */
    public static DoubleRange[] parseRanges(String text)
    {
        List<DoubleRange> ranges = new ArrayList<>();
        if (!isBlank(text))
        {
            // Splits on ',' or ';'; "4.7-5.0; 0.0:0.2" yields [4.7, 5.0] and [0.0, 0.2], and "5-4"
            // yields [4, 5] because DoubleRange orders its ends.
            for (String part : text.split("[,;]"))
            {
                if (part.isBlank())
                {
                    continue;
                }
                Matcher m = RANGE.matcher(part);
                if (m.matches())
                {
                    ranges.add(new DoubleRange(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))));
                }
                else
                {
                    // A part that does not match is only logged, so one bad part does not lose the
                    // others.
                    AppLog.warn("ignored range '" + part.trim() + "' in '" + text + "'");
                }
            }
        }
        return ranges.toArray(DoubleRange[]::new);
    }
}
