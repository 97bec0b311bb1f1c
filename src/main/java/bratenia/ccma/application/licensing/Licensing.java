package bratenia.ccma.application.licensing;

/**
 * Stand-in for the licence check. This project has no licence key and makes none, so isValid()
 * always answers false and the batch operations stay behind the check.
 */
public final class Licensing
{
	private static final Licensing instance = new Licensing();

	private Licensing()
	{
	}

	public static Licensing getInstance()
	{
		return instance;
	}

	/**
	 * Constant false: every caller sees the licence as invalid.
	 */
	public boolean isValid()
	{
		return false;
	}
}
