package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

public final class ResetCompound
{
	/** The selected compounds stay profiled with an empty entry and no transforms. */
	public static Task reset(ProfilerHost host)
	{
		// Only compounds the profile contains are reset. The removal comes first, so the null
		// entry set afterwards is not removed again.
		return new ProfileEdit(host, (profile, compounds) -> compounds.stream().filter(profile::contains).forEach(id ->
		{
			profile.removeCompound(id);
			profile.setEntry(id, null);
		}));
	}
}
