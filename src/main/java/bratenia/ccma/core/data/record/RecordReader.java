/*
 * Turns a CnxDocument into data records: it wraps the document in a SpectrumDocument, loads it,
 * and makes one BaselineRecord from each item of the loaded root.
 */
package bratenia.ccma.core.data.record;

import bratenia.ccma.core.data.record.entry.BaselineRecord;
import bratenia.ccma.core.data.record.entry.DataRecord;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.model.spectrum.SpectrumDocument;
import bratenia.ccma.core.model.spectrum.items.SplineBaseline;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * The records of a .cnx document: its baseline record, when it has one.
 */
public class RecordReader
{
	private final Collection<DataRecord> records;

	public RecordReader (final CnxDocument document)
	{
		SpectrumDocument spectrum = new SpectrumDocument(document);
		spectrum.load(false, true);
		// Each item is cast to SplineBaseline and paired with the same loaded spectrum; the list
		// is built once here, and getRecords returns it directly.
		records = spectrum.getRoot().items().map(item -> new BaselineRecord((SplineBaseline) item, spectrum)).collect(Collectors.toList());
	}

	public Collection<DataRecord> getRecords ()
	{
		return records;
	}
}
