/*
 * Holds menu and action texts shared across the programs as constants. The class cannot be
 * instantiated.
 */
package bratenia.ccma.common;

/**
 * Texts shared by the programs' user interfaces.
 */
public final class UiStrings
{
	public static final String changeCompoundTableColumnsActionName$ = "Change Compound Table Columns...";
	public static final String selectCompoundsMenuName$ = "Select Compounds...";
	public static final String selectClustersMenuName$ = "Select Clusters...";

	/**
	 * A private constructor prevents instances, since only static constants are used.
	 */
	private UiStrings()
	{
	}
}
