package bratenia.ccma.core.model.compound;

import bratenia.utils.expressions.Expression;

/**
 * The library facts of a compound: names, molar mass, protons and the width formula of each peak.
 */
public interface CompoundDefinition
{
	String getName();

	String getFileName();

	double getMolarMass();

	/**
	 * A double because cluster proton counts are doubles. CompoundParams sums it over all
	 * clusters.
	 */
	double getProtonCount();

	int getClusterCount();

	/** The line width in Hz; the formula may use the variables pphz and ppsw. */
	Expression getWidthExpression(int clusterIndex, int peakIndex);
}
