/*
 * Interpolates linearly between neighbouring samples and clamps positions outside the data to its
 * end values.
 */
package bratenia.ccma.core.computation.fitting.peaks;

/**
 * Values of sampled data between its points, by linear interpolation.
 */
public final class PeakInterpolator
{
    private final double[] data;

    public PeakInterpolator(double[] data)
    {
        this.data = data;
    }

    public double valueAt(double point)
    {
        int last = data.length - 1;
        if (point <= 0 || last < 1)
        {
            return last < 0 ? 0.0 : data[0];
        }
        if (point >= last)
        {
            return data[last];
        }
        // e.g. point 2.25 gives data[2] + 0.25 * (data[3] - data[2]).
        int i = (int) point;
        return data[i] + (point - i) * (data[i + 1] - data[i]);
    }
}
