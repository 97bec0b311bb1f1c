package bratenia.ccma.core.transform;

import bratenia.ccma.core.values.FrequencyUnit;

/**
 * Older name of the axis units: its constants are the FrequencyUnit constants, the one enum.
 */
public final class Units
{
    /**
     * Same objects as FrequencyUnit's constants, so identity checks agree under both names.
     */
    public static final FrequencyUnit PPM = FrequencyUnit.PPM;
    public static final FrequencyUnit PTS = FrequencyUnit.PTS;
    public static final FrequencyUnit HZ = FrequencyUnit.HZ;

    private Units()
    {
    }
}
