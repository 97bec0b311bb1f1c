/*
 * Runs in two steps: configure() has the user pick a Mode, remembers it in a static field and
 * relabels the selection menu on the FX thread; run() filters the profile's compounds by the
 * mode's test on each compound's fit entry and selects the ones that pass.
 */
package bratenia.ccma.common.workbench.ops.selection;

import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.workbench.ops.ConfigurableOperation;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.actions.SelectionMenus;
import bratenia.ccma.profiler.fitting.ops.UserIo;
import bratenia.utils.threads.FxUtils;

import java.util.Collections;
import java.util.function.Predicate;

/**
 * Selects the profiled compounds of a chosen kind; the selection menu then names that kind.
 */
public final class CompoundSelection extends ConfigurableOperation
{
	public enum Mode
	{
		PROFILED("All Profiled Compounds", e -> true),
		STARRED("Starred Compounds", ProfileEntry::isStarred),
		PINNED("Pinned Compounds", ProfileEntry::isPinned),
		LOCKED("Concentration-Locked Compounds", ProfileEntry::isConcLocked),
		UNFITTED("Unfitted Compounds", e -> !e.isFitted());

		private final String label;
		private final Predicate<ProfileEntry> test;

		Mode(String label, Predicate<ProfileEntry> test)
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

	/**
	 * Static, so the previous choice is the dialog's default the next time an operation is
	 * configured.
	 */
	private static volatile Mode last = Mode.PROFILED;
	private final ProfilerHost host;

	public CompoundSelection(ProfilerHost host)
	{
		this.host = host;
	}

	@Override
	public boolean configure()
	{
		Mode mode = UserIo.choice(host, "Select Compounds", last, Mode.values());

		if (mode != null)
		{
			last = mode;
			FxUtils.runLater(() -> SelectionMenus.setText("Select " + mode + "..."));
		}

		return mode != null;
	}

	@Override
	public void run()
	{
		super.run();
		MetaProfile profile = host.getState().getProfile();

		// With no profile loaded the selection is left as it is.
		if (profile != null)
		{
			// Any cluster selection is dropped: the new selection holds only the matching
			// compounds and an empty cluster set.
			host.getState().setSelection(profile.getCompounds().stream().filter(id -> last.test.test(profile.getFit(id))).map(CompoundKey::of).toList(),
					Collections.emptySet());
		}
	}
}
