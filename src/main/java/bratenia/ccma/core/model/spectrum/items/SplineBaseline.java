package bratenia.ccma.core.model.spectrum.items;

import bratenia.ccma.core.util.processing.spline.SplineConfig;

/**
 * A baseline given by breakpoints and the method and settings that placed them; equal by value.
 */
public class SplineBaseline implements SpectrumItem
{
	/** The same live config on every call. */
	public SplineConfig getConfig ()
	{
		throw new UnsupportedOperationException("[processor]");
	}
}
