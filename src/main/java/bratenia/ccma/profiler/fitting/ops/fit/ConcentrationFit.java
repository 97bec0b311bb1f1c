package bratenia.ccma.profiler.fitting.ops.fit;

import bratenia.ccma.common.workbench.ops.ConfigurableOperation;
import bratenia.ccma.profiler.actions.ProfilerHost;

public final class ConcentrationFit
{
	public static ConfigurableOperation create(ProfilerHost host)
	{
		throw new UnsupportedOperationException("[fitting]");
	}

	public static ConfigurableOperation createNoGui(ProfilerHost host)
	{
		throw new UnsupportedOperationException("[fitting]");
	}
}
