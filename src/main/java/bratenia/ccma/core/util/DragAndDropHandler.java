package bratenia.ccma.core.util;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

/**
 * Accepts dragged files that match the extensions and hands dropped ones to handleFiles.
 */
public abstract class DragAndDropHandler implements EventHandler<DragEvent>
{
	private final boolean directories;
	private final List<String> extensions;

	/** extensions are globs such as "*.cnx"; directories: accept folders too. */
	protected DragAndDropHandler (final boolean directories, final List<String> extensions)
	{
		this.directories = directories;
		this.extensions = extensions;
	}

	/** Runs on the FX thread with the dropped files. */
	protected abstract void handleFiles (List<Path> files);

	@Override
	public void handle (final DragEvent event)
	{
		// A drag holding no acceptable file is left unconsumed, so other handlers still see it.
		if ( !event.getDragboard().hasFiles() || event.getDragboard().getFiles().stream().noneMatch(this::accepts) )
			return;
		// Only copying is offered; the dragged files are never moved.
		if ( event.getEventType() == DragEvent.DRAG_OVER )
			event.acceptTransferModes(TransferMode.COPY);
		else if ( event.getEventType() == DragEvent.DRAG_DROPPED )
		{
			// Once any file is accepted, every dropped file is passed on, unfiltered, so
			// handleFiles must check each one.
			handleFiles(event.getDragboard().getFiles().stream().map(File::toPath).collect(Collectors.toList()));
			event.setDropCompleted(true);
		}
		event.consume();
	}

	private boolean accepts (final File file)
	{
		// substring(1) drops the "*" of "*.cnx" and leaves ".cnx". Folders pass only when
		// directories is set, whatever their name.
		return file.isDirectory() ? directories : extensions.stream().anyMatch(e -> file.getName().toLowerCase().endsWith(e.substring(1)));
	}
}
