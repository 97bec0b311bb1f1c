/*
 * Runs in two steps: configure() asks the user for a Mode, keeps it in a static field shared by
 * every instance and relabels the cluster selection menu on the FX thread; run() then tests each
 * cluster of each selected compound with that mode. The selected compounds are passed back
 * unchanged with the new cluster list, so only the cluster part of the selection changes.
 */
package bratenia.ccma.common.workbench.ops.selection;

import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.common.model.compound.CompoundModel;
import bratenia.ccma.common.workbench.ops.ConfigurableOperation;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.profiler.actions.ClusterSelectionMenus;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.UserIo;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.threads.FxUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * Selects the clusters of a chosen kind among the selected compounds' clusters; the cluster
 * selection menu then names that kind.
 */
public final class ClusterSelection extends ConfigurableOperation
{
	/**
	 * Each mode pairs its menu label with a test on the profile and one cluster entry; ALL accepts
	 * every cluster without reading the profile.
	 */
	public enum Mode
	{
		ALL("All Clusters of the Selected Compounds", (p, e) -> true),
		UNFITTED("Unfitted Clusters of the Selected Compounds", (p, e) -> !p.getFit(e.getCompoundId()).isClusterFitted(e.getClusterIndex())),
		LOCKED("Transform-Locked Clusters of the Selected Compounds", (p, e) -> p.getTransform(e).isLocked());

		private final String label;
		private final BiPredicate<MetaProfile, EntryKey> test;

		Mode(String label, BiPredicate<MetaProfile, EntryKey> test)
		{
			this.label = label;
			this.test = test;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	private static volatile Mode last = Mode.ALL;
	private final ProfilerHost host;

	public ClusterSelection(ProfilerHost host)
	{
		this.host = host;
	}

	@Override
	public boolean configure()
	{
		// A null answer means the dialog was cancelled, so last stays as it was and configure
		// returns false, which skips run.
		Mode mode = UserIo.choice(host, "Select Clusters", last, Mode.values());

		if (mode != null)
		{
			last = mode;
			FxUtils.runLater(() -> ClusterSelectionMenus.setText("Select " + mode + "..."));
		}

		return mode != null;
	}

	@Override
	public void run()
	{
		super.run();
		ProfilerState state = host.getState();
		CompoundModel model = state.getModel();
		List<EntryKey> clusters = new ArrayList<>();

		for (CompoundKey key: state.getSelectedCompounds())
		{
			CompoundParams compound = model == null? null: model.getCompound(key);

			// A null model or a compound the model lacks adds no clusters, because the loop
			// condition fails at once.
			for (int c = 0; compound != null && c < compound.getClusterCount(); c++)
			{
				EntryKey entry = new EntryKey(key, c);

				if (last.test.test(model.getProfile(), entry))
				{
					clusters.add(entry);
				}
			}
		}

		state.setSelection(state.getSelectedCompounds(), clusters);
	}
}
