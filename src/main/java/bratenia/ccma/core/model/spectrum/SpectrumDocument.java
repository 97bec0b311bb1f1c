package bratenia.ccma.core.model.spectrum;

import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.model.spectrum.items.SpectrumItem;

/**
 * A .cnx spectrum as the Processor sees it: a tree of items (spectrum, baseline...).
 */
public class SpectrumDocument
{
	public SpectrumDocument (final CnxDocument content)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	public void load (final boolean process, final boolean items)
	{
		throw new UnsupportedOperationException("[processor]");
	}

	public SpectrumItem getRoot ()
	{
		throw new UnsupportedOperationException("[processor]");
	}
}
