package bratenia.ccma.core.ui.scaling;

/**
 * Sizes in em units: scale(n) is n times the base font size in pixels.
 */
public final class DimensionScaler
{
    public static final String FONT_FAMILY = "System";

    /**
     * A fixed base size: scale(2.5) is 30.0 pixels.
     */
    private static final double EM = 12.0;

    private DimensionScaler()
    {
    }

    public static double scale(double ems)
    {
        return ems * EM;
    }
}
