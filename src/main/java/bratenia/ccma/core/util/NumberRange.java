package bratenia.ccma.core.util;

/**
 * The allowed values of a number field: bounds and the digits shown before and after the point.
 */
public final class NumberRange
{
    private final double min;
    private final double max;
    private final int integerDigits;
    private final int fractionDigits;

    private NumberRange(double min, double max, int integerDigits, int fractionDigits)
    {
        this.min = min;
        this.max = max;
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;
    }

    /**
     * Stored as given. of(0.0, 100.0, 3, 2) allows 0 to 100, with 3 digits before the point and 2
     * after.
     */
    public static NumberRange of(double min, double max, int integerDigits, int fractionDigits)
    {
        return new NumberRange(min, max, integerDigits, fractionDigits);
    }

    public double getMin()
    {
        return min;
    }

    public double getMax()
    {
        return max;
    }
}
