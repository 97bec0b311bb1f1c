package bratenia.ccma.profiler.fitting;

import bratenia.ccma.common.model.cluster.keys.CompoundKey;

/**
 * A FitListener that ignores every event; override the ones you need.
 */
public abstract class FitCallbacks implements FitListener
{
	/**
	 * The bodies are empty, so a subclass overrides only what it handles and the rest stay no-ops.
	 */
	@Override
	public void transformsChanged()
	{
	}

	@Override
	public void transformsReset()
	{
	}

	@Override
	public void compoundTransformChanged(CompoundKey compound, boolean viewUpdatesEnabled)
	{
	}
}
