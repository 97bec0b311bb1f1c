package bratenia.ccma.core.data.compound;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.values.Concentration;

import java.util.function.IntConsumer;

/**
 * A compound as the fitters see it: an id, a centre shift to order by, a concentration and its
 * peaks grouped by cluster.
 */
public interface Compound
{
	String getName();

	CompoundId getId();

	/** The centre of the compound's peaks in ppm. */
	Double getShift();

	Concentration getConcentration();

	void setConcentration(Concentration concentration);

	/**
	 * Calls the consumer with each peak index of the given cluster.
	 */
	void forEachPeak(int clusterIndex, IntConsumer peakIndex);
}
