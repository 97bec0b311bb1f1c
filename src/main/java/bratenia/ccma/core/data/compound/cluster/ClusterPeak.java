package bratenia.ccma.core.data.compound.cluster;

/**
 * One peak of one cluster of a compound.
 */
public record ClusterPeak(int clusterIndex, int peakIndex)
{
}
