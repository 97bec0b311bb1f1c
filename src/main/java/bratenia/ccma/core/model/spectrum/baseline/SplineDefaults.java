/*
 * Builds spline baselines for a SpectrumDocument and converts them to and from header text.
 * createBaseline works on the spectrum processed without its baseline and picks a placement by
 * method: breakpoints sampled from a penalized least-squares curve (Whittaker or bxr), minima of
 * smoothed windows (CMX), or a straight line. Breakpoint positions are point indices in memory and
 * ppm in text, so createFromBreakpoints and serialize(SplineBaseline, ...) convert through the
 * document's Spectrum axis. evaluate expands breakpoints into one baseline value per point, and
 * parseSettings and serialize(Map) read and write the settings lines.
 */
package bratenia.ccma.core.model.spectrum.baseline;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.SpectrumDocument;
import bratenia.ccma.core.model.spectrum.items.SplineBaseline;
import bratenia.ccma.core.util.processing.spline.SplineConfig;
import bratenia.ccma.core.util.processing.spline.SplineMethod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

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
	/**
	 * sampled uses this when it is given a count of zero or less.
	 */
	public static final int DEFAULT_BREAKPOINTS = whNormalBreakpoints;

	private SplineDefaults ()
	{
	}

	/** Automatic placement by the config's method, or its custom breakpoints when it has them. */
	public static SplineBaseline createBaseline (final SplineConfig config, final SpectrumDocument spectrum)
	{
		Map<String, Object> s = config.getSettings();
		// Custom breakpoints win only when the flag is exactly Boolean.TRUE and the text is
		// present; text that does not fit the spectrum falls through to automatic placement.
		if ( Boolean.TRUE.equals(s.get("useCustomBPKey")) && s.get("breakPointsString") != null )
		{
			SplineBaseline custom = createFromBreakpoints(spectrum, config, (String) s.get("breakPointsString"));
			if ( custom != null )
				return custom;
		}
		// The baseline-free processed data, so a stored baseline never feeds into the new one.
		double[] y = spectrum.getUncorrected();
		switch (config.getMethod())
		{
			case WHITTAKER_SPLINE:
				// number falls back to the default for a missing, non-numeric or non-positive
				// setting; the breakpoint count is truncated, so 32.7 gives 32.
				return sampled(config, smooth(y, number(s, "wh_spline.lambda", whLambdaDefault), false), (int) number(s, "wh_spline.num.bp", whNormalBreakpoints));
			case BXR_SPLINE:
				return sampled(config, smooth(y, number(s, "bxr_spline.lambda", bxrLambdaDefault), true), (int) number(s, "bxr_spline.num.bp", bxrNormalBreakpoints));
			case CMX_SPLINE:
				return windows(config, y, (int) number(s, "spline.num.bp.windows", windowsNormal));
			case LINEAR:
				return createLinearBaseline(spectrum);
			default:
				throw new IllegalArgumentException("no automatic baseline for " + config.getMethod());
		}
	}

	/** A line through the mean levels of both ends of the spectrum. */
	public static SplineBaseline createLinearBaseline (final SpectrumDocument spectrum)
	{
		double[] y = spectrum.getUncorrected();
		int n = y.length;
		// The mean level is taken over n/64 points at each end, at least one; for n = 4096 that is
		// 64 points per end.
		int m = Math.max(1, n / 64);
		double first = 0;
		double last = 0;
		for ( int i = 0; i < m; i++ )
		{
			first += y[i] / m;
			last += y[n - 1 - i] / m;
		}
		// Two breakpoints at the first and last point, so evaluate draws a straight line between
		// them.
		return new SplineBaseline(new SplineConfig(SplineMethod.LINEAR, null), new double[] {0, n - 1}, new double[] {first, last});
	}

	/** Null when the breakpoints do not fit the spectrum. */
	public static SplineBaseline createFromBreakpoints (final SpectrumDocument spectrum, final SplineConfig config, final String breakpoints)
	{
		if ( spectrum == null || config == null || config.getMethod() == null || breakpoints == null )
			return null;
		Spectrum data = spectrum.getSpectrum();
		TreeMap<Double, Double> pairs = new TreeMap<>();
		try
		{
			for ( String pair : breakpoints.trim().split(",") )
			{
				String[] xy = pair.trim().split(" ");
				// Positions are rounded to six decimals so that ppm round trips land on one key; a
				// repeated position keeps its last intensity, and the TreeMap sorts positions
				// ascending.
				pairs.put(Math.rint(data.ppmToPoint(Double.parseDouble(xy[0])) * 1e6) / 1e6, Double.parseDouble(xy[1]));
			}
		}
		catch ( RuntimeException e )
		{
			// A bad number or a pair without an intensity rejects the whole text.
			return null;
		}
		// The breakpoints must reach both ends to within half a point: with 1000 points, the first
		// key must be at most 0.5 and the last at least 998.5.
		if ( pairs.size() < 2 || pairs.firstKey() > 0.5 || pairs.lastKey() < data.getPointCount() - 1.5 )
			return null;
		return new SplineBaseline(config, pairs.keySet().stream().mapToDouble(Double::doubleValue).toArray(),
			pairs.values().stream().mapToDouble(Double::doubleValue).toArray());
	}

	/** The baseline at each of n points (a cubic spline, a line for two breakpoints); null without breakpoints. */
	public static double[] evaluate (final SplineBaseline baseline, final int n)
	{
		double[] x = baseline.getPoints();
		if ( x.length < 2 )
			return null;
		// Commons Math needs at least two knots for the linear and three for the cubic
		// interpolator, with strictly increasing positions.
		PolynomialSplineFunction f = x.length < 3 ? new LinearInterpolator().interpolate(x, baseline.getValues())
			: new SplineInterpolator().interpolate(x, baseline.getValues());
		double[] out = new double[n];
		for ( int i = 0; i < n; i++ )
			out[i] = f.value(Math.max(x[0], Math.min(x[x.length - 1], i)));
		return out;
	}

	/** A baseline through count points of z spread evenly from its first to its last point. */
	public static SplineBaseline sampled (final SplineConfig config, final double[] z, final int count)
	{
		// c lies between 2 and z.length; for 1000 points and count 32, x[k] = round(k * 999 / 31),
		// giving 0, 32, 64, ... 999.
		int c = Math.max(2, Math.min(z.length, count <= 0 ? DEFAULT_BREAKPOINTS : count));
		double[] x = new double[c];
		double[] v = new double[c];
		for ( int k = 0; k < c; k++ )
		{
			x[k] = Math.round(k * (z.length - 1.0) / (c - 1));
			v[k] = z[(int) x[k]];
		}
		return new SplineBaseline(config, x, v);
	}

	/** Lines "key=value" of the non-null settings. */
	public static String serialize (final Map<String, ?> settings)
	{
		StringBuilder sb = new StringBuilder();
		// A TreeMap orders the keys so the text is stable from one save to the next.
		new TreeMap<>(settings).forEach((k, v) ->
		{
			if ( v != null )
				sb.append(k).append('=').append(v).append('\n');
		});
		return sb.toString();
	}

	/** The baseline's breakpoints as text ("ppm intensity" pairs, comma separated); null for a null baseline. */
	public static String serialize (final SplineBaseline baseline, final SpectrumDocument spectrum)
	{
		if ( baseline == null || baseline.getPoints().length == 0 )
			return null;
		double[] x = baseline.getPoints();
		double[] v = baseline.getValues();
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < x.length; i++ )
			sb.append(i == 0 ? "" : ",").append(spectrum.getSpectrum().pointToPpm(x[i])).append(' ').append(v[i]);
		return sb.toString();
	}

	/** A mutable map: values typed by their form (Boolean, Integer, Double, String), the method's defaults added. */
	public static Map<String, Object> parseSettings (final SplineMethod method, final String text)
	{
		Map<String, Object> map = new HashMap<>();
		for ( String line : (text == null ? "" : text).split("\n") )
		{
			int eq = line.indexOf('=');
			// Lines without '=' or with an empty key are skipped.
			if ( eq <= 0 )
				continue;
			String v = line.substring(eq + 1);
			Object value = v;
			try
			{
				// "32" becomes an Integer, "1.0E5" a Double, and "abc" stays a String; an integer
				// too large for int fails Integer.valueOf and also stays a String.
				value = v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : v.matches("-?\\d+") ? (Object) Integer.valueOf(v) : Double.valueOf(v);
			}
			catch ( NumberFormatException e )
			{
				// a text value
			}
			// A later line with the same key replaces an earlier one.
			map.put(line.substring(0, eq), value);
		}
		if ( method == SplineMethod.WHITTAKER_SPLINE )
		{
			map.putIfAbsent("wh_spline.lambda", whLambdaDefault);
			map.putIfAbsent("wh_spline.num.bp", whNormalBreakpoints);
		}
		else if ( method == SplineMethod.BXR_SPLINE )
		{
			map.putIfAbsent("bxr_spline.lambda", bxrLambdaDefault);
			map.putIfAbsent("bxr_spline.num.bp", bxrNormalBreakpoints);
		}
		else if ( method == SplineMethod.CMX_SPLINE )
			map.putIfAbsent("spline.num.bp.windows", windowsNormal);
		return map;
	}

	private static double number (final Map<String, Object> settings, final String key, final double fallback)
	{
		Object v = settings.get(key);
		// NaN fails the > 0 test and so also gives the fallback.
		return v instanceof Number && ((Number) v).doubleValue() > 0 ? ((Number) v).doubleValue() : fallback;
	}

	/**
	 * Penalized least squares under the peaks: minimises sum w (y - z)^2 + lambda sum (second difference of z)^2,
	 * reweighting asymmetrically (bxr: logistic weights from the negative residuals, else 0.01 above z, 0.99 below).
	 */
	private static double[] smooth (final double[] y, final double lambda, final boolean bxr)
	{
		int n = y.length;
		double[] w = new double[n];
		Arrays.fill(w, 1.0);
		double[] z = y;
		// Fewer than four points skip the loop and return y itself.
		for ( int iteration = 0; iteration < 20 && n > 3; iteration++ )
		{
			// The first pass uses weight 1 everywhere; each later pass uses the weights from the
			// previous residuals.
			z = solve(y, w, lambda);
			double sum = 0;
			double sq = 0;
			int neg = 0;
			for ( int i = 0; i < n; i++ )
				if ( y[i] < z[i] )
				{
					sum += y[i] - z[i];
					sq += (y[i] - z[i]) * (y[i] - z[i]);
					neg++;
				}
			// Mean and standard deviation of the negative residuals only, the points below the
			// current curve.
			double mean = neg == 0 ? 0 : sum / neg;
			double sd = neg < 2 ? 0 : Math.sqrt(Math.max(0, sq / neg - mean * mean));
			for ( int i = 0; i < n; i++ )
			{
				double d = y[i] - z[i];
				// For bxr with mean -1 and sd 2, the threshold 2sd - mean is 5, so a residual of 5
				// gets weight 1/(1+1) = 0.5, far lower residuals get about 1 and far higher ones
				// about 0.
				w[i] = !bxr ? (d > 0 ? 0.01 : 0.99) : sd == 0 ? (d > 0 ? 0 : 1) : 1 / (1 + Math.exp(Math.min(50, 2 * (d - (2 * sd - mean)) / sd)));
			}
		}
		return z;
	}

	/** (W + lambda D'D) z = W y by a banded Cholesky factorisation; D is the second difference. */
	private static double[] solve (final double[] y, final double[] w, final double lambda)
	{
		int n = y.length;
		// Diagonal, first and second subdiagonals of the symmetric five-band matrix.
		double[] a0 = new double[n];
		double[] a1 = new double[n];
		double[] a2 = new double[n];
		double[] c = {1, -2, 1};
		// Each row of D holds 1, -2, 1 at columns r..r+2; an interior diagonal gets 6 lambda
		// before the weights are added.
		for ( int r = 0; r < n - 2; r++ )
			for ( int i = 0; i < 3; i++ )
			{
				a0[r + i] += lambda * c[i] * c[i];
				if ( i > 0 )
					a1[r + i] += lambda * c[i] * c[i - 1];
				if ( i > 1 )
					a2[r + i] += lambda * c[i] * c[0];
			}
		double[] u = new double[n];
		// An in-place LDL' factorisation: a1 and a2 become the multipliers of L, a0 becomes D, and
		// u solves L u = W y.
		for ( int i = 0; i < n; i++ )
		{
			a0[i] += w[i];
			a2[i] = i > 1 ? a2[i] / a0[i - 2] : 0;
			a1[i] = i > 0 ? (a1[i] - (i > 1 ? a2[i] * a1[i - 1] * a0[i - 2] : 0)) / a0[i - 1] : 0;
			a0[i] -= (i > 0 ? a1[i] * a1[i] * a0[i - 1] : 0) + (i > 1 ? a2[i] * a2[i] * a0[i - 2] : 0);
			u[i] = w[i] * y[i] - (i > 0 ? a1[i] * u[i - 1] : 0) - (i > 1 ? a2[i] * u[i - 2] : 0);
		}
		double[] z = new double[n];
		// Back substitution solves L' z = D^-1 u from the last point down.
		for ( int i = n - 1; i >= 0; i-- )
			z[i] = u[i] / a0[i] - (i + 1 < n ? a1[i + 1] * z[i + 1] : 0) - (i + 2 < n ? a2[i + 2] * z[i + 2] : 0);
		return z;
	}

	/** One breakpoint at the lowest level of a lightly smoothed spectrum in each window, and the ends. */
	private static SplineBaseline windows (final SplineConfig config, final double[] y, final int count)
	{
		int n = y.length;
		// The window count is kept between 1 and the number of points.
		int c = Math.max(1, Math.min(n, count));
		// Moving-average half width: 16384 points in 16 windows give r = 64, a 129-point average.
		int r = Math.max(1, n / c / 16);
		double[] s = new double[n];
		for ( int i = 0; i < n; i++ )
		{
			for ( int j = Math.max(0, i - r); j <= Math.min(n - 1, i + r); j++ )
				s[i] += y[j];
			// Divides by the number of points the window really covers, which is fewer near the
			// ends.
			s[i] /= Math.min(n - 1, i + r) - Math.max(0, i - r) + 1;
		}
		TreeMap<Double, Double> pairs = new TreeMap<>();
		for ( int k = 0; k < c; k++ )
		{
			// Window k covers points k*n/c up to (k+1)*n/c; on equal levels the earliest point is
			// kept.
			int best = k * n / c;
			for ( int i = best; i < (k + 1) * n / c; i++ )
				best = s[i] < s[best] ? i : best;
			pairs.put((double) best, s[best]);
		}
		// Ends without a minimum of their own take the level of the nearest breakpoint.
		pairs.putIfAbsent(0.0, pairs.firstEntry().getValue());
		pairs.putIfAbsent(n - 1.0, pairs.lastEntry().getValue());
		return new SplineBaseline(config, pairs.keySet().stream().mapToDouble(Double::doubleValue).toArray(),
			pairs.values().stream().mapToDouble(Double::doubleValue).toArray());
	}
}
