/*
 * Holds an inclusive int interval and answers size, membership, intersection and iteration over
 * it, treating an end below the start as empty. The arithmetic widens to long, so ranges that
 * touch the int limits neither overflow nor loop forever.
 */
package bratenia.utils.range;

import java.util.function.IntConsumer;

/** An immutable range of ints, both ends inclusive; empty when end < start. */
public final class IntRange
{
    private final int start;
    private final int end;

    public IntRange(int start, int endInclusive)
    {
        this.start = start;
        this.end = endInclusive;
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    public int size()
    {
        // Widens to long before adding one, so the full int range is capped at Integer.MAX_VALUE
        // instead of wrapping negative; [3..7] gives 7 - 3 + 1 = 5.
        return isEmpty() ? 0 : (int) Math.min(Integer.MAX_VALUE, (long) end - start + 1);
    }

    public boolean isEmpty()
    {
        return end < start;
    }

    public boolean contains(int i)
    {
        return i >= start && i <= end;
    }

    public IntRange clipTo(IntRange bounds)
    {
        // The result may be empty: [1..5] clipped to [8..9] gives [8..5].
        return new IntRange(Math.max(start, bounds.start), Math.min(end, bounds.end));
    }

    public void forEach(IntConsumer action)
    {
        for (long i = start; i <= end; i++)
        {
            action.accept((int) i);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IntRange && start == ((IntRange) o).start && end == ((IntRange) o).end;
    }

    @Override
    public int hashCode()
    {
        return 31 * start + end;
    }

    @Override
    public String toString()
    {
        return "[" + start + ".." + end + "]";
    }
}
