/*
 * Two profile edits on the selected compounds: add passes true to
 * ConcentrationLocks.lockConcentrations and clear passes false, and in both the returned entries
 * are put back into the profile.
 */
package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.tools.edits.ConcentrationLocks;
import bratenia.utils.tasks.Task;

public final class ConcLockActions
{
	public static Task add(ProfilerHost host)
	{
		return new ProfileEdit(host, (profile, compounds) -> profile.putAll(ConcentrationLocks.lockConcentrations(profile, compounds, true)));
	}

	public static Task clear(ProfilerHost host)
	{
		return new ProfileEdit(host, (profile, compounds) -> profile.putAll(ConcentrationLocks.lockConcentrations(profile, compounds, false)));
	}
}
