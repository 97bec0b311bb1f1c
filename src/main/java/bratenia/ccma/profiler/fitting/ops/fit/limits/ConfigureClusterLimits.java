package bratenia.ccma.profiler.fitting.ops.fit.limits;

import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.fit.FitOps;
import bratenia.ccma.profiler.fitting.tools.linearfit.CompoundFitter;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.tasks.Task;
import bratenia.utils.threads.FxUtils;

import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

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

		if (cluster == null || profile == null || cluster.getMembers().isEmpty())
		{
			return;
		}

		DoubleRange old = profile.getWindow(cluster.getMembers().get(0));
		DoubleRange shown = old == null? new DoubleRange(-CompoundFitter.WINDOW, CompoundFitter.WINDOW): old;
		AtomicReference<String[]> answer = new AtomicReference<>();
		FxUtils.runAndWait(() ->
		{
			TextField min = new TextField(String.valueOf(shown.getMin()));
			TextField max = new TextField(String.valueOf(shown.getMax()));
			GridPane grid = new GridPane();
			grid.setHgap(8);
			grid.setVgap(6);
			grid.addColumn(0, new Label("Lowest shift (ppm)"), new Label("Highest shift (ppm)"));
			grid.addColumn(1, min, max);
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.setTitle("Cluster Limits of " + cluster.getName());
			dialog.getDialogPane().setContent(grid);
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			dialog.initOwner(host.getDialogOwner());

			if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK)
			{
				answer.set(new String[] { min.getText().trim(), max.getText().trim() });
			}
		});

		String[] limits = answer.get();

		if (limits != null)
		{
			DoubleRange window = limits[0].isEmpty() || limits[1].isEmpty()? null: new DoubleRange(Double.parseDouble(limits[0]), Double.parseDouble(limits[1]));

			for (EntryKey entry: cluster.getMembers())
			{
				profile.setWindow(entry, window);
			}

			FitOps.changed(host, null);
		}
	}
}
