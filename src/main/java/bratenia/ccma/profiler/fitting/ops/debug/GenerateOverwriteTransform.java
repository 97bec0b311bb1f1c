/*
 * Picks a target path and writes one header comment line followed by the format of a fresh profile
 * that holds only the open profile's transforms, so no entries reach the file.
 */
package bratenia.ccma.profiler.fitting.ops.debug;

import bratenia.ccma.core.gui.chooser.FileChooserBuilder;
import bratenia.ccma.core.gui.fields.FileChooserField.Mode;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.log.AppLog;
import bratenia.utils.tasks.Task;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the profile's cluster transforms to an overwrite-transform file (the form
 * TransformMaps.fromFile reads): a chosen file, or without asking the document's path with .cfg.
 */
public final class GenerateOverwriteTransform extends Task
{
	private final ProfilerHost host;
	private final boolean askForFile;

	public GenerateOverwriteTransform(ProfilerHost host, boolean askForFile)
	{
		super(false, false);
		this.host = host;
		this.askForFile = askForFile;
	}

	@Override
	public void run()
	{
		super.run();
		MetaProfile profile = host.getState().getProfile();
		Path document = host.getState().getPath();

		if (profile == null)
		{
			return;
		}

		// The regex matches an optional trailing .cnx at the end of the path and replaces it with
		// .cfg, so data.cnx becomes data.cfg and data becomes data.cfg.
		Path beside = document == null? null: Path.of(document.toString().replaceFirst("(\\.cnx)?$", ".cfg"));
		Path path = beside;

		// The chooser also opens when the document has no path yet, starting at transforms.cfg; a
		// null result writes nothing.
		if (askForFile || path == null)
		{
			FileChooserBuilder chooser = new FileChooserBuilder(host.getDialogOwner(), FileChooserBuilder.AUTOFIT_CONFIG_FILTER);
			chooser.setTitle("Overwrite Transform File");
			path = chooser.choose(beside == null? Path.of("transforms.cfg"): beside, Mode.FILE_SAVE);
		}

		if (path != null)
		{
			MetaProfile transforms = new MetaProfile();
			transforms.setTransforms(profile.getTransforms());

			try
			{
				Files.writeString(path, "# overwrite transforms of " + host.getState().getDocumentName() + "\n" + transforms.format());
			}
			catch (IOException e)
			{
				// A failed write is only logged, and the task still ends normally.
				AppLog.error("Cannot write " + path, e);
			}
		}
	}
}
