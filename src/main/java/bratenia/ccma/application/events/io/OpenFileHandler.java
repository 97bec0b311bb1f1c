package bratenia.ccma.application.events.io;

import bratenia.ccma.core.computation.status.Status;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.utils.log.AppLog;

import java.nio.file.Path;

import javafx.stage.Window;

/**
 * Reads a document the user chose to open, and tells the user when it cannot be read.
 */
public class OpenFileHandler
{
	/**
	 * @return	the document, or null (after telling the user) when the file is not a valid .cnx
	 */
	public CnxDocument read(Path path, Window owner)
	{
		Status status = CnxFiles.validate(path);
		// Reads only when validation succeeds. A read that still returns null gets the same error,
		// with SUCCESS as the shown status.
		CnxDocument document = status == Status.SUCCESS? CnxFiles.read(path): null;

		if (document == null)
		{
			AppLog.log("Cannot open " + path + ": " + status);
			Dialogs.showError(owner, "The file " + path.getFileName() + " cannot be opened: it is not a valid .cnx document (" + status + ").", "Open", true);
		}

		return document;
	}
}
