package bratenia.ccma.core.io.results;

import bratenia.ccma.core.computation.status.Status;
import bratenia.ccma.core.ui.control.context.DialogOwner;
import bratenia.ccma.core.ui.dialogs.Dialogs;

/**
 * The outcome of checking a file before it is loaded; the constants match Status's.
 */
public enum LoadResult
{
	SUCCESS, NOT_FOUND, NOT_READABLE, INVALID;

	public static LoadResult of (final Status status)
	{
		// Both directions map by ordinal, so this enum and Status must keep their constants in the
		// same order.
		return values()[status.ordinal()];
	}

	/** Tells the user why the file cannot be loaded; callable from any thread. */
	public static void report (final LoadResult result, final DialogOwner owner)
	{
		Dialogs.showError(owner.getOwner(), Status.values()[result.ordinal()].getMessage(), "Cannot load the file", true);
	}
}
