/*
 * Pairs a baseline method with its settings map, copied once at construction so later changes to
 * the caller's map do not reach it. getSettings hands out the held map for editing. Equality and
 * hash follow the method and the map's current contents, so a config edited after being put in a
 * hash set or used as a map key will no longer be found there.
 */
package bratenia.ccma.core.util.processing.spline;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A baseline method and its settings (a live, mutable map of Boolean, Integer, Double and String values).
 */
public class SplineConfig
{
	private final SplineMethod method;
	private final Map<String, Object> settings;

	public SplineConfig (final SplineMethod method, final Map<String, Object> settings)
	{
		this.method = method;
		// A null settings map becomes an empty one.
		this.settings = settings == null ? new HashMap<>() : new HashMap<>(settings);
	}

	public SplineMethod getMethod ()
	{
		return method;
	}

	public Map<String, Object> getSettings ()
	{
		return settings;
	}

	@Override
	public boolean equals (final Object o)
	{
		return o instanceof SplineConfig && method == ((SplineConfig) o).method && settings.equals(((SplineConfig) o).settings);
	}

	@Override
	public int hashCode ()
	{
		return Objects.hash(method, settings);
	}

	@Override
	public String toString ()
	{
		return method + " " + settings;
	}
}
