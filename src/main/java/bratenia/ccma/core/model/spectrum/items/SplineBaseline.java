package bratenia.ccma.core.model.spectrum.items;

import bratenia.ccma.core.util.processing.spline.SplineConfig;

import java.util.Arrays;
import java.util.Objects;

/**
 * A baseline given by breakpoints and the method and settings that placed them; equal by value.
 * Breakpoints are point positions (increasing) of the spectrum they were made on, with intensities.
 */
public class SplineBaseline implements SpectrumItem
{
	private final SplineConfig config;
	private final double[] points;
	private final double[] values;

	public SplineBaseline (final SplineConfig config, final double[] points, final double[] values)
	{
		this.config = config;
		// Copied in, and copied again on every get, so the breakpoints cannot change after
		// construction; equals and hashCode rely on that.
		this.points = points.clone();
		this.values = values.clone();
	}

	/** The same live config on every call. */
	public SplineConfig getConfig ()
	{
		return config;
	}

	public double[] getPoints ()
	{
		return points.clone();
	}

	public double[] getValues ()
	{
		return values.clone();
	}

	@Override
	public boolean equals (final Object o)
	{
		// Arrays are compared element by element, so two baselines built from different arrays
		// with the same numbers are equal.
		return o instanceof SplineBaseline && config.equals(((SplineBaseline) o).config)
			&& Arrays.equals(points, ((SplineBaseline) o).points) && Arrays.equals(values, ((SplineBaseline) o).values);
	}

	@Override
	public int hashCode ()
	{
		return Objects.hash(config, Arrays.hashCode(points), Arrays.hashCode(values));
	}
}
