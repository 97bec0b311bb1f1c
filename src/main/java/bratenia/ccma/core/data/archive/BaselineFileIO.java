package bratenia.ccma.core.data.archive;

import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.results.LoadResult;

import java.nio.file.Path;

/**
 * Reads the .cnx file a baseline is loaded from (through CnxFiles).
 */
public final class BaselineFileIO
{
	private BaselineFileIO ()
	{
	}

	public static LoadResult validate (final Path file)
	{
		// Wraps the CnxFiles status in a LoadResult; this class adds no checks of its own.
		return LoadResult.of(CnxFiles.validate(file));
	}

	public static CnxDocument readContent (final Path file)
	{
		return CnxFiles.read(file);
	}
}
