package bratenia.ccma.core.model.spectrum;

import bratenia.ccma.core.data.params.ProcessingParameters;

/**
 * The stored form of a spectrum: raw complex frequency-domain points, the axis (the point index
 * grows with ppm) and the processing to apply. Getters return the stored arrays; do not change them.
 */
public interface SpectrumData
{
    /** Spectrometer frequency in MHz. */
    double getFrequency();

    /** Sweep width in Hz. */
    double getSweepWidth();

    /** Chemical shift of point 0 in ppm. */
    double getStartPpm();

    double[] getRawReal();

    /**
     * A Spectrum keeps it the same length as the real part and derives it when given null.
     */
    double[] getRawImaginary();

    /**
     * A Spectrum stores defaults in place of null.
     */
    ProcessingParameters getProcessingParameters();

    Spectrum.ReferenceSettings getReferenceSettings();
}
