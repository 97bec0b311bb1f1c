/*
 * Value object for a concentration with a lock flag. Every NaN value is routed to the shared
 * UNDEFINED, so definedness can be an identity test. The with-methods return this when nothing
 * would change and a new instance otherwise.
 */
package bratenia.ccma.core.values;

import java.util.Objects;

/**
 * An immutable concentration in mM with a lock flag. UNDEFINED is a singleton (compare with ==).
 */
public final class Concentration
{
// ------------------------------ FIELDS ------------------------------
    public static final Concentration UNDEFINED = new Concentration(Double.NaN, false);
    public static final Concentration ZERO = new Concentration(0.0, false);

    private final double value;
    private final boolean locked;

// --------------------------- CONSTRUCTORS ---------------------------
    private Concentration(double value, boolean locked)
    {
        this.value = value;
        this.locked = locked;
    }

    public static Concentration of(double value)
    {
        // NaN needs isNaN because NaN == NaN is false; of always gives an unlocked result, e.g.
        // of(0.0 / 0.0) is UNDEFINED.
        return Double.isNaN(value) ? UNDEFINED : new Concentration(value, false);
    }

    /**
     * An unlocked concentration; with nonNegative, negative values (solver round-off) become 0.
     */
    public static Concentration create(double value, boolean nonNegative)
    {
        // create(-1e-12, true) gives 0.0, and create(-3, false) stays -3; NaN fails the < 0 test
        // and so ends as UNDEFINED.
        return of(nonNegative && value < 0 ? 0.0 : value);
    }

// -------------------------- ACCESSOR METHODS --------------------------
    public double getValue()
    {
        return value;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public boolean isDefined()
    {
        // Identity suffices because of is the only factory and maps each NaN to UNDEFINED.
        return this != UNDEFINED;
    }

    public Concentration withLock(boolean lock)
    {
        // UNDEFINED is never locked: asking it for a lock returns it unchanged.
        return (lock == locked || this == UNDEFINED) ? this : new Concentration(value, lock);
    }

    public Concentration withValue(double newValue)
    {
        // A NaN new value gives UNDEFINED, and the lock is dropped with it.
        return of(newValue).withLock(locked);
    }

    public Concentration scale(double factor)
    {
        // Scaling UNDEFINED, or scaling by NaN, yields UNDEFINED since the product is NaN.
        return withValue(value * factor);
    }

// ------------------------ CANONICAL METHODS ------------------------
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Concentration))
            {
            return false;
            }
        Concentration c = (Concentration) o;
        // Double.compare tells -0.0 from 0.0, so create(-0.0, true) keeps -0.0 (it is not < 0) and
        // does not equal ZERO.
        return Double.compare(value, c.value) == 0 && locked == c.locked;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(value, locked);
    }

    @Override
    public String toString()
    {
        return this == UNDEFINED ? "undefined" : value + " mM" + (locked ? " (locked)" : "");
    }
}
