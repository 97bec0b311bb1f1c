package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.core.data.spectrum.analysis.PotentialConcentration;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.values.Concentration;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.fit.FitOps;
import bratenia.utils.tasks.Task;

/**
 * Sets each selected compound's concentration to the most the spectrum allows
 * (PotentialConcentration), where that differs and the concentration is not locked.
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

				for (CompoundId id: host.getState().getSelectedCompounds())
				{
					CompoundParams c = host.getState().getModel().getCompound(id);
					Concentration most = c == null? Concentration.UNDEFINED: PotentialConcentration.estimate(host.getState().getSpectrum(), c);

					if (most.isDefined() && !profile.getFit(id).isConcLocked() && most.getValue() != profile.getConcentration(id).getValue())
					{
						profile.setConcentration(id, most);
					}
				}

				FitOps.changed(host, null);
			}
		};
	}
}
