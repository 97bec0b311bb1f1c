package bratenia.ccma.core.computation.fitting.peaks;

/**
 * A line shape: amplitude, centre and width (centre and width in points).
 */
public final class PeakShape
{
    /**
     * Public and mutable: any holder of a shape can change it in place.
     */
    public double amplitude;
    public double center;
    public double width;

    public static PeakShape of(double amplitude, double center, double width)
    {
        PeakShape shape = new PeakShape();
        shape.amplitude = amplitude;
        shape.center = center;
        shape.width = width;
        return shape;
    }
}
