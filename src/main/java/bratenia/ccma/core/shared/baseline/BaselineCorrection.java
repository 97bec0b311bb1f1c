package bratenia.ccma.core.shared.baseline;

import bratenia.ccma.core.util.processing.spline.SplineConfig;
import bratenia.ccma.core.util.processing.spline.SplineMethod;

import java.util.Map;

/**
 * Baseline correction as the batch process names it.
 */
public final class BaselineCorrection
{
	private BaselineCorrection ()
	{
	}

	/** A method with its parameters; getParameters() is getSettings(). */
	public static class Settings extends SplineConfig
	{
		/**
		 * Method only; SplineConfig gets null parameters.
		 */
		public Settings (final SplineMethod method)
		{
			super(method, null);
		}

		public Settings (final SplineMethod method, final Map<String, Object> parameters)
		{
			super(method, parameters);
		}

		public Map<String, Object> getParameters ()
		{
			// Returns getSettings() unchanged under the name the batch process uses.
			return getSettings();
		}
	}
}
