package bratenia.ccma.core.model.profile;

import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.core.data.profile.Profile;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.core.values.Concentration;
import bratenia.utils.range.DoubleRange;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import javafx.scene.paint.Color;

/**
 * The profile of a spectrum: an entry per profiled compound, a transform per cluster (absent
 * means none) and named flags. A compound filter limits the compounds in view (the compound set,
 * the entries and the transforms read from it) and keeps the others: the text holds them all. As
 * text (format/parse), one line per item, tab separated:
 * <pre>
 * compound  fileName  name  mM  locked  starred  pinned  colour|-  fittedMask
 * transform fileName  name  clusterIndex  shiftPpm  locked
 * flag      name  true|false
 * window    fileName  name  clusterIndex  minShiftPpm  maxShiftPpm
 * </pre>
 */
public class MetaProfile implements Profile
{
	/**
	 * Sorted maps give format() a stable order: compounds by CompoundId order, and clusters by
	 * compound and then index.
	 */
	private final SortedMap<CompoundId, ProfileEntry> entries = new TreeMap<>();
	private final SortedMap<PeakId, Transform> transforms = new TreeMap<>();
	private final SortedMap<String, Boolean> flags = new TreeMap<>();
	/** The flag that keeps fits inside each cluster's shift window. */
	public static final String ENFORCE_WINDOWS = "enforceTransformWindows";
	private final SortedMap<PeakId, DoubleRange> windows = new TreeMap<>();
	/** The file names of the compounds in view; null shows them all. */
	private Set<String> filter = null;

	public MetaProfile()
	{
	}

	public MetaProfile(MetaProfile other)
	{
		// Locks the source so that its maps are copied in one consistent state. The filter set is
		// shared; it is only ever replaced, never changed in place.
		synchronized (other)
		{
			entries.putAll(other.entries);
			transforms.putAll(other.transforms);
			flags.putAll(other.flags);
			windows.putAll(other.windows);
			filter = other.filter;
		}
	}

	// ------------------------------ entries ------------------------------

	public synchronized int size()
	{
		return getCompounds().size();
	}

	public synchronized boolean contains(CompoundId id)
	{
		// A compound hidden by the filter counts as absent even though its entry is kept.
		return entries.containsKey(id) && shown(id);
	}

	private boolean shown(CompoundId id)
	{
		return filter == null || filter.contains(id.getFileName());
	}

	/** @return	the entry, or null when the compound is not profiled */
	public synchronized ProfileEntry getEntry(CompoundId id)
	{
		// Unlike contains, this ignores the filter.
		return entries.get(id);
	}

	public synchronized void setEntry(CompoundId id, ProfileEntry entry)
	{
		// A null entry is stored as ProfileEntry.EMPTY, so the compound stays profiled.
		entries.put(CompoundKey.of(id), entry == null? ProfileEntry.EMPTY: entry);
	}

	/** @return	a copy of the entries in view */
	public synchronized SortedMap<CompoundId, ProfileEntry> getEntries()
	{
		SortedMap<CompoundId, ProfileEntry> copy = new TreeMap<>(entries);
		// The filter trims only the copy; stored entries are untouched.
		copy.keySet().removeIf(id -> !shown(id));
		return copy;
	}

	/** @return	a fresh mutable set of the profiled compounds in view */
	public synchronized SortedSet<CompoundId> getCompounds()
	{
		return new TreeSet<>(getEntries().keySet());
	}

	public void forEachCompound(Consumer<? super CompoundId> action)
	{
		getCompounds().forEach(action);
	}

	/** Removes the compound's entry and the transforms of its clusters. */
	public synchronized void removeCompound(CompoundId id)
	{
		entries.remove(id);
		transforms.keySet().removeIf(p -> p.getCompoundId().equals(id));
	}

	/** Shows only the compounds with these file names; an empty filter changes nothing. */
	public synchronized void applyCompoundFilter(Collection<String> fileNames)
	{
		// A null or empty collection leaves the present filter in place.
		if (fileNames != null && !fileNames.isEmpty())
		{
			filter = new HashSet<>(fileNames);
		}
	}

	/**
	 * Merges: ProfileEntry values replace entries; Concentration values are fit results, which set
	 * the value (unless locked) and mark the compound fitted. Other keys (the fit's error key) are
	 * ignored.
	 */
	public synchronized void putAll(Map<?, ?> values)
	{
		values.forEach((k, v) ->
		{
			if (k instanceof CompoundId && v instanceof ProfileEntry)
			{
				setEntry((CompoundId) k, (ProfileEntry) v);
			}
			else if (k instanceof CompoundId && v instanceof Concentration && ((Concentration) v).isDefined())
			{
				ProfileEntry e = entries.getOrDefault(k, ProfileEntry.EMPTY);
				// A locked concentration keeps its entry unchanged. Otherwise -1L sets every bit
				// of the fitted mask, marking all clusters fitted.
				setEntry((CompoundId) k, e.isConcLocked()? e: e.withValue(((Concentration) v).getValue()).withFitted(-1L));
			}
		});
	}

	@Override
	public synchronized ProfileEntry getFit(CompoundId id)
	{
		// Never null: a missing compound reads as ProfileEntry.EMPTY. The filter is not applied.
		return entries.getOrDefault(id, ProfileEntry.EMPTY);
	}

	@Override
	public Concentration getConcentration(CompoundId id)
	{
		return getFit(id).getConcentration();
	}

	/** Sets the value and keeps the entry's lock; adds the compound when missing. */
	public synchronized void setConcentration(CompoundId id, Concentration concentration)
	{
		setEntry(id, getFit(id).withValue(concentration.getValue()));
	}

	/** True when the concentration or a transform of the compound is locked. */
	public synchronized boolean isConstrained(CompoundId id)
	{
		// A locked transform counts whatever its shift.
		return getFit(id).isConcLocked() || transforms.entrySet().stream().anyMatch(e -> e.getKey().getCompoundId().equals(id) && e.getValue().isLocked());
	}

	/** True when a cluster of the compound is shifted. */
	public synchronized boolean hasTransform(CompoundId id)
	{
		// A stored transform with zero shift, such as a lock alone, does not count.
		return transforms.entrySet().stream().anyMatch(e -> e.getKey().getCompoundId().equals(id) && e.getValue().getShift() != 0.0);
	}

	// ------------------------------ transforms ------------------------------

	/** @return	the transform, Transform.NONE when there is none */
	public synchronized Transform getTransform(PeakId peak)
	{
		return transforms.getOrDefault(peak, Transform.NONE);
	}

	public synchronized void setTransform(PeakId peak, Transform transform)
	{
		// A transform equal to NONE is removed rather than stored, so absence and NONE mean the
		// same.
		if (transform == null || transform.equals(Transform.NONE))
		{
			transforms.remove(peak);
		}
		else
		{
			// Rebuilt as a plain PeakId, whose constructor stores the CompoundKey.of form of the
			// compound.
			transforms.put(new PeakId(peak.getCompoundId(), peak.getClusterIndex()), transform);
		}
	}

	/** @return	a copy of the transforms of the compounds in view */
	public synchronized SortedMap<PeakId, Transform> getTransforms()
	{
		SortedMap<PeakId, Transform> copy = new TreeMap<>(transforms);
		copy.keySet().removeIf(p -> !shown(p.getCompoundId()));
		return copy;
	}

	/** Lays the given transforms over the present ones (clusters not named keep theirs). */
	public synchronized void setTransforms(Map<PeakId, Transform> values)
	{
		values.forEach(this::setTransform);
	}

	/** Adds the shifts of the given transforms to the present ones, keeping their locks. */
	public synchronized void applyTransforms(Map<PeakId, Transform> shifts)
	{
		// Shifts add: 0.02 present plus -0.05 given stores -0.03. The present lock is kept, and
		// the given transform's lock is not used.
		shifts.forEach((p, t) -> setTransform(p, getTransform(p).withShift(getTransform(p).getShift() + t.getShift())));
	}

	// ------------------------------ flags ------------------------------

	public synchronized void setFlag(String name, boolean value)
	{
		flags.put(name, value);
	}

	public synchronized boolean getFlag(String name)
	{
		// A flag that was never set reads as false.
		return flags.getOrDefault(name, false);
	}

	/** @return	the cluster's custom shift window (ppm), or null */
	public synchronized DoubleRange getWindow(PeakId peak)
	{
		return windows.get(peak);
	}

	/** @param window	null removes the custom window */
	public synchronized void setWindow(PeakId peak, DoubleRange window)
	{
		if (window == null)
		{
			windows.remove(peak);
		}
		else
		{
			// Rebuilt as a plain PeakId, as in setTransform.
			windows.put(new PeakId(peak.getCompoundId(), peak.getClusterIndex()), window);
		}
	}

	// ------------------------------ text form ------------------------------

	public synchronized String format()
	{
		StringBuilder sb = new StringBuilder();
		// Writes every entry and transform, including those the filter hides. The fitted mask is a
		// signed long, so a mask with every bit set is written as -1.
		entries.forEach((id, e) -> line(sb, "compound", id.getFileName(), id.getName(), e.getConcentration().getValue(), bit(e.isConcLocked()), bit(e.isStarred()), bit(e.isPinned()),
				e.getColor() == null? "-": e.getColor().toString(), e.getFitted()));
		transforms.forEach((p, t) -> line(sb, "transform", p.getCompoundId().getFileName(), p.getCompoundId().getName(), p.getClusterIndex(), t.getShift(), bit(t.isLocked())));
		flags.forEach((k, v) -> line(sb, "flag", k, v));
		windows.forEach((p, w) -> line(sb, "window", p.getCompoundId().getFileName(), p.getCompoundId().getName(), p.getClusterIndex(), w.getMin(), w.getMax()));

		return sb.toString();
	}

	/**
	 * Reads the text of format(). Blank lines and lines starting with # are skipped.
	 *
	 * @throws IllegalArgumentException on a malformed line
	 */
	public static MetaProfile parse(String text)
	{
		MetaProfile profile = new MetaProfile();
		// Lines are not trimmed, so # must be the first character of a comment line.
		for (String line : text.split("\\R"))
		{
			if (line.isBlank() || line.startsWith("#"))
			{
				continue;
			}
			// Limit -1 keeps trailing empty fields. Each single tab separates one field.
			String[] f = line.split("\t", -1);
			try
			{
				switch (f[0])
				{
					case "compound":
						// Only "1" reads as true for a bit field; any other text reads as false.
						Concentration c = Concentration.of(Double.parseDouble(f[3])).withLock("1".equals(f[4]));
						// Field 4 is the lock, which travels in the Concentration. Fields 5 and 6
						// are star and pin, field 7 the colour or - for none, and field 8 the
						// fitted mask.
						profile.setEntry(new CompoundKey(f[2], f[1]), new ProfileEntry(c, "1".equals(f[5]), "1".equals(f[6]), "-".equals(f[7])? null: Color.web(f[7]), Long.parseLong(f[8])));
						break;
					case "transform":
						profile.setTransform(new PeakId(new CompoundKey(f[2], f[1]), Integer.parseInt(f[3])), Transform.of(Double.parseDouble(f[4]), "1".equals(f[5])));
						break;
					case "flag":
						profile.setFlag(f[1], Boolean.parseBoolean(f[2]));
						break;
					case "window":
						profile.setWindow(new PeakId(new CompoundKey(f[2], f[1]), Integer.parseInt(f[3])), new DoubleRange(Double.parseDouble(f[4]), Double.parseDouble(f[5])));
						break;
					default:
						throw new IllegalArgumentException("unknown item");
				}
			}
			catch (RuntimeException e)
			{
				// Any failure, including a short line's index error, becomes an
				// IllegalArgumentException that quotes the line.
				throw new IllegalArgumentException("bad profile line: " + line, e);
			}
		}

		return profile;
	}

	private static String bit(boolean b)
	{
		return b? "1": "0";
	}

	private static void line(StringBuilder sb, Object... fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			// Tabs and line breaks inside a field become spaces, so a name cannot split a line or
			// shift its fields.
			sb.append(i == 0? "": "\t").append(String.valueOf(fields[i]).replaceAll("[\t\r\n]", " "));
		}
		sb.append('\n');
	}
}
