package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.tools.edits.Stars;
import bratenia.utils.tasks.Task;

public final class StarActions
{
	/**
	 * Two profile edits on the selected compounds that put back what Stars.star returns: add
	 * passes true and remove passes false.
	 */
	public static Task add(ProfilerHost host)
	{
		return new ProfileEdit(host, (profile, compounds) -> profile.putAll(Stars.star(profile, compounds, true)));
	}

	public static Task remove(ProfilerHost host)
	{
		return new ProfileEdit(host, (profile, compounds) -> profile.putAll(Stars.star(profile, compounds, false)));
	}
}
