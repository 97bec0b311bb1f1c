package bratenia.ccma.application.events;

import bratenia.ccma.application.Product;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports the start and stop of the suite's programs. The Processor is part of this program and
 * always available; the library manager is not.
 */
public final class ApplicationEvents
{
	private static final ApplicationEvents instance = new ApplicationEvents();

	/**
	 * Copy-on-write, so a listener may add or remove listeners while an event is being delivered.
	 */
	private final List<ApplicationListener> listeners = new CopyOnWriteArrayList<>();

	private ApplicationEvents()
	{
	}

	public static ApplicationEvents getInstance()
	{
		return instance;
	}

	public void addListener(ApplicationListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(ApplicationListener listener)
	{
		listeners.remove(listener);
	}

	public boolean isAvailable(Product product)
	{
		// Only the library manager is unavailable.
		return product != Product.LIBMAN;
	}

	public void fireStarted(Product product)
	{
		// Called in order on the caller's thread; an exception thrown by one listener stops the
		// rest.
		for (ApplicationListener listener: listeners)
		{
			listener.applicationStarted(product);
		}
	}

	public void fireStopped(Product product)
	{
		for (ApplicationListener listener: listeners)
		{
			listener.applicationStopped(product);
		}
	}
}
