package bratenia.ccma.common.ui.table.columns;

import bratenia.ccma.common.ui.table.ItemTable;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class ChangeCompoundTableColumns extends Task
{
	public ChangeCompoundTableColumns(ProfilerHost host, ItemTable<?> table)
	{
		super(false, false);
		throw new UnsupportedOperationException("[file-view]");
	}
}
