/*
 * An immutable closed interval of doubles with containment, intersection, rounding to point
 * indices, merging of collections and a text form. The constructor orders the two ends, so min is
 * never greater than max for ordinary numbers. format writes "min-max" with at most six decimals,
 * the form MessageUtils.parseRanges reads back, while toString writes "[min, max]" for display.
 * Equality compares ends with Double.compare.
 */
package bratenia.utils.range;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** An immutable closed interval [min, max]; the constructor orders its two ends. */
public final class DoubleRange
{
    public static final DoubleRange FULL = new DoubleRange(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);

    private final double min;
    private final double max;

    public DoubleRange(double a, double b)
    {
        // Ends may come in either order: new DoubleRange(5, 4) is [4, 5].
        this.min = Math.min(a, b);
        this.max = Math.max(a, b);
    }

    public double getMin()
    {
        return min;
    }

    public double getMax()
    {
        return max;
    }

    public double getLength()
    {
        // Infinite for FULL.
        return max - min;
    }

    public boolean contains(double value)
    {
        // Both ends count as inside; NaN is never inside.
        return value >= min && value <= max;
    }

    /** The common part, or null when the two ranges are disjoint. */
    public DoubleRange intersect(DoubleRange other)
    {
        double lo = Math.max(min, other.min);
        double hi = Math.min(max, other.max);
        // Ranges that only touch share one point: [1, 2] and [2, 3] give [2, 2]; a gap gives null.
        return lo <= hi ? new DoubleRange(lo, hi) : null;
    }

    /** Point indices covered (ends rounded; infinite ends saturate). */
    public IntRange toIntRange()
    {
        // Math.rint rounds halves to even (2.5 to 2, 3.5 to 4), and the int cast turns infinite
        // ends into Integer.MIN_VALUE and Integer.MAX_VALUE.
        return new IntRange((int) Math.rint(min), (int) Math.rint(max));
    }

    public IntRange toPointBounds()
    {
        // Gives the same bounds as toIntRange.
        return toIntRange();
    }

    /** Sorted ranges with overlapping or touching ones merged. */
    public static Collection<DoubleRange> simplify(Collection<DoubleRange> ranges)
    {
        List<DoubleRange> sorted = new ArrayList<>();
        // Null entries are skipped and the sort works on a new list, leaving the input as it was.
        ranges.stream().filter(Objects::nonNull).forEach(sorted::add);
        sorted.sort(Comparator.comparingDouble(DoubleRange::getMin));
        List<DoubleRange> result = new ArrayList<>();
        DoubleRange current = null;
        for (DoubleRange r : sorted)
        {
            // A range starting at or before the current end is merged; taking the larger max keeps
            // nested ranges whole: [1, 5], [2, 3], [5, 6], [8, 9] give [1, 6] and [8, 9].
            if (current != null && r.min <= current.max)
            {
                current = new DoubleRange(current.min, Math.max(current.max, r.max));
            }
            else
            {
                if (current != null)
                {
                    result.add(current);
                }
                current = r;
            }
        }
        if (current != null)
        {
            result.add(current);
        }
        return result;
    }

    /** "min-max", the form MessageUtils.parseRanges reads back. */
    public String format()
    {
        return format(min) + "-" + format(max);
    }

    static String format(double v)
    {
        if (Double.isNaN(v) || Double.isInfinite(v))
        {
            return Double.toString(v);
        }
        // The exact binary value is rounded half-up to six decimals and trailing zeros are
        // stripped; toPlainString avoids exponent form, so 100.0 gives "100", 0.1 gives "0.1" and
        // 1e-7 gives "0".
        String s = new BigDecimal(v).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return s.equals("-0") ? "0" : s;
    }

    @Override
    public boolean equals(Object o)
    {
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, matching the hash from
        // Objects.hash.
        return o instanceof DoubleRange && Double.compare(min, ((DoubleRange) o).min) == 0
            && Double.compare(max, ((DoubleRange) o).max) == 0;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(min, max);
    }

    @Override
    public String toString()
    {
        return "[" + format(min) + ", " + format(max) + "]";
    }
}
