package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

import java.util.Collections;
import java.util.Set;

/**
 * Holds the remembered selection; as an operation, restores it.
 */
public final class SelectionHistory extends Task
{
	private static volatile Set<CompoundKey> remembered = Collections.emptySet();

	public SelectionHistory(ProfilerHost host)
	{
		super(false, false);
		throw new UnsupportedOperationException("[file-view]");
	}

	// Starts with nothing remembered; safe to call again
	public static void init()
	{
		remembered = Collections.emptySet();
	}

	public static Set<CompoundKey> getRemembered()
	{
		return remembered;
	}
}
