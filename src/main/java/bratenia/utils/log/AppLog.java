/*
 * Sends the program's messages to one java.util.logging logger with its own console handler on
 * stderr. The static block sets a formatter that writes "[LEVEL] message" plus any stack trace,
 * stops parent handlers so the root logger does not print each line a second time, and sets the
 * level to FINE when the ccma.debug property is true, otherwise INFO, which drops debug calls. The
 * public methods wrap the logger at INFO, FINE, WARNING and SEVERE.
 */
package bratenia.utils.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** The program's log: java.util.logging logger "ccma", printed to stderr. Debug lines need -Dccma.debug=true. */
public final class AppLog
{
    private static final Logger LOG = Logger.getLogger("ccma");

    static
    {
        ConsoleHandler handler = new ConsoleHandler();
        // The handler passes every level, so only the logger's level decides what is printed.
        handler.setLevel(Level.ALL);
        handler.setFormatter(new Formatter()
        {
            @Override
            public String format(LogRecord r)
            {
                StringWriter out = new StringWriter();
                out.write("[" + r.getLevel() + "] " + r.getMessage() + System.lineSeparator());
                if (r.getThrown() != null)
                {
                    // The stack trace goes into the same string, so a message and its trace come
                    // out as one record.
                    r.getThrown().printStackTrace(new PrintWriter(out));
                }
                return out.toString();
            }
        });
        LOG.setUseParentHandlers(false);
        LOG.addHandler(handler);
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; any
        // other value keeps INFO.
        LOG.setLevel(Boolean.getBoolean("ccma.debug") ? Level.FINE : Level.INFO);
    }

    private AppLog()
    {
    }

    public static void log(String message)
    {
        LOG.info(message);
    }

    public static void log(boolean enabled, String message)
    {
        if (enabled)
        {
            LOG.info(message);
        }
    }

    public static void info(Object message)
    {
        LOG.info(String.valueOf(message));
    }

    public static void debug(String message)
    {
        LOG.fine(message);
    }

    public static void debug(boolean enabled, String message)
    {
        if (enabled)
        {
            LOG.fine(message);
        }
    }

    public static void warn(String message)
    {
        LOG.warning(message);
    }

    public static void error(Throwable t)
    {
        // Without a message, the throwable's own toString is used as the text.
        LOG.log(Level.SEVERE, String.valueOf(t), t);
    }

    public static void error(String message, Throwable t)
    {
        LOG.log(Level.SEVERE, message, t);
    }

    public static void logError(String message, Throwable t)
    {
        error(message, t);
    }

    public static void logException(Throwable t)
    {
        error(t);
    }
}
