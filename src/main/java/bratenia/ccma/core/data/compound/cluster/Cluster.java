package bratenia.ccma.core.data.compound.cluster;

/**
 * One cluster (multiplet) of a compound, as the linear fit sees it.
 */
public interface Cluster
{
	int getIndex();
}
