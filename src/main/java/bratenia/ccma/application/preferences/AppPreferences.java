/*
 * Keeps two property sets in memory: the packaged defaults and the user's values, loaded from the
 * folder named by ccma.home, else ~/.ccma. Every read and write calls initialize first, so a
 * change of ccma.home between calls reloads both sets from the new folder. Lookups try the user
 * set before the defaults. set changes the user set and rewrites its file through a temporary
 * file. The methods that touch the shared sets are synchronized on the class.
 */
package bratenia.ccma.application.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import bratenia.utils.log.AppLog;

/**
 * Preferences: the user's values in {ccma.home or ~/.ccma}/preferences.properties over the defaults in
 * the resource /preferences/defaults.properties. Every set is written to the user file at once.
 */
public final class AppPreferences
{
    private static final String DEFAULTS = "/preferences/defaults.properties";
    private static final Properties defaults = new Properties();
    private static final Properties user = new Properties();
    /**
     * The file the sets were last loaded from; null until the first initialize, so the first call
     * always loads.
     */
    private static Path file;

    private AppPreferences()
    {
    }

    /** Loads defaults and user values; again only when the folder (ccma.home) has changed. */
    public static synchronized void initialize()
    {
        Path location = location();
        if (location.equals(file))
        {
            return;
        }
        file = location;
        // Both sets are emptied first so that keys from a previous folder do not survive a reload.
        defaults.clear();
        user.clear();
        try (InputStream in = AppPreferences.class.getResourceAsStream(DEFAULTS))
        {
            // A missing resource leaves the defaults empty, so lookups rely on the user file
            // alone.
            if (in != null)
            {
                defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        catch (IOException e)
        {
            AppLog.error("cannot read the default preferences", e);
        }
        // A missing or unreadable user file leaves only the defaults; the first save creates the
        // file and its folder.
        if (Files.isReadable(file))
        {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8))
            {
                user.load(in);
            }
            catch (IOException e)
            {
                AppLog.error("cannot read preferences " + file, e);
            }
        }
    }

    public static Path location()
    {
        String home = System.getProperty("ccma.home");
        // An unset or blank ccma.home falls back to .ccma under user.home.
        Path folder = home == null || home.isBlank() ? Paths.get(System.getProperty("user.home"), ".ccma") : Paths.get(home);
        return folder.resolve("preferences.properties");
    }

    /** The user's value, else the default, else null. */
    public static synchronized String get(String key)
    {
        initialize();
        String value = user.getProperty(key);
        return value != null ? value : defaults.getProperty(key);
    }

    public static boolean has(String key)
    {
        return get(key) != null;
    }

    public static String getString(String key)
    {
        String value = get(key);
        return value == null ? "" : value;
    }

    public static int getInt(String key)
    {
        return (int) getNumber(key, true);
    }

    public static double getDouble(String key)
    {
        return getNumber(key, false);
    }

    public static boolean getBoolean(String key)
    {
        // Only "true", in any letter case, gives true; a missing key reads as "" and gives false.
        return Boolean.parseBoolean(getString(key).trim());
    }

    /** Stores the value (null removes the user's value) and saves the user file. */
    public static synchronized void set(String key, String value)
    {
        initialize();
        if (value == null)
        {
            user.remove(key);
        }
        else
        {
            user.setProperty(key, value);
        }
        save();
    }

    public static void setBoolean(String key, boolean value)
    {
        set(key, String.valueOf(value));
    }

    // A malformed user value falls back to the default; no value at all gives 0.
    private static synchronized double getNumber(String key, boolean integer)
    {
        initialize();
        // The user value comes first, then the default. A user value "abc" over a default "5" logs
        // a warning and gives 5. For getInt, "2.5" fails Integer.parseInt and also falls through
        // to the next value.
        for (String value : new String[] {user.getProperty(key), defaults.getProperty(key)})
        {
            try
            {
                if (value != null)
                {
                    return integer ? Integer.parseInt(value.trim()) : Double.parseDouble(value.trim());
                }
            }
            catch (NumberFormatException e)
            {
                AppLog.warn("preference " + key + " is not a number: " + value);
            }
        }
        return 0;
    }

    private static void save()
    {
        try
        {
            Files.createDirectories(file.getParent());
            // Writing to a sibling .tmp file and then moving it over the target means a failed
            // write leaves the previous file in place.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8))
            {
                user.store(out, "CCMA preferences");
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            AppLog.error("cannot save preferences " + file, e);
        }
    }
}
