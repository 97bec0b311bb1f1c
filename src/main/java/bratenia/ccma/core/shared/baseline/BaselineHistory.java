package bratenia.ccma.core.shared.baseline;

import bratenia.ccma.application.preferences.AppPreferences;
import bratenia.ccma.core.model.spectrum.baseline.SplineDefaults;
import bratenia.ccma.core.util.processing.spline.SplineMethod;

import java.util.EnumSet;
import java.util.Map;

/**
 * The baseline settings used last: those the Processor's baseline panel stored in the preferences.
 */
public final class BaselineHistory
{
	private BaselineHistory ()
	{
	}

	/** Never null; its method is one that finds a baseline (Whittaker when none such was stored). */
	public static BaselineCorrection.Settings getLast ()
	{
		SplineMethod method = SplineMethod.fromKey(AppPreferences.get("processor.baseline.correction.bctype"));
		// Only methods from LINEAR through BXR_SPLINE, in enum order, are kept, so reordering
		// SplineMethod changes this set. A null method is not contained and falls back to
		// Whittaker.
		method = EnumSet.range(SplineMethod.LINEAR, SplineMethod.BXR_SPLINE).contains(method) ? method : SplineMethod.WHITTAKER_SPLINE;
		Map<String, Object> settings = SplineDefaults.parseSettings(method, AppPreferences.get("processor.baseline.correction.bcsettings"));
		String breakpoints = AppPreferences.get("platform.baseline.correction.lastused.breakpoints");
		// parseSettings must return a mutable map. The flag is always set, replacing any parsed
		// value, so it is false whenever no breakpoints are stored.
		settings.put("useCustomBPKey", breakpoints != null);
		if ( breakpoints != null )
			settings.put("breakPointsString", breakpoints);
		return new BaselineCorrection.Settings(method, settings);
	}
}
