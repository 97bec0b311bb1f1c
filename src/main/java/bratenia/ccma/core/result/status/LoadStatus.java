package bratenia.ccma.core.result.status;

import bratenia.ccma.core.io.results.LoadResult;
import bratenia.ccma.core.ui.control.context.DialogOwner;

/**
 * The outcome of checking a file before it is loaded.
 */
public enum LoadStatus
{
	SUCCESS, NOT_FOUND, NOT_READABLE, INVALID;

	/** Tells the user why the file cannot be loaded; callable from any thread. */
	public static void report (final LoadStatus status, final DialogOwner owner)
	{
		// Maps by ordinal, so these constants must stay in the same order as the first constants
		// of LoadResult.
		LoadResult.report(LoadResult.values()[status.ordinal()], owner);
	}
}
