package bratenia.ccma.core.values;

/**
 * Units of the spectrum axis: chemical shift, point index, and Hz from 0 ppm.
 */
public enum FrequencyUnit
{
    PPM("ppm"),
    PTS("points"),
    HZ("Hz");

    private final String label;

    FrequencyUnit(String label)
    {
        this.label = label;
    }

    /**
     * The text shown for the unit, as "points" for PTS.
     */
    public String label()
    {
        return label;
    }
}
