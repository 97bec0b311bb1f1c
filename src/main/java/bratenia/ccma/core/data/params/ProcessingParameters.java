package bratenia.ccma.core.data.params;

import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Immutable processing of a frequency-domain spectrum: frequency offset (points, + moves lines to
 * higher ppm), line broadening (Hz), CSI (reference deconvolution: lines of referenceLineWidth
 * become csiLineWidth; both widths in points), zero- and first-order phase (degrees; the first
 * order grows linearly over the points) and a baseline (processed intensities, or null).
 * Offset and broadening are applied in the time domain: inverse FFT, a phase ramp and an
 * exponential window exp(-pi * LB * t), forward FFT.
 */
public final class ProcessingParameters
{
// ------------------------------ FIELDS ------------------------------
    public static final ProcessingParameters DEFAULT = new ProcessingParameters(0, 0, false, 1, 1, 0, 0, null);

    private final double frequencyOffset;
    private final double lineBroadening;
    private final boolean csiEnabled;
    private final double csiLineWidth;
    private final double referenceLineWidth;
    private final double phase0;
    private final double phase1;
    private final double[] baseline;

// --------------------------- CONSTRUCTORS ---------------------------
    public ProcessingParameters(double frequencyOffset, double lineBroadening, boolean csiEnabled, double csiLineWidth, double referenceLineWidth, double phase0, double phase1, double[] baseline)
    {
        this.frequencyOffset = frequencyOffset;
        this.lineBroadening = lineBroadening;
        this.csiEnabled = csiEnabled;
        this.csiLineWidth = csiLineWidth;
        this.referenceLineWidth = referenceLineWidth;
        this.phase0 = phase0;
        this.phase1 = phase1;
        // Cloned here and in getBaseline, so no caller can alter the baseline of a shared instance
        // such as DEFAULT.
        this.baseline = (baseline == null) ? null : baseline.clone();
    }

    public ProcessingParameters(ProcessingParameters other)
    {
        this(other.frequencyOffset, other.lineBroadening, other.csiEnabled, other.csiLineWidth, other.referenceLineWidth, other.phase0, other.phase1, other.baseline);
    }

// -------------------------- ACCESSOR METHODS --------------------------
    public double getFrequencyOffset()
    {
        return frequencyOffset;
    }

    public double getLineBroadening()
    {
        return lineBroadening;
    }

    public boolean isCsiEnabled()
    {
        return csiEnabled;
    }

    public double getCsiLineWidth()
    {
        return csiLineWidth;
    }

    public double getReferenceLineWidth()
    {
        return referenceLineWidth;
    }

    public double getPhase0()
    {
        return phase0;
    }

    public double getPhase1()
    {
        return phase1;
    }

    /**
     * The baseline (a copy), or null when none is set.
     */
    public double[] getBaseline()
    {
        return (baseline == null) ? null : baseline.clone();
    }

    public boolean hasBaseline()
    {
        return baseline != null;
    }

    public ProcessingParameters withFrequencyOffset(double value)
    {
        return new ProcessingParameters(value, lineBroadening, csiEnabled, csiLineWidth, referenceLineWidth, phase0, phase1, baseline);
    }

    public ProcessingParameters withLineBroadening(double value)
    {
        return new ProcessingParameters(frequencyOffset, value, csiEnabled, csiLineWidth, referenceLineWidth, phase0, phase1, baseline);
    }

    public ProcessingParameters withCsiEnabled(boolean value)
    {
        return new ProcessingParameters(frequencyOffset, lineBroadening, value, csiLineWidth, referenceLineWidth, phase0, phase1, baseline);
    }

    public ProcessingParameters withCsiLineWidth(double value)
    {
        return new ProcessingParameters(frequencyOffset, lineBroadening, csiEnabled, value, referenceLineWidth, phase0, phase1, baseline);
    }

    public ProcessingParameters withReferenceLineWidth(double value)
    {
        return new ProcessingParameters(frequencyOffset, lineBroadening, csiEnabled, csiLineWidth, value, phase0, phase1, baseline);
    }

    public ProcessingParameters withPhase(double zeroOrder, double firstOrder)
    {
        return new ProcessingParameters(frequencyOffset, lineBroadening, csiEnabled, csiLineWidth, referenceLineWidth, zeroOrder, firstOrder, baseline);
    }

    /**
     * Null removes the baseline; otherwise the array is cloned again by the constructor.
     */
    public ProcessingParameters withBaseline(double[] value)
    {
        return new ProcessingParameters(frequencyOffset, lineBroadening, csiEnabled, csiLineWidth, referenceLineWidth, phase0, phase1, value);
    }

// -------------------------- OTHER METHODS --------------------------
    /**
     * Applies the parameters to raw frequency-domain data (the inputs are not changed) and returns
     * {real, imaginary}. pointsPerHz = points / sweep width.
     */
    public double[][] process(double[] real, double[] imaginary, double pointsPerHz, boolean withBaseline)
    {
        int n = real.length;
        // Work on copies. imaginary must be at least as long as real.
        double[][] ri = {real.clone(), imaginary.clone()};
        // Skipped when both are zero, which leaves the data exactly as given.
        if (phase0 != 0 || phase1 != 0)
            {
            for (int k = 0; k < n; k++)
                {
                // Phase rises linearly from phase0 at point 0 towards phase0 + phase1 at point n.
                // For example, n = 1000, phase0 = 10 and phase1 = 90 turn point 500 by 55 degrees.
                double phi = Math.toRadians(phase0 + phase1 * k / n);
                double c = Math.cos(phi);
                double s = Math.sin(phi);
                double re = ri[0][k];
                // Multiplies each point by e^(iφ).
                ri[0][k] = re * c - ri[1][k] * s;
                ri[1][k] = re * s + ri[1][k] * c;
                }
            }
        // total broadening in Hz; CSI turns the reference width into the CSI width
        double lb = lineBroadening + (csiEnabled ? (csiLineWidth - referenceLineWidth) / pointsPerHz : 0.0);
        // For example, a CSI width of 2 and a reference width of 6 points at 0.5 points per Hz
        // give (2 - 6) / 0.5 = -8 Hz. A negative total narrows lines, and the window then grows
        // with t.
        if (lb != 0 || frequencyOffset != 0)
            {
            // Inverse FFT to the time domain, where the window and the phase ramp are plain
            // products.
            fft(ri, true);
            for (int t = 0; t < n; t++)
                {
                // n / pointsPerHz is the sweep width, so t / SW is the time in seconds. For
                // example, SW 5000 Hz, LB 1 Hz and t = 5000 give 1 s and w = e^-π ≈ 0.043.
                double w = Math.exp(-Math.PI * lb * t / (n / pointsPerHz));
                // A ramp of frequencyOffset cycles over n points shifts the spectrum by
                // frequencyOffset points; fractions are allowed.
                double phi = 2 * Math.PI * frequencyOffset * t / n;
                double c = w * Math.cos(phi);
                double s = w * Math.sin(phi);
                double re = ri[0][t];
                ri[0][t] = re * c - ri[1][t] * s;
                ri[1][t] = re * s + ri[1][t] * c;
                }
            fft(ri, false);
            }
        // Subtracted last because it holds processed intensities. A baseline whose length differs
        // from n is not applied.
        if (withBaseline && baseline != null && baseline.length == n)
            {
            for (int k = 0; k < n; k++)
                {
                ri[0][k] -= baseline[k];
                }
            }
        return ri;
    }

    /**
     * The imaginary part that belongs to a real spectrum of a causal signal (Hilbert transform).
     */
    public static double[] imaginaryOf(double[] real)
    {
        int n = real.length;
        // The imaginary input starts at zero.
        double[][] ri = {real.clone(), new double[n]};
        fft(ri, true);
        // Builds the analytic signal. t = 0 is kept once, positive times are doubled, the middle
        // point (n even) is kept once, and the rest are zeroed. For example, n = 8 doubles 1 to 3,
        // keeps 4 and zeroes 5 to 7.
        for (int t = 1; t < n; t++)
            {
            double f = (2 * t < n) ? 2.0 : (2 * t == n) ? 1.0 : 0.0;
            ri[0][t] *= f;
            ri[1][t] *= f;
            }
        fft(ri, false);
        // The imaginary part after the forward transform is the Hilbert transform of the input.
        return ri[1];
    }

    /**
     * In-place transform of {re, im}; inverse divides by n. Radix-2 FFT, a plain DFT otherwise.
     */
    static void fft(double[][] ri, boolean inverse)
    {
        int n = ri[0].length;
        // An empty array is left as it is.
        if (n == 0)
            {
            return;
            }
        // Powers of two, including 1, go to commons-math, which needs such a length. STANDARD
        // scaling divides the inverse by n, as the DFT below does.
        if ((n & (n - 1)) == 0)
            {
            FastFourierTransformer.transformInPlace(ri, DftNormalization.STANDARD, inverse ? TransformType.INVERSE : TransformType.FORWARD);
            return;
            }
        // The exponent's sign is + for the inverse and - for the forward transform.
        double sign = inverse ? 1 : -1;
        double[] cos = new double[n];
        double[] sin = new double[n];
        // Twiddle table. m = j·k mod n indexes it, so j·k never overflows and no angle is
        // recomputed.
        for (int m = 0; m < n; m++)
            {
            cos[m] = Math.cos(2 * Math.PI * m / n);
            sin[m] = sign * Math.sin(2 * Math.PI * m / n);
            }
        double[] re = new double[n];
        double[] im = new double[n];
        for (int k = 0; k < n; k++)
            {
            // The plain DFT costs n² multiply-adds.
            for (int j = 0, m = 0; j < n; j++, m = (m + k) % n)
                {
                re[k] += ri[0][j] * cos[m] - ri[1][j] * sin[m];
                im[k] += ri[0][j] * sin[m] + ri[1][j] * cos[m];
                }
            }
        // Results go to separate arrays first, because every output reads all inputs.
        double scale = inverse ? 1.0 / n : 1.0;
        for (int k = 0; k < n; k++)
            {
            ri[0][k] = re[k] * scale;
            ri[1][k] = im[k] * scale;
            }
    }
}
