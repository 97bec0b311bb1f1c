/*
 * Switches the compound table's concentration display to the unit given when the task is built.
 */
package bratenia.ccma.profiler.fitting.ops.view;

import bratenia.ccma.common.units.ConcentrationUnit;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

/**
 * Shows the table's concentrations in the given unit.
 */
public final class ChangeConcentrationScale extends Task
{
	private final ProfilerHost host;
	private final ConcentrationUnit unit;

	public ChangeConcentrationScale(ProfilerHost host, ConcentrationUnit unit)
	{
		super(false, false);
		this.host = host;
		this.unit = unit;
	}

	@Override
	public void run()
	{
		super.run();
		// Only the table's display changes; the profile and the modified flag are left alone.
		host.getCompoundTable().setUnit(unit);
	}
}
