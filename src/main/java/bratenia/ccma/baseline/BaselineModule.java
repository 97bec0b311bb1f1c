package bratenia.ccma.baseline;

import bratenia.ccma.application.preferences.AppPreferences;
import bratenia.ccma.core.model.spectrum.SpectrumDocument;
import bratenia.ccma.core.model.spectrum.baseline.SplineDefaults;
import bratenia.ccma.core.model.spectrum.items.SplineBaseline;
import bratenia.ccma.core.util.processing.spline.SplineConfig;
import bratenia.ccma.core.util.processing.spline.SplineMethod;
import bratenia.ccma.processor.ProcessingContext;
import bratenia.ccma.processor.panels.BaseModulePanel;

/**
 * The Processor's baseline module: the stored baseline (the spectrum's when the module opened, or
 * none) and the current one: the baseline the user last applied (found or loaded, on this spectrum
 * or before on another), which the panel stores as the last baseline. setBC makes a baseline the
 * spectrum's; a reset to the stored one leaves the current one.
 */
public final class BaselineModule implements BaseModulePanel.PanelHost
{
	private static final String LAST = "platform.baseline.correction.lastused.breakpoints";

	private final ProcessingContext context;
	private final Runnable changed;
	private final SplineBaseline stored;
	private volatile SplineBaseline current;
	private final BaselineCorrectionPanel panel;

	/** changed runs after each setBC, on the FX thread. */
	public BaselineModule (final ProcessingContext context, final Runnable changed)
	{
		this.context = context;
		this.changed = changed;
		SpectrumDocument document = context.getDataModel().getSpectrum();
		// The stored baseline is the document's first root item, taken as a SplineBaseline.
		// Without items it is an empty Whittaker-spline baseline with default settings and no
		// points.
		stored = (SplineBaseline) document.getRoot().items().findFirst().orElseGet(() -> new SplineBaseline(
			new SplineConfig(SplineMethod.WHITTAKER_SPLINE, SplineDefaults.parseSettings(SplineMethod.WHITTAKER_SPLINE, null)), new double[0], new double[0]));
		// The last applied baseline, from the breakpoints setBC keeps in the preferences, when they fit this spectrum.
		SplineBaseline last = SplineDefaults.createFromBreakpoints(document, stored.getConfig(), AppPreferences.get(LAST));
		// When no saved breakpoints fit, the current baseline starts as the stored one.
		current = last != null ? last : stored;
		panel = new BaselineCorrectionPanel(this);
	}

	public BaseModulePanel getPanel ()
	{
		return panel;
	}

	@Override
	public SplineBaseline getCurrentBC ()
	{
		return current;
	}

	@Override
	public SplineBaseline getStoredBC ()
	{
		return stored;
	}

	@Override
	public void setBC (final SplineBaseline baseline, final boolean notify)
	{
		// Compared by identity: applying the stored baseline (a reset) leaves current and the
		// saved breakpoints as they are. Any other baseline becomes current and is saved.
		if ( baseline != stored )
		{
			current = baseline;
			AppPreferences.set(LAST, SplineDefaults.serialize(baseline, context.getDataModel().getSpectrum()));
		}
		// The spectrum takes the baseline in both cases, before changed runs.
		context.getDataModel().getSpectrum().setBaseline(baseline);
		changed.run();
		// With notify false the panel is not refreshed.
		if ( notify )
			panel.updateGUI();
	}

	@Override
	public ProcessingContext getContext ()
	{
		return context;
	}
}
