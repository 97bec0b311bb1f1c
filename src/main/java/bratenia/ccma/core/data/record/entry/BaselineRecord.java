package bratenia.ccma.core.data.record.entry;

import bratenia.ccma.core.model.spectrum.SpectrumDocument;
import bratenia.ccma.core.model.spectrum.baseline.SplineDefaults;
import bratenia.ccma.core.model.spectrum.items.SplineBaseline;
import bratenia.ccma.core.shared.baseline.BaselineCorrection;

/**
 * The baseline record of a .cnx document.
 */
public class BaselineRecord implements DataRecord
{
	private final BaselineCorrection.Settings settings;

	public BaselineRecord (final SplineBaseline baseline, final SpectrumDocument spectrum)
	{
		// Method and settings come from the baseline's config; the two parameters below are added
		// on top of them.
		settings = new BaselineCorrection.Settings(baseline.getConfig().getMethod(), baseline.getConfig().getSettings());
		// Breakpoints are serialized from this baseline against the spectrum, and are set together
		// with the flag below.
		settings.getParameters().put("breakPointsString", SplineDefaults.serialize(baseline, spectrum));
		settings.getParameters().put("useCustomBPKey", true);
	}

	/** The baseline's method and settings, with its breakpoints (in ppm) as the custom ones. */
	public BaselineCorrection.Settings getSettings ()
	{
		return settings;
	}
}
