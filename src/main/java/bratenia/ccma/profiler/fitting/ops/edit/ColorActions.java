/*
 * Clears the colours of the selected compounds by calling Colors.color with a null colour and
 * putting the result back into the profile.
 */
package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.tools.edits.Colors;
import bratenia.utils.tasks.Task;

public final class ColorActions
{
	public static Task clear(ProfilerHost host)
	{
		return new ProfileEdit(host, (profile, compounds) -> profile.putAll(Colors.color(profile, compounds, null)));
	}
}
