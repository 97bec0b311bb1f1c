package bratenia.ccma.profiler.fitting;

import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.compound.CompoundModel;
import bratenia.ccma.core.data.spectrum.analysis.PotentialConcentration;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.values.Concentration;
import bratenia.utils.threads.FxUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The transforms of the open profile, the clusters the compounds belong to and the concentration
 * each compound may be transformed to (the most the spectrum allows). Listeners hear of changes on
 * the FX thread.
 */
public final class Transforms
{
	/**
	 * Listeners may be added or removed while an event is delivered; delivery walks a snapshot of
	 * the list.
	 */
	private final List<FitListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Caches clusters by compound. The cache is cleared on reset because its clusters belong to
	 * the previous profile.
	 */
	private final Map<CompoundKey, Cluster> clusters = new ConcurrentHashMap<>();
	private volatile MetaProfile profile = null;
	private volatile CompoundModel model = null;

	public void addListener(FitListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(FitListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Takes the compounds and transforms of a newly opened profile (null when closed).
	 */
	public void reset(CompoundModel newModel)
	{
		model = newModel;
		profile = newModel == null? null: newModel.getProfile();
		// Cleared after the new model and profile are set, so clusters rebuilt from here on see
		// the new profile.
		clusters.clear();
		fire(l -> l.transformsReset());
	}

	/**
	 * @return	the cluster the compound belongs to, or null
	 */
	public Cluster getCluster(CompoundKey compound)
	{
		// The profile is read once, so a concurrent reset cannot change it halfway through
		// building the cluster.
		MetaProfile current = profile;

		// A profiled compound the libraries know belongs to the cluster of all its multiplets.
		return compound == null? null: clusters.computeIfAbsent(compound, k ->
		{
			// A null result stores nothing in the map, so an unprofiled or unknown compound is
			// looked up again on every call.
			CompoundParams c = current != null && current.contains(k)? CompoundLibraries.getInstance().loadCompound(k): null;
			List<PeakId> peaks = new ArrayList<>();
			List<Double> ppm = new ArrayList<>();
			for (int i = 0; c != null && i < c.getClusterCount(); i++)
			{
				int index = i;
				peaks.add(c.getPeakId(i));
				// Peak positions of all multiplets are flattened into one array, in cluster order.
				c.forEachPeak(i, p -> ppm.add(c.getPeakPosition(index, p)));
			}
			return c == null? null: new Cluster(c.getName(), peaks, ppm.stream().mapToDouble(Double::doubleValue).toArray());
		});
	}

	public void setCluster(CompoundKey compound, Cluster cluster)
	{
		// Removing the entry makes the next getCluster build the cluster again from the libraries.
		if (cluster == null)
		{
			clusters.remove(compound);
		}
		else
		{
			clusters.put(compound, cluster);
		}
	}

	/** True when no compound can be transformed: none is open or known. */
	public boolean isEmpty()
	{
		CompoundModel current = model;

		return current == null || current.size() == 0;
	}

	/**
	 * @return	the most the spectrum allows for the compound (PotentialConcentration), locked as the
	 * 			compound's concentration is; the compound's own concentration when there is no such
	 * 			maximum; null when nothing is open
	 */
	public Concentration getConcentration(CompoundKey compound)
	{
		// The model is read once, so all the answers below come from the same model.
		CompoundModel current = model;
		CompoundParams c = current == null? null: current.getCompound(compound);
		Concentration most = c == null? Concentration.UNDEFINED: PotentialConcentration.estimate(c.getSpectrum(), c);

		// The estimated maximum carries over the lock flag of the compound's current
		// concentration.
		return current == null? null: most.isDefined()? most.withLock(current.getConcentration(compound).isLocked()): current.getConcentration(compound);
	}

	public void fireChanged()
	{
		fire(l -> l.transformsChanged());
	}

	public void fireCompoundChanged(CompoundKey compound, boolean viewUpdatesEnabled)
	{
		fire(l -> l.compoundTransformChanged(compound, viewUpdatesEnabled));
	}

	private void fire(Consumer<FitListener> event)
	{
		// Callers may fire from any thread; listeners always run on the FX thread.
		FxUtils.runOnFx(() -> listeners.forEach(event));
	}
}
