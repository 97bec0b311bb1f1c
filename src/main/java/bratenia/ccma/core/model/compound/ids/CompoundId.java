package bratenia.ccma.core.model.compound.ids;

/**
 * Identifies a compound: its display name and its file name (the unique key). Ordered by name,
 * then file name.
 */
public interface CompoundId extends Comparable<CompoundId>
{
	String getName();

	String getFileName();

	@Override
	default int compareTo(CompoundId other)
	{
		// The same file name compares equal whatever the display name, which keeps the order
		// consistent with file-name keys.
		if (getFileName().equals(other.getFileName()))
		{
			return 0;
		}
		int c = String.CASE_INSENSITIVE_ORDER.compare(getName(), other.getName());

		return c != 0? c: getFileName().compareTo(other.getFileName());
	}
}
