package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.tools.edits.ConcentrationScaling;

/** Sets the unlocked concentrations of the selected compounds to zero. */
public final class ClearConcentrations extends ProfileEdit
{
	public ClearConcentrations(ProfilerHost host)
	{
		// Scaling by a factor of 0; each returned concentration is written back with
		// setConcentration.
		super(host, (profile, compounds) -> ConcentrationScaling.scale(profile, compounds, 0).forEach(profile::setConcentration));
	}
}
