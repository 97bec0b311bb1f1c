package bratenia.ccma.core.data.compound.cluster;

import java.util.UUID;

/**
 * A free-standing key (the linear fit uses one named "ERROR" for its error entry).
 */
public record ClusterKey(UUID id, long version, String name)
{
	@Override
	public String toString()
	{
		// Prints only the name, but equals still compares id and version too.
		return name;
	}
}
