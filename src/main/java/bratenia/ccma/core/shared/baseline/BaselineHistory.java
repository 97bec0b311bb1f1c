package bratenia.ccma.core.shared.baseline;

/**
 * The baseline settings used last.
 */
public final class BaselineHistory
{
	private BaselineHistory ()
	{
	}

	/** Never null. */
	public static BaselineCorrection.Settings getLast ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}
}
