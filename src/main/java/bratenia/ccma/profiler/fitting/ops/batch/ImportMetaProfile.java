package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.UserIo;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.tasks.Task;

import java.nio.file.Path;
import java.util.Set;

/**
 * Takes the profile of another .cnx (chosen unless given) onto the open spectrum.
 */
public final class ImportMetaProfile
{
	private ImportMetaProfile()
	{
	}

	/** The chosen profile (entries and transforms) replaces the open one. */
	public static Task create(ProfilerHost host, Path source)
	{
		return new Task(false, false)
		{
			@Override
			public void run()
			{
				super.run();
				// Replaces the profile; a declined chooser or missing profile cancels the task.
				setCancelled(!apply(host, source, false));
			}
		};
	}

	/**
	 * @param copy	true: only the compounds the open profile lacks are added; false: the profile is replaced
	 * @return	false when cancelled
	 */
	static boolean apply(ProfilerHost host, Path source, boolean copy)
	{
		// The chooser is shown before the open profile is checked.
		Path file = source != null? source: UserIo.chooseOne(host, "Import Profile", false, "*.cnx");
		ProfilerState state = host.getState();
		MetaProfile profile = state.getProfile();

		if (file == null || profile == null)
		{
			return false;
		}

		// Read before any compound is removed. An unreadable file throws and leaves the open
		// profile as it was.
		MetaProfile from = UserIo.read(file).getProfile();

		if (!copy)
		{
			// Replacing starts from an empty profile, so every compound of the other file counts
			// as missing below.
			profile.forEachCompound(profile::removeCompound);
		}

		Set<CompoundId> added = from.getCompounds();
		// Only compounds missing from the open profile are taken. In copy mode, compounds already
		// present keep their own entries.
		added.removeAll(profile.getCompounds());
		added.forEach(id -> profile.setEntry(id, from.getEntry(id)));
		// Transforms come only for the compounds taken, so kept compounds keep their own
		// transforms.
		from.getTransforms().forEach((peak, transform) ->
		{
			if (added.contains(peak.getCompoundId()))
			{
				profile.setTransform(peak, transform);
			}
		});

		// Shows the profile again with a model of its compounds.
		state.setDocument(state.getDocument(), state.getPath());
		// Marked modified so that closing asks about saving the imported profile.
		state.setModified(true);

		return true;
	}
}
