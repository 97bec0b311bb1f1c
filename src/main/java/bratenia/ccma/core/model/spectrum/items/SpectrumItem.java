package bratenia.ccma.core.model.spectrum.items;

import java.util.stream.Stream;

/**
 * An item of a spectrum document; an item may hold further items.
 */
public interface SpectrumItem
{
	/** A fresh stream on every call. */
	default Stream<SpectrumItem> items ()
	{
		// A leaf item holds no further items, so its stream is empty.
		return Stream.empty();
	}
}
