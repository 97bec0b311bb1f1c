package bratenia.utils.math;

import java.util.Arrays;

import bratenia.utils.range.IntRange;

/** Small numeric helpers on double arrays. */
public final class ArrayMath
{
    private ArrayMath()
    {
    }

    public static void fill(double[] a, double value)
    {
        Arrays.fill(a, value);
    }

    /** Element-wise product, written into a and returned. */
    public static double[] multiply(double[] a, double[] b)
    {
        // b must be at least as long as a; a is overwritten.
        for (int i = 0; i < a.length; i++)
        {
            a[i] *= b[i];
        }
        return a;
    }

    /** Sums of consecutive groups of binSize values; the last group may be shorter. */
    public static double[] bin(double[] a, int binSize)
    {
        // A bin size below 1 counts as 1. Example: 10 values with binSize 4 give 3 sums over 4, 4
        // and 2 values.
        int size = Math.max(1, binSize);
        double[] result = new double[(a.length + size - 1) / size];
        for (int i = 0; i < a.length; i++)
        {
            result[i / size] += a[i];
        }
        return result;
    }

    public static void scale(double[] a, double factor)
    {
        for (int i = 0; i < a.length; i++)
        {
            a[i] *= factor;
        }
    }

    public static double norm(double[] a)
    {
        double sum = 0;
        for (double v : a)
        {
            sum += v * v;
        }
        return Math.sqrt(sum);
    }

    public static double sum(double[] a)
    {
        // For an empty array the bounds run from 0 to -1 and the sum is 0.
        return sum(a, new IntRange(0, a.length - 1));
    }

    /** Sum over the indices of bounds that lie inside the array. */
    public static double sum(double[] a, IntRange bounds)
    {
        double sum = 0;
        // Bounds outside the array are clipped, not rejected.
        for (int i = Math.max(0, bounds.getStart()); i <= Math.min(a.length - 1, bounds.getEnd()); i++)
        {
            sum += a[i];
        }
        return sum;
    }

    public static double mean(double[] a)
    {
        // An empty array gives NaN rather than a division by zero.
        return a.length == 0 ? Double.NaN : sum(a) / a.length;
    }
}
