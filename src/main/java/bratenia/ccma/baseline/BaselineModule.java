package bratenia.ccma.baseline;

import bratenia.ccma.core.model.spectrum.SpectrumDocument;
import bratenia.ccma.core.model.spectrum.baseline.SplineDefaults;
import bratenia.ccma.core.model.spectrum.items.SplineBaseline;
import bratenia.ccma.core.util.processing.spline.SplineConfig;
import bratenia.ccma.core.util.processing.spline.SplineMethod;
import bratenia.ccma.processor.ProcessingContext;
import bratenia.ccma.processor.panels.BaseModulePanel;

/**
 * The Processor's baseline module: the stored baseline (the spectrum's when the module opened, or
 * none) and the current one, which setBC makes the spectrum's.
 */
public final class BaselineModule implements BaseModulePanel.PanelHost
{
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
		stored = (SplineBaseline) document.getRoot().items().findFirst().orElseGet(() -> new SplineBaseline(
			new SplineConfig(SplineMethod.WHITTAKER_SPLINE, SplineDefaults.parseSettings(SplineMethod.WHITTAKER_SPLINE, null)), new double[0], new double[0]));
		current = stored;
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
		current = baseline;
		context.getDataModel().getSpectrum().setBaseline(baseline);
		changed.run();
		if ( notify )
			panel.updateGUI2();
	}

	@Override
	public ProcessingContext getContext ()
	{
		return context;
	}
}
