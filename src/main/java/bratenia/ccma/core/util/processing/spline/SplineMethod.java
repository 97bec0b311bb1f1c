package bratenia.ccma.core.util.processing.spline;

/**
 * The baseline methods. The key is persisted; the key prefix selects a method's settings.
 */
public enum SplineMethod
{
	/**
	 * Keys are persisted, and an unknown key reads back as NONE, so renaming a key silently resets
	 * stored configs.
	 */
	NONE("none", "None", "none."),
	LINEAR("linear", "Linear", "linear."),
	/**
	 * This prefix differs from the key; the settings stored under "spline." belong to this method.
	 */
	CMX_SPLINE("cmx_spline", "CMX spline", "spline."),
	WHITTAKER_SPLINE("wh_spline", "Whittaker spline", "wh_spline."),
	BXR_SPLINE("bxr_spline", "BXR spline", "bxr_spline."),
	LAST_BASELINE("last_baseline", "Last baseline", "last_baseline."),
	FROM_FILE("from_file", "From file", "from_file.");

	private final String key;
	private final String label;
	private final String keyPrefix;

	SplineMethod (final String key, final String label, final String keyPrefix)
	{
		this.key = key;
		this.label = label;
		this.keyPrefix = keyPrefix;
	}

	public String getKey ()
	{
		return key;
	}

	public String getLabel ()
	{
		return label;
	}

	public String getKeyPrefix ()
	{
		return keyPrefix;
	}

	/** The method with this key; NONE for a null or unknown key. */
	public static SplineMethod fromKey (final String key)
	{
		for ( SplineMethod method : values() )
			if ( method.key.equals(key) )
				return method;
		return NONE;
	}
}
