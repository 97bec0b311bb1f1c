package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.values.Concentration;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.fit.FitOps;
import bratenia.utils.tasks.Task;

/**
 * Sets each selected compound's concentration to the most the spectrum allows
 * (Transforms.getConcentration), where that differs and the concentration is not locked.
 */
public final class ConcentrationMaximum
{
	public static Task create(ProfilerHost host)
	{
		return new Task(false, false)
		{
			@Override
			public void run()
			{
				super.run();
				MetaProfile profile = host.getState().getProfile();

				for (CompoundKey id: host.getState().getSelectedCompounds())
				{
					// The most the spectrum allows comes from the state's transforms, not from the
					// profile.
					Concentration most = host.getState().getTransforms().getConcentration(id);

					// Skips a locked maximum, and skips an equal value so an unchanged compound is
					// not rewritten.
					if (!most.isLocked() && !most.equals(profile.getConcentration(id)))
					{
						profile.setConcentration(id, most);
					}
				}

				// Reported once after the loop, even when nothing was set.
				FitOps.changed(host, null);
			}
		};
	}
}
