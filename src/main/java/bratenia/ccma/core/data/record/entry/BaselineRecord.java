package bratenia.ccma.core.data.record.entry;

import bratenia.ccma.core.shared.baseline.BaselineCorrection;

/**
 * The baseline record of a .cnx document.
 */
public class BaselineRecord implements DataRecord
{
	public BaselineCorrection.Settings getSettings ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}
}
