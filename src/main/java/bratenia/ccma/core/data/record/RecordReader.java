package bratenia.ccma.core.data.record;

import bratenia.ccma.core.data.record.entry.DataRecord;
import bratenia.ccma.core.io.cnx.CnxDocument;

import java.util.Collection;

/**
 * The records of a .cnx document.
 */
public class RecordReader
{
	public RecordReader (final CnxDocument document)
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	public Collection<DataRecord> getRecords ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}
}
