package bratenia.ccma.core.model.profile;

import bratenia.ccma.core.values.Concentration;

import javafx.scene.paint.Color;

/**
 * The profile state of one compound (immutable): concentration in mM with its lock, star, pin,
 * colour (null: none) and fit state (a bit per fitted cluster).
 */
public final class ProfileEntry
{
	/**
	 * No concentration (zero), no star, no pin, no colour and no fitted cluster; of() builds every
	 * entry from it.
	 */
	public static final ProfileEntry EMPTY = new ProfileEntry(Concentration.ZERO, false, false, null, 0);

	private final Concentration concentration;
	private final boolean starred;
	private final boolean pinned;
	private final Color color;
	private final long fitted;

	public ProfileEntry(Concentration concentration, boolean starred, boolean pinned, Color color, long fitted)
	{
		// A null or undefined concentration is stored as zero, so getConcentration never returns
		// null and isConcLocked can always call it.
		this.concentration = concentration == null || !concentration.isDefined()? Concentration.ZERO: concentration;
		this.starred = starred;
		this.pinned = pinned;
		this.color = color;
		this.fitted = fitted;
	}

	public static ProfileEntry of(Concentration concentration)
	{
		return EMPTY.withConcentration(concentration);
	}

	public Concentration getConcentration()
	{
		return concentration;
	}

	public boolean isConcLocked()
	{
		return concentration.isLocked();
	}

	/** True when the concentration is locked: fits keep it. */
	public boolean isFixed()
	{
		return isConcLocked();
	}

	public boolean isStarred()
	{
		return starred;
	}

	public boolean isPinned()
	{
		return pinned;
	}

	public Color getColor()
	{
		return color;
	}

	public long getFitted()
	{
		return fitted;
	}

	public boolean isFitted()
	{
		return fitted != 0;
	}

	public boolean isClusterFitted(int clusterIndex)
	{
		// A long holds only bits 0 to 63. Java masks shift counts, so 1L << 64 would test bit 0.
		// The range check makes other indices read as not fitted.
		return clusterIndex >= 0 && clusterIndex < 64 && (fitted & (1L << clusterIndex)) != 0;
	}

	public ProfileEntry withConcentration(Concentration c)
	{
		return new ProfileEntry(c, starred, pinned, color, fitted);
	}

	/** Sets the value and keeps the lock. */
	public ProfileEntry withValue(double value)
	{
		return withConcentration(concentration.withValue(value));
	}

	public ProfileEntry withConcLock(boolean lock)
	{
		return withConcentration(concentration.withLock(lock));
	}

	public ProfileEntry withStar(boolean star)
	{
		// Every with-method returns a new entry and leaves this one unchanged; the same entry may
		// be shared by several compounds.
		return new ProfileEntry(concentration, star, pinned, color, fitted);
	}

	public ProfileEntry withPin(boolean pin)
	{
		return new ProfileEntry(concentration, starred, pin, color, fitted);
	}

	public ProfileEntry withColor(Color c)
	{
		return new ProfileEntry(concentration, starred, pinned, c, fitted);
	}

	/** @param mask	a bit per fitted cluster; 0 clears the fit, -1 marks every cluster */
	public ProfileEntry withFitted(long mask)
	{
		return new ProfileEntry(concentration, starred, pinned, color, mask);
	}
}
