package bratenia.ccma.core.model.spectrum;

import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxHeader;
import bratenia.ccma.core.model.spectrum.baseline.SplineDefaults;
import bratenia.ccma.core.model.spectrum.items.SpectrumItem;
import bratenia.ccma.core.model.spectrum.items.SplineBaseline;
import bratenia.ccma.core.util.processing.spline.SplineConfig;
import bratenia.ccma.core.util.processing.spline.SplineMethod;

import java.util.stream.Stream;

/**
 * A .cnx spectrum as the Processor sees it: a tree of items (spectrum, baseline...). The baseline
 * record is the processing's baseline with its method, settings and breakpoints in header properties.
 */
public class SpectrumDocument
{
	private static final String METHOD = "baseline.method";
	private static final String SETTINGS = "baseline.settings";
	private static final String BREAKPOINTS = "baseline.breakpoints";

	private final CnxHeader header;
	private final Spectrum spectrum;
	/**
	 * An item-less root until load builds one. volatile, so a root replaced by load is seen by
	 * threads calling getRoot.
	 */
	private volatile SpectrumItem root = new SpectrumItem()
	{
	};

	/** A Spectrum in the content is used (and changed) itself. */
	public SpectrumDocument (final CnxDocument content)
	{
		header = content.getHeader();
		// Other spectrum data is copied, so later edits go to the copy rather than to the
		// content's data.
		spectrum = content.getSpectrumData() instanceof Spectrum ? (Spectrum) content.getSpectrumData() : new Spectrum(content.getSpectrumData());
	}

	/** process: make the processed data now; items: read the baseline record into the root's items. */
	public void load (final boolean process, final boolean items)
	{
		if ( process )
			spectrum.process(false, true);
		// Read once here. A later setBaseline does not show in the root's items until load runs
		// again.
		SplineBaseline baseline = items ? readBaseline() : null;
		root = new SpectrumItem()
		{
			@Override
			public Stream<SpectrumItem> items ()
			{
				return Stream.ofNullable(baseline);
			}
		};
	}

	public SpectrumItem getRoot ()
	{
		return root;
	}

	public Spectrum getSpectrum ()
	{
		return spectrum;
	}

	/** The processed real part without the baseline. */
	public double[] getUncorrected ()
	{
		// Processes anew on every call without the baseline; the spectrum's own processed data is
		// left as it is.
		return spectrum.getProcessingParameters().process(spectrum.getRawReal(), spectrum.getRawImaginary(), spectrum.getPointsPerHz(), false)[0];
	}

	/** Makes the baseline (null or one without breakpoints: none) the spectrum's and writes its record. */
	public void setBaseline (final SplineBaseline baseline)
	{
		double[] values = baseline == null ? null : SplineDefaults.evaluate(baseline, spectrum.getPointCount());
		// Setting the processing clears the processed data, so the next getData subtracts the new
		// baseline.
		spectrum.setProcessingParameters(spectrum.getProcessingParameters().withBaseline(values));
		// All three properties get null together when there are no values, so the record never
		// describes a baseline the processing lacks.
		header.setProperty(METHOD, values == null ? null : baseline.getConfig().getMethod().getKey());
		header.setProperty(SETTINGS, values == null ? null : SplineDefaults.serialize(baseline.getConfig().getSettings()));
		header.setProperty(BREAKPOINTS, values == null ? null : SplineDefaults.serialize(baseline, this));
	}

	// The record's breakpoints, or (without them) the baseline sampled at its extreme preset
	private SplineBaseline readBaseline ()
	{
		double[] values = spectrum.getProcessingParameters().getBaseline();
		// Baseline values of another length cannot belong to this spectrum and are ignored.
		if ( values == null || values.length != spectrum.getPointCount() )
			return null;
		SplineMethod method = SplineMethod.fromKey(header.getProperty(METHOD));
		// A missing or NONE method is read as Whittaker, so parseSettings adds its defaults.
		method = method == SplineMethod.NONE ? SplineMethod.WHITTAKER_SPLINE : method;
		SplineConfig config = new SplineConfig(method, SplineDefaults.parseSettings(method, header.getProperty(SETTINGS)));
		SplineBaseline baseline = SplineDefaults.createFromBreakpoints(this, config, header.getProperty(BREAKPOINTS));
		return baseline != null ? baseline : SplineDefaults.sampled(config, values, SplineDefaults.whExtremeBreakpoints);
	}
}
