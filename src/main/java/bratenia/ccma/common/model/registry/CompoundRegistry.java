/*
 * Passes compound add, remove and reload events to the listeners registered with it. Each fire
 * method packs its arguments into one call and hands it to FxUtils.runOnFx, which walks the
 * listener list.
 */
package bratenia.ccma.common.model.registry;

import bratenia.utils.threads.FxUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Tells listeners when compounds are added to or removed from a spectrum's profile, or all reloaded.
 */
public final class CompoundRegistry
{
	/**
	 * A copy-on-write list lets listeners be added or removed while an event is delivered. Each
	 * delivery walks the list as it was when delivery began, in registration order.
	 */
	private final List<CompoundChangeListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * The constructor is package-private, so outside this package the registry is reached through
	 * CompoundRegistryFactory.
	 */
	CompoundRegistry()
	{
	}

	public void addListener(CompoundChangeListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(CompoundChangeListener listener)
	{
		listeners.remove(listener);
	}

	public void fireAdded(CompoundEntry entry, String specID, boolean isUserAction)
	{
		fire(l -> l.compoundAdded(entry, specID, isUserAction));
	}

	public void fireRemoved(CompoundEntry entry, String specID, boolean isUserAction)
	{
		fire(l -> l.compoundRemoved(entry, specID, isUserAction));
	}

	public void fireReloaded(boolean isUserAction)
	{
		fire(l -> l.compoundsReloaded(isUserAction));
	}

	private void fire(Consumer<CompoundChangeListener> event)
	{
		FxUtils.runOnFx(() -> listeners.forEach(event));
	}
}
