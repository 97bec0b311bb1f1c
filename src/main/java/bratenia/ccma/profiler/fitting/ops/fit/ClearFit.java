/*
 * Profile edit that hands the profile and the selected compounds to FitClearer.clearFits; the
 * document is marked modified only if the profile's format changed.
 */
package bratenia.ccma.profiler.fitting.ops.fit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.edit.ProfileEdit;
import bratenia.ccma.profiler.fitting.tools.linearfit.FitClearer;
import bratenia.utils.tasks.Task;

public final class ClearFit
{
	public static Task clear(ProfilerHost host)
	{
		return new ProfileEdit(host, FitClearer::clearFits);
	}
}
