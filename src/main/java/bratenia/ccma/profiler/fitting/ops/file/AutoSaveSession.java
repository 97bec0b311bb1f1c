package bratenia.ccma.profiler.fitting.ops.file;

import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.log.AppLog;
import bratenia.utils.tasks.Task;

import java.nio.file.Path;

/**
 * Saves the open document to its file (Save), or to a file the user chooses (Save As).
 */
public final class AutoSaveSession extends Task
{
	private final ProfilerHost host;
	private final boolean saveAs;

	public AutoSaveSession(ProfilerHost host, boolean saveAs)
	{
		super(false, false);
		this.host = host;
		this.saveAs = saveAs;
	}

	@Override
	public void run()
	{
		super.run();

		if (!save(host, saveAs))
		{
			// Marks the task cancelled whenever no file was written, whether declined or failed.
			setCancelled(true);
		}
	}

	/**
	 * @return	true if the document was written
	 */
	static boolean save(ProfilerHost host, boolean saveAs)
	{
		ProfilerState state = host.getState();
		CnxDocument document = state.getDocument();
		Path path = state.getPath();

		if (document == null)
		{
			// Nothing open counts as not written.
			return false;
		}

		// A document without a path makes Save act as Save As.
		if (saveAs || path == null)
		{
			path = CnxChooser.choose(host.getChooserOwner(), true, path);

			if (path == null)
			{
				// Cancelling the chooser returns false without an error dialog.
				return false;
			}
		}

		// The spectrum carries the processing the user set (baseline...), the profile the edits.
		CnxDocument current = new CnxDocument(document.getHeader(), state.getSpectrum(), state.getProfile());

		if (!CnxFiles.write(path, current))
		{
			AppLog.log("Cannot write " + path);
			Dialogs.showError(host.getDialogOwner(), "The spectrum cannot be saved to " + path + ".", "Save", true);
			return false;
		}

		// Path and modified flag change only after a successful write. A failed save keeps the old
		// path and the modified state.
		state.setPath(path);
		state.setModified(false);
		return true;
	}
}
