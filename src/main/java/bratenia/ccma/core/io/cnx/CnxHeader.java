package bratenia.ccma.core.io.cnx;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The header of a .cnx document: title, pH (NaN when unknown) and free key/value properties.
 * The quantification reference (position, concentration in mM, protons) travels with the
 * spectrum: Spectrum.getReferenceSettings().
 */
public class CnxHeader
{
// ------------------------------ FIELDS ------------------------------
    private String title = "";
    private double ph = Double.NaN;
    /**
     * Insertion-ordered, so properties are written back in the order they were read or set.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

// --------------------------- CONSTRUCTORS ---------------------------
    public CnxHeader()
    {
    }

    public CnxHeader(CnxHeader other)
    {
        // Locks the source so that title, pH and properties are copied as one consistent state.
        synchronized (other)
            {
            title = other.title;
            ph = other.ph;
            properties.putAll(other.properties);
            }
    }

// -------------------------- ACCESSOR METHODS --------------------------
    public synchronized String getTitle()
    {
        return title;
    }

    public synchronized void setTitle(String title)
    {
        this.title = (title == null) ? "" : title;
    }

    public synchronized double getPh()
    {
        return ph;
    }

    public synchronized void setPh(double ph)
    {
        this.ph = ph;
    }

    public synchronized String getProperty(String key)
    {
        return properties.get(key);
    }

    public synchronized void setProperty(String key, String value)
    {
        // Null removes the key, so the map never holds null values.
        if (value == null)
            {
            properties.remove(key);
            }
        else
            {
            properties.put(key, value);
            }
    }

    /** A copy of the properties, in order. */
    public synchronized Map<String, String> getProperties()
    {
        // A snapshot: later changes to the header do not show in it, and it cannot be edited.
        return Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }
}
