/*
 * Debug task that reads the host's current profile and only logs it; nothing in the state is
 * changed.
 */
package bratenia.ccma.profiler.fitting.ops.debug;

import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.log.AppLog;
import bratenia.utils.tasks.Task;

/**
 * A debug item: writes the open profile's entries and transforms to the log.
 */
public final class DoThatThing extends Task
{
	private final ProfilerHost host;

	public DoThatThing(ProfilerHost host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		MetaProfile profile = host.getState().getProfile();

		// With no profile open nothing is logged; entries come first, then transforms, each in the
		// iteration order of its own map.
		if (profile != null)
		{
			profile.getEntries().forEach((id, e) -> AppLog.log("entry " + id.getName() + ": " + e.getConcentration().getValue() + " mM, fitted " + e.getFitted()));
			profile.getTransforms().forEach((p, t) -> AppLog.log("transform " + p + ": " + t.getShift() + " ppm" + (t.isLocked()? ", locked": "")));
		}
	}
}
