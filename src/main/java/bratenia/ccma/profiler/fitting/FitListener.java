/*
 * Receives Transforms' change and reset events, each delivered on the FX thread.
 */
package bratenia.ccma.profiler.fitting;

import bratenia.ccma.common.model.cluster.keys.CompoundKey;

public interface FitListener
{
	void transformsChanged();

	void transformsReset();

	void compoundTransformChanged(CompoundKey compound, boolean viewUpdatesEnabled);
}
