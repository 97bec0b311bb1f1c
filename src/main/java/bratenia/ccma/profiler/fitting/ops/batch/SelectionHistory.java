package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

import java.util.Collections;
import java.util.Set;

/**
 * Holds the remembered selection; as an operation, restores it.
 */
public final class SelectionHistory extends Task
{
	/**
	 * Static and volatile: one remembered selection for the whole program, seen by every thread.
	 */
	private static volatile Set<CompoundKey> remembered = Collections.emptySet();

	private final ProfilerHost host;

	public SelectionHistory(ProfilerHost host)
	{
		super(false, false);
		this.host = host;
	}

	/** Selects the remembered compounds the open profile holds. */
	@Override
	public void run()
	{
		super.run();
		MetaProfile profile = host.getState().getProfile();

		if (profile != null)
		{
			// Compounds the open profile no longer holds are dropped from the restored selection.
			host.getState().setSelection(remembered.stream().filter(profile::contains).toList(), Collections.emptySet());
		}
	}

	// Starts with nothing remembered; safe to call again
	public static void init()
	{
		remembered = Collections.emptySet();
	}

	// The state's selection sets are never changed, so the set is kept as it is.
	static void remember(Set<CompoundKey> selection)
	{
		remembered = selection;
	}

	public static Set<CompoundKey> getRemembered()
	{
		// Returned as stored, not copied.
		return remembered;
	}
}
