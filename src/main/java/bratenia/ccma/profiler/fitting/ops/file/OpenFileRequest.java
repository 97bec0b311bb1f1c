package bratenia.ccma.profiler.fitting.ops.file;

import bratenia.ccma.application.events.io.OpenFileHandler;
import bratenia.ccma.common.model.registry.CompoundRegistryFactory;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.utils.tasks.Task;

import java.nio.file.Path;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Opens a .cnx document: closes the open one (asking to save changes), lets the user choose a
 * file unless one is given, reads it and shows it.
 */
public final class OpenFileRequest extends Task
{
	private final ProfilerHost host;
	private final OpenFileHandler handler;
	private final Path path;

	public OpenFileRequest(ProfilerHost host, OpenFileHandler handler)
	{
		this(host, handler, null);
	}

	public OpenFileRequest(ProfilerHost host, OpenFileHandler handler, Path path)
	{
		super(false, false);
		// host and handler are required; path may be null.
		this.host = checkNotNull(host);
		this.handler = checkNotNull(handler);
		this.path = path;
	}

	@Override
	public void run()
	{
		super.run();
		// The chooser is asked before the release, so cancelling it leaves the open document
		// untouched.
		Path file = path != null? path: CnxChooser.choose(host.getChooserOwner(), false, null);

		// Closes with confirmation but leaves the old document set. Cancelling the save question
		// cancels the open.
		if (file == null || !ReleaseSession.release(host, true, false))
		{
			setCancelled(true);
			return;
		}

		CnxDocument document = handler.read(file, host.getDialogOwner());

		// The released document gives way to the new one (none when unreadable) in one change, so
		// a window following the spectrum, such as the Processor, reloads rather than closes.
		host.getState().setDocument(document, file);
		// Fires the same registry reload that a plain close fires.
		CompoundRegistryFactory.instance().fireReloaded(false);
	}
}
