package bratenia.ccma.core.util;

import java.nio.file.Path;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;

/**
 * Accepts dragged files that match the extensions and hands dropped ones to handleFiles.
 */
public abstract class DragAndDropHandler implements EventHandler<DragEvent>
{
	protected DragAndDropHandler (final boolean directories, final List<String> extensions)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	/** Runs on the FX thread with the dropped files. */
	protected abstract void handleFiles (List<Path> files);

	@Override
	public void handle (final DragEvent event)
	{
		throw new UnsupportedOperationException("[processor]");
	}
}
