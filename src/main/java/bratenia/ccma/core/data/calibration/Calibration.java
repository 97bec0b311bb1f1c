package bratenia.ccma.core.data.calibration;

import bratenia.ccma.core.data.compound.Compound;

import java.util.Set;

/**
 * The profiled compounds of a saved profile, with their fitted positions.
 */
public class Calibration
{
    public Set<Compound> getCompounds()
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }
}
