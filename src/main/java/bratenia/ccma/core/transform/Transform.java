package bratenia.ccma.core.transform;

/**
 * The transform of one cluster: a shift in ppm and a lock that keeps fits from moving it.
 */
public final class Transform
{
	public static final Transform NONE = new Transform(0.0, false);

	private final double shift;
	private final boolean locked;

	private Transform(double shift, boolean locked)
	{
		this.shift = shift;
		this.locked = locked;
	}

	public static Transform of(double shift, boolean locked)
	{
		// Every unshifted, unlocked transform is NONE itself. -0.0 also counts as zero here,
		// although equals tells 0.0 and -0.0 apart.
		return shift == 0.0 && !locked? NONE: new Transform(shift, locked);
	}

	public static Transform ofShift(double shift)
	{
		return of(shift, false);
	}

	/** @param transform	null counts as no transform */
	public static Transform withLock(Transform transform, boolean locked)
	{
		return of(transform == null? 0.0: transform.shift, locked);
	}

	public Transform withShift(double newShift)
	{
		return of(newShift, locked);
	}

	public double getShift()
	{
		return shift;
	}

	public boolean isLocked()
	{
		return locked;
	}

	@Override
	public boolean equals(Object o)
	{
		// Double.compare treats NaN as equal to NaN and -0.0 as unequal to 0.0.
		return o instanceof Transform && Double.compare(((Transform) o).shift, shift) == 0 && ((Transform) o).locked == locked;
	}

	@Override
	public int hashCode()
	{
		// The lock is the low bit, so the locked and unlocked forms of one shift hash one apart.
		return Double.hashCode(shift) * 2 + (locked? 1: 0);
	}
}
