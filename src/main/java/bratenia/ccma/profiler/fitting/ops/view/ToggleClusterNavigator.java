/*
 * Keeps one navigator window per Profiler state, built on first use and shown or hidden on each
 * run on the FX thread. Its list follows the state through a listener. Choosing an entry moves the
 * cursor and the selection to that cluster.
 */
package bratenia.ccma.profiler.fitting.ops.view;

import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.tasks.Task;
import bratenia.utils.threads.FxUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

/**
 * Shows or hides the cluster navigator: the clusters of the selected compounds; choosing one
 * makes it the active cluster (with its compound and peak) and puts the cursor on its centre.
 */
public final class ToggleClusterNavigator extends Task
{
	/**
	 * Keyed by state, so two documents get two windows, and a second run on the same document
	 * finds the window already built.
	 */
	private static final Map<ProfilerState, Stage> NAVIGATORS = new HashMap<>();

	private final ProfilerState state;

	public ToggleClusterNavigator(ProfilerState state)
	{
		super(false, false);
		this.state = state;
	}

	@Override
	public void run()
	{
		super.run();
		// Because of runAndWait, the task returns only after the window has been shown or hidden.
		FxUtils.runAndWait(() ->
		{
			Stage stage = NAVIGATORS.computeIfAbsent(state, s -> create());

			if (stage.isShowing())
			{
				stage.hide();
			}
			else
			{
				stage.show();
			}
		});
	}

	private Stage create()
	{
		ListView<Cluster> list = new ListView<>();
		Runnable fill = () ->
		{
			List<Cluster> clusters = new ArrayList<>();

			for (CompoundKey key: state.getSelectedCompounds())
			{
				// Without a model, no clusters are listed. Otherwise clusters are listed compound
				// by compound in selection order, from index 0 upward.
				CompoundParams compound = state.getModel() == null? null: state.getModel().getCompound(key);

				for (int c = 0; compound != null && c < compound.getClusterCount(); c++)
				{
					clusters.add(Cluster.of(compound, c));
				}
			}

			// Filled again only when the clusters change, so the chosen one stays chosen.
			if (!clusters.toString().equals(list.getItems().toString()))
			{
				list.getItems().setAll(clusters);
			}
		};
		fill.run();
		// fill runs on every state change, so the list tracks the selection for as long as the
		// window exists, even while it is hidden.
		state.addListener(fill);
		list.getSelectionModel().selectedItemProperty().addListener((o, old, cluster) ->
		{
			if (cluster != null && state.getModel() != null)
			{
				// The first member stands for the whole cluster. The cursor goes to the point
				// nearest the cluster centre, with the fractional point rounded to an int.
				EntryKey peak = cluster.getMembers().get(0);
				CompoundParams compound = state.getModel().getCompound(peak.getCompoundId());
				state.getCursor().setIndex((int) Math.round(state.getSpectrum().ppmToPoint(compound.getClusterCenter(peak.getClusterIndex()))));
				state.setSelectedCompound(CompoundKey.of(peak.getCompoundId()), compound, peak);
				state.setActiveCluster(cluster);
			}
		});
		Stage stage = new Stage();
		stage.setTitle("Cluster Navigator");
		stage.setScene(new Scene(list, 280, 360));

		return stage;
	}
}
