/*
 * Delegates checking and reading a batch's .cnx files to CnxFiles, converting the validation
 * result into a LoadStatus.
 */
package bratenia.ccma.core.io.data;

import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.result.status.LoadStatus;

import java.nio.file.Path;

/**
 * Checks and opens the .cnx files of a batch.
 */
public final class DataFiles
{
	private DataFiles ()
	{
	}

	public static LoadStatus check (final Path file)
	{
		// The conversion goes by ordinal, so LoadStatus must list its constants in the same order
		// as the type CnxFiles.validate returns.
		return LoadStatus.values()[CnxFiles.validate(file).ordinal()];
	}

	public static CnxDocument open (final Path file)
	{
		return CnxFiles.read(file);
	}
}
