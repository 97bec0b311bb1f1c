package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;

/**
 * Edits the open profile for the selected compounds; the document is modified when the profile
 * changed, and the window shows it when the operation ends.
 */
public class ProfileEdit extends Task
{
	private final ProfilerHost host;
	private final BiConsumer<MetaProfile, Set<CompoundId>> edit;

	public ProfileEdit(ProfilerHost host, BiConsumer<MetaProfile, Set<CompoundId>> edit)
	{
		super(false, false);
		this.host = host;
		this.edit = edit;
	}

	@Override
	public void run()
	{
		MetaProfile profile = host.getState().getProfile();

		// Without a profile, the edit is never called.
		if (profile != null)
		{
			// The text before the edit is the change test: the document is marked modified only if
			// the formatted profile differs. An edit that changes nothing therefore leaves it
			// unmodified.
			String before = profile.format();
			// Passes a sorted copy of the selection, so the edit walks compounds in order and
			// cannot alter the selection itself.
			edit.accept(profile, new TreeSet<CompoundId>(host.getState().getSelectedCompounds()));

			if (!before.equals(profile.format()))
			{
				host.getState().setModified(true);
			}
		}
	}
}
