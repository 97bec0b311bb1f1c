package bratenia.ccma.core.data.record.entry;

import bratenia.ccma.core.model.spectrum.items.SpectrumItem;

/**
 * A record of a .cnx document.
 */
public interface DataRecord extends SpectrumItem
{
}
