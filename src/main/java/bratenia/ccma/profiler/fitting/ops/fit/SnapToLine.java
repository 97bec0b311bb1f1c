package bratenia.ccma.profiler.fitting.ops.fit;

import bratenia.ccma.common.workbench.ops.ConfigurableOperation;
import bratenia.ccma.profiler.actions.ProfilerHost;

public final class SnapToLine
{
	public static ConfigurableOperation snap(ProfilerHost host, boolean onSubtractionLine)
	{
		throw new UnsupportedOperationException("[fitting]");
	}
}
