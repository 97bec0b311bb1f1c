package bratenia.ccma.core.io.profile;

import bratenia.ccma.core.data.calibration.Calibration;
import bratenia.ccma.core.data.params.ProcessingParameters;

/**
 * What ProfileFiles reads from a .cnx: the processing parameters and the calibration (null when
 * nothing is profiled).
 */
public class ProfileData
{
    private final ProcessingParameters parameters;
    /**
     * Stored as given; neither argument is checked for null.
     */
    private final Calibration calibration;

    public ProfileData(ProcessingParameters parameters, Calibration calibration)
    {
        this.parameters = parameters;
        this.calibration = calibration;
    }

    public ProcessingParameters getParameters()
    {
        return parameters;
    }

    public Calibration getCalibration()
    {
        return calibration;
    }
}
