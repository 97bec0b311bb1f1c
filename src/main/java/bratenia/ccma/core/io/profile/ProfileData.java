package bratenia.ccma.core.io.profile;

import bratenia.ccma.core.data.calibration.Calibration;
import bratenia.ccma.core.data.params.ProcessingParameters;

/**
 * What ProfileFiles reads from a .cnx: the processing parameters and the calibration (null when
 * nothing is profiled).
 */
public class ProfileData
{
    public ProcessingParameters getParameters()
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public Calibration getCalibration()
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }
}
