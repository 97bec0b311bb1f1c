/*
 * Edits the shift window of the active cluster through a two-field dialog and stores the same
 * window on every entry of that cluster in the profile.
 */
package bratenia.ccma.profiler.fitting.ops.fit.limits;

import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.fit.FitOps;
import bratenia.ccma.profiler.fitting.tools.linearfit.CompoundFitter;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.tasks.Task;

import javafx.scene.control.TextField;

/**
 * Sets the shift window (ppm from the library place) of the active cluster's entries, kept in the
 * profile; snapping keeps them inside it when windows are enforced. Empty fields remove it.
 */
public final class ConfigureClusterLimits extends Task
{
	private final ProfilerHost host;

	public ConfigureClusterLimits(ProfilerHost host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		Cluster cluster = host.getState().getActiveCluster();
		MetaProfile profile = host.getState().getProfile();

		// Without an active cluster, a profile or any members, no dialog opens.
		if (cluster == null || profile == null || cluster.getMembers().isEmpty())
		{
			return;
		}

		// The fields show the first member's window. With none saved they start at minus and plus
		// CompoundFitter.WINDOW, that is -0.05 and 0.05.
		DoubleRange old = profile.getWindow(cluster.getMembers().get(0));
		DoubleRange shown = old == null? new DoubleRange(-CompoundFitter.WINDOW, CompoundFitter.WINDOW): old;
		TextField min = new TextField(String.valueOf(shown.getMin()));
		TextField max = new TextField(String.valueOf(shown.getMax()));

		if (FitOps.ask(host, "Cluster Limits of " + cluster.getName(), new String[] { "Lowest shift (ppm)", "Highest shift (ppm)" }, min, max))
		{
			String lo = min.getText().trim();
			String hi = max.getText().trim();
			// Leaving either field empty removes the windows. Text that isn't a number makes
			// Double.parseDouble throw before any entry is written.
			DoubleRange window = lo.isEmpty() || hi.isEmpty()? null: new DoubleRange(Double.parseDouble(lo), Double.parseDouble(hi));

			for (EntryKey entry: cluster.getMembers())
			{
				profile.setWindow(entry, window);
			}

			// With a null fit result, only the model, the transforms and the modified flag are
			// refreshed; the last fit result stays.
			FitOps.changed(host, null);
		}
	}
}
