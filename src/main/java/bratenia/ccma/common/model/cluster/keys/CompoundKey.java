package bratenia.ccma.common.model.cluster.keys;

import bratenia.ccma.core.model.compound.ids.CompoundId;

import com.google.common.base.Preconditions;

/**
 * The compound id: equal when the file names are equal.
 */
public final class CompoundKey implements CompoundId
{
	private final String name;
	private final String fileName;

	public CompoundKey(String name, String fileName)
	{
		// The file name is required because equality and the hash use it alone.
		this.fileName = Preconditions.checkNotNull(fileName);
		// A null name falls back to the file name.
		this.name = name == null? fileName: name;
	}

	/**
	 * @return	the key itself when it is a CompoundKey, else a key with the same names
	 */
	public static CompoundKey of(CompoundId id)
	{
		// A CompoundKey is returned as it is; any other id is copied into a new key.
		return id instanceof CompoundKey? (CompoundKey) id: new CompoundKey(id.getName(), id.getFileName());
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getFileName()
	{
		return fileName;
	}

	public int compareKey(CompoundKey other)
	{
		return compareTo(other);
	}

	@Override
	public boolean equals(Object o)
	{
		// Matches any CompoundId with the same file name; names are ignored. hashCode agrees with
		// this.
		return o instanceof CompoundId && fileName.equals(((CompoundId) o).getFileName());
	}

	@Override
	public int hashCode()
	{
		return fileName.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
