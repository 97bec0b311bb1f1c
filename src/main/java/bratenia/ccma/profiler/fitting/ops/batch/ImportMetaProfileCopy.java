package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

import java.nio.file.Path;

/**
 * Adds the compounds of another .cnx's profile (chosen unless given) to the open profile, which keeps its own.
 */
public final class ImportMetaProfileCopy extends Task
{
	private final ProfilerHost host;
	private final Path source;

	public ImportMetaProfileCopy(ProfilerHost host)
	{
		this(host, null);
	}

	public ImportMetaProfileCopy(ProfilerHost host, Path source)
	{
		super(false, false);
		this.host = host;
		this.source = source;
	}

	@Override
	public void run()
	{
		super.run();
		// Copy mode: the open profile keeps its compounds and gains the missing ones, with their
		// transforms.
		setCancelled(!ImportMetaProfile.apply(host, source, true));
	}
}
