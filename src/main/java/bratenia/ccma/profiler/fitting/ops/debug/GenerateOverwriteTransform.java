package bratenia.ccma.profiler.fitting.ops.debug;

import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.log.AppLog;
import bratenia.utils.tasks.Task;
import bratenia.utils.threads.FxUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javafx.stage.FileChooser;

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

		Path beside = document == null? null: Path.of(document.toString().replaceFirst("(\\.cnx)?$", ".cfg"));
		Path path = beside;

		if (askForFile || path == null)
		{
			AtomicReference<File> chosen = new AtomicReference<>();
			FxUtils.runAndWait(() ->
			{
				FileChooser chooser = new FileChooser();
				chooser.setTitle("Overwrite Transform File");
				chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Autofit configuration files (*.cfg)", "*.cfg"));
				chooser.setInitialFileName(beside == null? "transforms.cfg": beside.getFileName().toString());
				chosen.set(chooser.showSaveDialog(host.getDialogOwner()));
			});
			path = chosen.get() == null? null: chosen.get().toPath();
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
				AppLog.error("Cannot write " + path, e);
			}
		}
	}
}
