/*
 * Fits a sum of peaks over a constant baseline to a slice of spectrum data with a
 * Levenberg-Marquardt least-squares optimizer. fitPeaks turns a ppm range into point bounds,
 * builds a starting guess from equal parts of the range and hands it to fit for refinement. The
 * other methods convert ranges between ppm and points and merge excluded regions.
 */
package bratenia.ccma.core.algorithms;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.regions.RegionUtils;
import bratenia.ccma.core.values.FrequencyUnit;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

public final class SpectralRanges
{
    private SpectralRanges()
    {
    }

    /** Each peak as {amplitude, centre in points, width in points}. */
    public static List<double[]> fitPeaks(Spectrum spectrum, DoubleRange range, int peakCount, double baseline,
            boolean lorentzian, boolean fitBaseline)
    {
        double[] data = spectrum.getData();
        IntRange bounds = pointBounds(range, spectrum);
        // start: the highest point of each of peakCount equal parts of the range, its width where it falls to half
        double[] start = new double[3 * peakCount + 1];
        // Part length in points, at least 1; e.g. 100 points and 3 peaks give parts of 33, so the
        // range's last point is not searched for a maximum.
        int part = Math.max(1, bounds.size() / peakCount);
        for (int k = 0; k < peakCount; k++)
        {
            int first = bounds.getStart() + k * part;
            int top = first;
            for (int i = first; i < Math.min(bounds.getEnd() + 1, first + part); i++)
            {
                top = data[i] > data[top] ? i : top;
            }
            // Half height is taken midway between the top and the baseline, not from zero.
            double half = (data[top] + baseline) / 2;
            int left = top;
            int right = top;
            // Walks outward until the data falls to half height or reaches the bounds; a one-point
            // peak still gets width 1 through the max below.
            while (left > bounds.getStart() && data[left] > half)
            {
                left--;
            }
            while (right < bounds.getEnd() && data[right] > half)
            {
                right++;
            }
            start[3 * k] = data[top] - baseline;
            start[3 * k + 1] = top;
            start[3 * k + 2] = Math.max(1, right - left);
        }
        start[3 * peakCount] = baseline;
        double[] fit = fit(data, bounds, start, lorentzian, fitBaseline);
        List<double[]> peaks = new ArrayList<>();
        for (int k = 0; k < peakCount; k++)
        {
            // Only the peak triples are returned; a fitted baseline at the end of fit's result is
            // dropped.
            peaks.add(Arrays.copyOfRange(fit, 3 * k, 3 * k + 3));
        }
        return peaks;
    }

    /**
     * Least squares of peaks (amplitude, centre, full width at half height; points) over a constant, to the data
     * inside the bounds. start holds the peaks then the constant, which stays as it is unless fitted.
     */
    public static double[] fit(double[] data, IntRange bounds, double[] start, boolean lorentzian, boolean fitBaseline)
    {
        int peaks = start.length / 3;
        int from = bounds.getStart();
        MultivariateVectorFunction model = p ->
        {
            double[] y = new double[bounds.size()];
            for (int i = 0; i < y.length; i++)
            {
                // When the baseline is not fitted, p holds only the 3n peak values, so the
                // constant is read from start instead.
                y[i] = fitBaseline ? p[3 * peaks] : start[3 * peaks];
                for (int k = 0; k < peaks; k++)
                {
                    // x is the distance from the centre in half-widths, so both shapes fall to
                    // half their amplitude at x = 1: 1/(1+1) = 0.5 and exp(-ln 2) = 0.5.
                    double x = 2 * (from + i - p[3 * k + 1]) / p[3 * k + 2];
                    y[i] += p[3 * k] * (lorentzian ? 1 / (1 + x * x) : Math.exp(-Math.log(2) * x * x));
                }
            }
            return y;
        };
        // forward differences
        MultivariateMatrixFunction jacobian = p ->
        {
            double[] y = model.value(p);
            double[][] j = new double[y.length][p.length];
            for (int c = 0; c < p.length; c++)
            {
                double[] q = p.clone();
                // The step scales with the parameter but is never below 1e-6, so a parameter of 0
                // still moves; e.g. 500 steps by 5e-4.
                q[c] += 1e-6 * Math.max(1, Math.abs(p[c]));
                double[] yq = model.value(q);
                for (int r = 0; r < y.length; r++)
                {
                    j[r][c] = (yq[r] - y[r]) / (q[c] - p[c]);
                }
            }
            return j;
        };
        // Both limits are 10000; when the optimizer does not converge within them it throws
        // instead of returning a point.
        double[] p = new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder()
                .start(fitBaseline ? start : Arrays.copyOf(start, 3 * peaks)).model(model, jacobian)
                .target(Arrays.copyOfRange(data, from, bounds.getEnd() + 1)).maxEvaluations(10000).maxIterations(10000).build())
                .getPoint().toArray();
        for (int k = 0; k < peaks; k++)
        {
            // The shape uses only x squared, so a negative width fits the same as its absolute
            // value; only the sign is dropped.
            p[3 * k + 2] = Math.abs(p[3 * k + 2]);
        }
        return p;
    }

    /** The point indices of a ppm range, inside the spectrum. */
    public static IntRange pointBounds(DoubleRange range, Spectrum spectrum)
    {
        return convertRange(range, FrequencyUnit.PPM, FrequencyUnit.PTS, spectrum).toPointBounds().clipTo(new IntRange(0, spectrum.getPointCount() - 1));
    }

    /** The spectrum's deleted regions in ppm, merged. */
    public static Collection<DoubleRange> getSimplifiedDelRanges(Spectrum spectrum)
    {
        return DoubleRange.simplify(RegionUtils.getExclusionRegions(spectrum));
    }

    public static DoubleRange convertRange(DoubleRange range, FrequencyUnit from, FrequencyUnit to, Spectrum spectrum)
    {
        return RegionUtils.convertRange(range, from, to, spectrum);
    }
}
