package bratenia.ccma.profiler.fitting;

import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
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
 * The transforms of the open profile and the clusters the compounds belong to. Listeners hear of
 * changes on the FX thread.
 */
public final class Transforms
{
	private final List<FitListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<CompoundKey, Cluster> clusters = new ConcurrentHashMap<>();
	private volatile MetaProfile profile = null;

	public void addListener(FitListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(FitListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Takes the transforms of a newly opened profile (null when closed).
	 */
	public void reset(MetaProfile newProfile)
	{
		profile = newProfile;
		clusters.clear();
		fire(l -> l.transformsReset());
	}

	/**
	 * @return	the cluster the compound belongs to, or null
	 */
	public Cluster getCluster(CompoundKey compound)
	{
		MetaProfile current = profile;

		// A profiled compound the libraries know belongs to the cluster of all its multiplets.
		return compound == null? null: clusters.computeIfAbsent(compound, k ->
		{
			CompoundParams c = current != null && current.contains(k)? CompoundLibraries.getInstance().loadCompound(k): null;
			List<PeakId> peaks = new ArrayList<>();
			List<Double> ppm = new ArrayList<>();
			for (int i = 0; c != null && i < c.getClusterCount(); i++)
			{
				int index = i;
				peaks.add(c.getPeakId(i));
				c.forEachPeak(i, p -> ppm.add(c.getPeakPosition(index, p)));
			}
			return c == null? null: new Cluster(c.getName(), peaks, ppm.stream().mapToDouble(Double::doubleValue).toArray());
		});
	}

	public void setCluster(CompoundKey compound, Cluster cluster)
	{
		if (cluster == null)
		{
			clusters.remove(compound);
		}
		else
		{
			clusters.put(compound, cluster);
		}
	}

	public boolean isEmpty()
	{
		MetaProfile current = profile;

		return current == null || current.getTransforms().isEmpty();
	}

	public Concentration getConcentration(CompoundKey compound)
	{
		MetaProfile current = profile;

		return current == null? null: current.getConcentration(compound);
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
		FxUtils.runOnFx(() -> listeners.forEach(event));
	}
}
