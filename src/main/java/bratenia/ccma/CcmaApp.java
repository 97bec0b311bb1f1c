package bratenia.ccma;

import bratenia.ccma.application.Product;
import bratenia.ccma.application.events.ApplicationEvents;
import bratenia.ccma.profiler.ProfilerWindow;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.stage.Stage;

/**
 * The JavaFX application: opens the Profiler main window.
 */
public final class CcmaApp extends Application
{
	/**
	 * Set once in start on the FX thread; volatile so other threads see it. Null before start has
	 * run.
	 */
	private static volatile ProfilerWindow profiler = null;

	/**
	 * @return	the Profiler main window, once the application has started
	 */
	public static ProfilerWindow getProfiler()
	{
		return profiler;
	}

	@Override
	public void start(Stage stage)
	{
		profiler = new ProfilerWindow(stage);
		profiler.show();
		// Fired after the window is shown, so listeners already find getProfiler set.
		ApplicationEvents.getInstance().fireStarted(Product.PROFILER);
		services = getHostServices();
	}

	private static volatile HostServices services = null;

	/** Opens the address with the host's browser. */
	public static void showDocument(String address)
	{
		// Before start has set services, the call does nothing.
		if (services != null)
		{
			services.showDocument(address);
		}
	}
}
