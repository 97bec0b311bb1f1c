package bratenia.ccma.processor.panels;

import bratenia.ccma.core.model.spectrum.items.SplineBaseline;
import bratenia.ccma.processor.ProcessingContext;

import com.google.common.base.Preconditions;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

/**
 * The panel of a Processor module. Its host is the module: current and stored baseline, setBC and
 * the processing context.
 */
public abstract class BaseModulePanel extends BorderPane
{
	public interface PanelHost
	{
		SplineBaseline getCurrentBC();

		SplineBaseline getStoredBC();

		/** Installs the baseline; the panel's GUI is refreshed when it changes. */
		void setBC(SplineBaseline baseline, boolean notify);

		ProcessingContext getContext();
	}

	private final PanelHost module;

	protected BaseModulePanel (final PanelHost host)
	{
		// The host is required; a null host throws at construction.
		module = Preconditions.checkNotNull(host);
	}

	public PanelHost getModule ()
	{
		return module;
	}

	/** The node holding the content; disabling it disables the whole panel. */
	public Node getControl ()
	{
		return this;
	}

	protected void setContent (final Node content)
	{
		setCenter(content);
	}

	/** True when the module can handle the given baseline (null allowed). */
	protected boolean isEnabledFor (final SplineBaseline baseline)
	{
		// False for a null baseline or when no spectrum is open.
		return baseline != null && module.getContext().getDataModel().getSpectrum() != null;
	}

	/**
	 * Called when the Processor replaces or closes the module; overrides release what the panel
	 * holds.
	 */
	public void dispose ()
	{
	}
}
