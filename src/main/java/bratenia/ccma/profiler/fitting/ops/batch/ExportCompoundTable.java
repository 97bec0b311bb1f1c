package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.common.workbench.ops.ConfigurableOperation;
import bratenia.ccma.profiler.actions.ProfilerHost;

public final class ExportCompoundTable extends ConfigurableOperation
{
	public ExportCompoundTable(ProfilerHost host)
	{
		throw new UnsupportedOperationException("[file-view]");
	}
}
