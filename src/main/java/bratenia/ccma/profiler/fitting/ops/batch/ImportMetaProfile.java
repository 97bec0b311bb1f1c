package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

import java.nio.file.Path;

public final class ImportMetaProfile
{
	public static Task create(ProfilerHost host, Path source)
	{
		throw new UnsupportedOperationException("[file-view]");
	}
}
