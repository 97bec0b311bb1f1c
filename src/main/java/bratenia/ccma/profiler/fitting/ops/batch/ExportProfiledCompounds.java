package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

import java.nio.file.Path;

/**
 * Writes a compound pack of the profiled compounds with each cluster moved to its profiled centre.
 */
public final class ExportProfiledCompounds extends Task
{
	private final ExportProfiledPack export;

	public ExportProfiledCompounds(ProfilerHost host)
	{
		this(host, null);
	}

	public ExportProfiledCompounds(ProfilerHost host, Path target)
	{
		super(false, false);
		// Always a centred export. This task only passes on the pack export's cancellation.
		export = new ExportProfiledPack(host, target, true);
	}

	@Override
	public void run()
	{
		super.run();
		export.run();
		setCancelled(export.isCancelled());
	}
}
