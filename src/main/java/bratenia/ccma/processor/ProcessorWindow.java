package bratenia.ccma.processor;

import bratenia.ccma.application.Product;
import bratenia.ccma.application.events.ApplicationEvents;
import bratenia.ccma.baseline.BaselineModule;
import bratenia.ccma.batch.BatchWizard;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.model.spectrum.SpectrumDocument;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.log.AppLog;
import bratenia.utils.threads.FxUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The Processor window (one per program) on the Profiler's open spectrum: its baseline module and a
 * status line. Baselines set here become the spectrum's processing, shown and saved by the Profiler.
 */
public final class ProcessorWindow implements ProcessingContext, ProcessingContext.DataModel, ProcessingContext.StatusBar, ModelContext, ModelContext.ViewSettings
{
	/**
	 * At most one window; open and the hide handler are the only writers, both on the FX thread.
	 */
	private static ProcessorWindow instance = null;

	private final ProfilerState state;
	private final Stage stage = new Stage();
	private final BorderPane root = new BorderPane();
	private final Label status = new Label();
	// The Processor has no selection of breakpoints.
	private final ReadOnlyBooleanWrapper selection = new ReadOnlyBooleanWrapper(false);
	/**
	 * One daemon thread: tasks run one at a time in submission order, and it does not keep the JVM
	 * alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r ->
	{
		Thread thread = new Thread(r, "Processor worker");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Volatile because worker tasks read it through getSpectrum while load replaces it on the FX
	 * thread.
	 */
	private volatile SpectrumDocument document = null;
	private BaselineModule module = null;
	/**
	 * Kept in a field so that removeListener gets the very instance addListener got.
	 */
	private final Runnable follow = this::follow;

	private ProcessorWindow (final ProfilerState state)
	{
		this.state = state;
		status.setPadding(new Insets(4));
		root.setBottom(status);
		MenuItem batch = new MenuItem(Messages.batchProcessMenuItem$);
		// Runs on the Processor's worker, with this window as its owner.
		batch.setOnAction(e -> submit(() -> BatchWizard.run(state, stage)));
		root.setTop(new MenuBar(new Menu(Messages.batchProcessMenu$, null, batch)));
		stage.setScene(new Scene(root, 900, 300));
		state.addListener(follow);
		stage.setOnHidden(e ->
		{
			state.removeListener(follow);
			// module is set here, since open loads before the window is first shown.
			module.getPanel().dispose();
			instance = null;
			// Tasks already queued still run; submit drops the ones that come after this.
			worker.shutdown();
			// Pairs with fireStarted, which open sends only when it built the window.
			ApplicationEvents.getInstance().fireStopped(Product.PROCESSOR);
		});
	}

	/** Shows the window on the state's spectrum (a new module when that has changed). FX thread. */
	public static ProcessorWindow open (final ProfilerState state)
	{
		boolean started = instance == null;
		instance = started ? new ProcessorWindow(state) : instance;
		// Compared by identity: a new spectrum object reloads, even one with equal content.
		if ( instance.document == null || instance.document.getSpectrum() != state.getSpectrum() )
			instance.load();
		instance.stage.show();
		instance.stage.toFront();
		if ( started )
			ApplicationEvents.getInstance().fireStarted(Product.PROCESSOR);
		return instance;
	}

	// The window follows the Profiler: another spectrum reloads it, none closes it.
	private void follow ()
	{
		if ( state.getSpectrum() == null )
			stage.hide();
		else if ( document.getSpectrum() != state.getSpectrum() )
			load();
	}

	private void load ()
	{
		if ( module != null )
			module.getPanel().dispose();
		// A new document on the Profiler's header, spectrum and profile; changes reach the
		// Profiler through the callback below.
		SpectrumDocument opened = new SpectrumDocument(new CnxDocument(state.getDocument().getHeader(), state.getSpectrum(), state.getProfile()));
		opened.load(false, true);
		// Published only after loading, so getSpectrum never returns a half-loaded document.
		document = opened;
		// The old panel is disposed above before this module replaces it.
		module = new BaselineModule(this, () -> state.setModified(true));
		root.setCenter(module.getPanel());
		// The status belonged to the previous spectrum.
		status.setText("");
		stage.setTitle("CCMA Processor - " + state.getDocumentName());
	}

	@Override
	public DataModel getDataModel ()
	{
		return this;
	}

	/** The task starts once the event that submitted it has been handled by all its handlers. */
	@Override
	public void submit (final Runnable task)
	{
		// Deferred to the FX queue, then dropped if the worker was shut down in the meantime.
		FxUtils.runLater(() ->
		{
			if ( !worker.isShutdown() )
				worker.execute(() ->
				{
					try
					{
						task.run();
					}
					catch ( RuntimeException | Error e )
					{
						// A failing task is logged and does not stop the tasks queued after it.
						AppLog.error("Processor task failed", e);
					}
				});
		});
	}

	@Override
	public StatusBar getStatusBar ()
	{
		return this;
	}

	@Override
	public ModelContext getModelContext ()
	{
		return this;
	}

	@Override
	public Window getOwner ()
	{
		return stage;
	}

	@Override
	public SpectrumDocument getSpectrum ()
	{
		return document;
	}

	/** Marks the Profiler's document busy, so it is not saved meanwhile. */
	@Override
	public void lock (final String owner)
	{
		// The owner name must match the one given to unlock.
		state.registerTask(owner);
	}

	@Override
	public void unlock (final String owner)
	{
		state.unregisterTask(owner);
	}

	@Override
	public void setStatus (final String text)
	{
		status.setText(text);
	}

	@Override
	public ViewSettings getSettings ()
	{
		return this;
	}

	@Override
	public ObservableValue<Boolean> getSelectionProperty ()
	{
		// Always false.
		return selection.getReadOnlyProperty();
	}
}
