package bratenia.ccma.core.model.spectrum.baseline;

import bratenia.ccma.core.model.spectrum.SpectrumDocument;
import bratenia.ccma.core.model.spectrum.items.SplineBaseline;
import bratenia.ccma.core.util.processing.spline.SplineConfig;
import bratenia.ccma.core.util.processing.spline.SplineMethod;

import java.util.Map;

/**
 * Presets of the spline baselines, and the baselines computed from them.
 */
public final class SplineDefaults
{
	// lambda ranges; each default is the log10 midpoint of its range
	public static final double whLambdaMin = 1.0e2;
	public static final double whLambdaMax = 1.0e8;
	public static final double whLambdaDefault = 1.0e5;
	public static final double bxrLambdaMin = 1.0e3;
	public static final double bxrLambdaMax = 1.0e9;
	public static final double bxrLambdaDefault = 1.0e6;

	// breakpoint counts per frequency preset
	public static final int whLowBreakpoints = 16;
	public static final int whNormalBreakpoints = 32;
	public static final int whHighBreakpoints = 64;
	public static final int whVhighBreakpoints = 128;
	public static final int whExtremeBreakpoints = 256;
	public static final int bxrLowBreakpoints = 16;
	public static final int bxrNormalBreakpoints = 32;
	public static final int bxrHighBreakpoints = 64;
	public static final int bxrVhighBreakpoints = 128;
	public static final int bxrExtremeBreakpoints = 256;
	public static final int windowsLow = 8;
	public static final int windowsNormal = 16;
	public static final int windowsHigh = 32;
	public static final int windowsExtreme = 64;
	public static final int DEFAULT_BREAKPOINTS = whNormalBreakpoints;

	private SplineDefaults ()
	{
	}

	public static SplineBaseline createBaseline (final SplineConfig config, final SpectrumDocument spectrum)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	public static SplineBaseline createLinearBaseline (final SpectrumDocument spectrum)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	/** Null when the breakpoints do not fit the spectrum. */
	public static SplineBaseline createFromBreakpoints (final SpectrumDocument spectrum, final SplineConfig config, final String breakpoints)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	public static String serialize (final Map<String, ?> settings)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	/** The baseline's breakpoints as text; null for a null baseline. */
	public static String serialize (final SplineBaseline baseline, final SpectrumDocument spectrum)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	/** A mutable map. */
	public static Map<String, Object> parseSettings (final SplineMethod method, final String text)
	{
		throw new UnsupportedOperationException("[processor]");
	}
}
