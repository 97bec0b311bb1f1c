package bratenia.ccma.profiler.fitting.ops.view;

import bratenia.ccma.common.units.ConcentrationUnit;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class ChangeConcentrationScale extends Task
{
	public ChangeConcentrationScale(ProfilerHost host, ConcentrationUnit unit)
	{
		super(false, false);
		throw new UnsupportedOperationException("[file-view]");
	}
}
