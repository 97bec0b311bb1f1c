package bratenia.ccma.core.model.spectrum;

import bratenia.ccma.core.data.params.ProcessingParameters;
import bratenia.ccma.core.values.FrequencyUnit;

import java.util.Objects;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A spectrum: raw complex points, axis and processing, plus the processed real and imaginary
 * parts (made on demand, or by process()). Axis: ppm(p) = startPpm + p / pointsPerPpm.
 */
public class Spectrum implements SpectrumData
{
// ------------------------------ FIELDS ------------------------------
    private final double frequency;
    private final double sweepWidth;
    private final double startPpm;
    private final double[] rawReal;
    private final double[] rawImaginary;
    private ProcessingParameters processing;
    private ReferenceSettings referenceSettings;
    private double[] real;
    private double[] imaginary;
    private double scaleFactor = 1.0;

// --------------------------- CONSTRUCTORS ---------------------------
    /**
     * A null imaginary part is derived from the real part (Hilbert transform).
     */
    public Spectrum(double frequency, double sweepWidth, double startPpm, double[] rawReal, double[] rawImaginary, ProcessingParameters processing, ReferenceSettings referenceSettings)
    {
        // Positive frequency and sweep width and at least one point keep points per Hz and per ppm
        // positive and finite. That lets ppmToPoint and pointToPpm undo each other.
        checkArgument(frequency > 0 && sweepWidth > 0 && rawReal.length > 0, "invalid spectrum axis");
        checkArgument(rawImaginary == null || rawImaginary.length == rawReal.length, "real and imaginary lengths differ");
        this.frequency = frequency;
        this.sweepWidth = sweepWidth;
        this.startPpm = startPpm;
        // Clones, so later changes to the caller's arrays do not reach this spectrum. The getters
        // hand out these arrays themselves.
        this.rawReal = rawReal.clone();
        this.rawImaginary = (rawImaginary == null) ? ProcessingParameters.imaginaryOf(rawReal) : rawImaginary.clone();
        this.processing = (processing == null) ? ProcessingParameters.DEFAULT : processing;
        this.referenceSettings = (referenceSettings == null) ? ReferenceSettings.DEFAULT : referenceSettings;
    }

    /**
     * An independent copy; a processed Spectrum source keeps its processed data.
     */
    public Spectrum(SpectrumData source)
    {
        this(source.getFrequency(), source.getSweepWidth(), source.getStartPpm(), source.getRawReal(), source.getRawImaginary(), source.getProcessingParameters(), source.getReferenceSettings());
        if (source instanceof Spectrum)
            {
            Spectrum s = (Spectrum) source;
            // Locks the source so its processed parts and scale are read as one state, not half
            // cleared by a concurrent setProcessingParameters.
            synchronized (s)
                {
                // Cloned so that the copy and the source never share processed arrays. A null part
                // stays null and the copy processes itself on demand.
                real = (s.real == null) ? null : s.real.clone();
                imaginary = (s.imaginary == null) ? null : s.imaginary.clone();
                scaleFactor = s.scaleFactor;
                }
            }
    }

// -------------------------- ACCESSOR METHODS --------------------------
    @Override
    public double getFrequency()
    {
        return frequency;
    }

    @Override
    public double getSweepWidth()
    {
        return sweepWidth;
    }

    @Override
    public double getStartPpm()
    {
        return startPpm;
    }

    @Override
    public double[] getRawReal()
    {
        return rawReal;
    }

    @Override
    public double[] getRawImaginary()
    {
        return rawImaginary;
    }

    @Override
    public synchronized ProcessingParameters getProcessingParameters()
    {
        return processing;
    }

    /**
     * Sets the processing; the processed data is made again when next asked for.
     */
    public synchronized void setProcessingParameters(ProcessingParameters parameters)
    {
        processing = checkNotNull(parameters);
        // Clearing both parts makes the next getData process again. scaleFactor is stale until
        // then, but getScaleFactor calls getData first.
        real = null;
        imaginary = null;
    }

    public ProcessingParameters getProcessing()
    {
        return getProcessingParameters();
    }

    public void setProcessing(ProcessingParameters parameters)
    {
        setProcessingParameters(parameters);
    }

    @Override
    public synchronized ReferenceSettings getReferenceSettings()
    {
        return referenceSettings;
    }

    public synchronized void setReferenceSettings(ReferenceSettings settings)
    {
        // The reference does not enter processing, so the processed data is kept.
        referenceSettings = checkNotNull(settings);
    }

    public AcquisitionInfo getAcquisitionInfo()
    {
        return new AcquisitionInfo(frequency, sweepWidth, rawReal.length);
    }

    public int getPointCount()
    {
        return rawReal.length;
    }

    /**
     * The processed real part (the live array: clone it before changing it).
     */
    public synchronized double[] getData()
    {
        if (real == null)
            {
            // Always subtracts the baseline, so a baseline set in the processing shows up in
            // getData.
            process(false, true);
            }
        return real;
    }

    public double[] getRealData()
    {
        return getData();
    }

    public synchronized double[] getImaginaryData()
    {
        getData();
        return imaginary;
    }

    /**
     * Replaces the processed real part (until the processing changes).
     */
    public synchronized void setData(double[] data)
    {
        checkArgument(data.length == rawReal.length, "wrong number of points");
        // Processes first so that a matching imaginary part exists. Only the real part is then
        // replaced, and the caller's array becomes the live one.
        getData();
        real = data;
        // Keeps the scale in step with the replaced data.
        updateScale();
    }

    /**
     * Positive intensity scale of the processed data: its largest absolute value, or 1.
     */
    public synchronized double getScaleFactor()
    {
        getData();
        return scaleFactor;
    }

    public double getIntensityScale()
    {
        return getScaleFactor();
    }

    /**
     * Points per Hz: turns an area in intensity x Hz into one in intensity x points.
     */
    public double getAreaScale()
    {
        return getPointsPerHz();
    }

    public double getPointsPerHz()
    {
        // Example: 32768 points over 8000 Hz gives 4.096 points per Hz. At 600 MHz that is 2457.6
        // points per ppm.
        return rawReal.length / sweepWidth;
    }

    public double getPointsPerPpm()
    {
        return getPointsPerHz() * frequency;
    }

    /**
     * Points per Hz of line width.
     */
    public double getLineWidthScale()
    {
        return getPointsPerHz();
    }

    public double getEndPpm()
    {
        return pointToPpm(rawReal.length - 1);
    }

// -------------------------- OTHER METHODS --------------------------
    /**
     * Applies the processing to the raw data. lazy: keep processed data that is already there;
     * withBaseline: subtract the baseline.
     */
    public synchronized void process(boolean lazy, boolean withBaseline)
    {
        // lazy only skips work when a real part exists; after setProcessingParameters it always
        // processes.
        if (lazy && real != null)
            {
            return;
            }
        // Element 0 becomes the real part and element 1 the imaginary part.
        double[][] ri = processing.process(rawReal, rawImaginary, getPointsPerHz(), withBaseline);
        real = ri[0];
        imaginary = ri[1];
        updateScale();
    }

    private void updateScale()
    {
        double max = 0;
        for (double v : real)
            {
            max = Math.max(max, Math.abs(v));
            }
        // A zero, NaN or infinite maximum gives 1.0, so the scale is always positive and finite
        // and dividing by it is defined.
        scaleFactor = (max > 0 && Double.isFinite(max)) ? max : 1.0;
    }

    public double ppmToPoint(double ppm)
    {
        // Example: with startPpm -1 and 2457.6 points per ppm, 0 ppm lies at point 2457.6.
        return (ppm - startPpm) * getPointsPerPpm();
    }

    public double pointToPpm(double point)
    {
        return startPpm + point / getPointsPerPpm();
    }

    /**
     * Converts a position between ppm, points and Hz (Hz counted from 0 ppm).
     */
    public double convert(FrequencyUnit from, FrequencyUnit to, double value)
    {
        // Hz over MHz is ppm. Example: 600 Hz at 600 MHz is 1 ppm.
        double ppm = (from == FrequencyUnit.PTS) ? pointToPpm(value) : (from == FrequencyUnit.HZ) ? value / frequency : value;
        return (to == FrequencyUnit.PTS) ? ppmToPoint(ppm) : (to == FrequencyUnit.HZ) ? ppm * frequency : ppm;
    }

// -------------------------- INNER CLASSES --------------------------
    /**
     * The quantification reference of the sample (for example DSS): position, concentration, protons.
     */
    public static final class Reference
    {
        private final double ppm;
        private final double concentration;
        private final int protonCount;

        public Reference(double ppm, double concentration, int protonCount)
        {
            this.ppm = ppm;
            this.concentration = concentration;
            this.protonCount = protonCount;
        }

        public double getPpm()
        {
            return ppm;
        }

        /** In mM. */
        public double getConcentration()
        {
            return concentration;
        }

        public int getProtonCount()
        {
            return protonCount;
        }
    }

    public static final class ReferenceSettings
    {
        /**
         * 0 ppm, 0.5 mM, 9 protons.
         */
        public static final ReferenceSettings DEFAULT = new ReferenceSettings(new Reference(0.0, 0.5, 9));

        private final Reference reference;

        public ReferenceSettings(Reference reference)
        {
            this.reference = checkNotNull(reference);
        }

        public Reference getReference()
        {
            return reference;
        }
    }

    /**
     * What the rendering of a compound depends on: field, sweep width and points.
     */
    public static final class AcquisitionInfo
    {
        private final double frequency;
        private final double sweepWidth;
        private final int pointCount;

        public AcquisitionInfo(double frequency, double sweepWidth, int pointCount)
        {
            this.frequency = frequency;
            this.sweepWidth = sweepWidth;
            this.pointCount = pointCount;
        }

        public double getFrequency()
        {
            return frequency;
        }

        public double getSweepWidth()
        {
            return sweepWidth;
        }

        public int getPointCount()
        {
            return pointCount;
        }

        @Override
        public boolean equals(Object o)
        {
            // Exact double comparison; hashCode uses the same three fields, so equal objects hash
            // alike.
            return o instanceof AcquisitionInfo && ((AcquisitionInfo) o).frequency == frequency && ((AcquisitionInfo) o).sweepWidth == sweepWidth && ((AcquisitionInfo) o).pointCount == pointCount;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(frequency, sweepWidth, pointCount);
        }
    }
}
