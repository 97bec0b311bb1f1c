package bratenia.utils.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import bratenia.utils.log.AppLog;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/** File and path helpers. */
public final class FileUtils
{
    private static final String ELLIPSIS = "\u2026";

    private FileUtils()
    {
    }

    /** Deletes the file if it exists; a failure is only logged. */
    public static void deleteQuietly(Path path)
    {
        try
        {
            if (path != null)
            {
                // A missing file is not an error.
                Files.deleteIfExists(path);
            }
        }
        catch (IOException e)
        {
            AppLog.warn("could not delete " + path + ": " + e.getMessage());
        }
    }

    /** The last name of the path ("" for none). */
    public static String getFileName(Path path)
    {
        // A root path such as "/" has no file name and gives "".
        return path == null || path.getFileName() == null ? "" : path.getFileName().toString();
    }

    /** The text, shortened in the middle with an ellipsis until it fits maxWidth pixels in the font. */
    public static String ellipsize(String text, double maxWidth, Font font)
    {
        // Null text and text that already fits come back unchanged. A null font measures with the
        // default font of Text.
        if (text == null || width(text, font) <= maxWidth)
        {
            return text;
        }
        String result = ELLIPSIS;
        for (int keep = text.length() - 1; keep > 0; keep--)
        {
            // The head keeps the extra character of an odd count: for "abcdef", keep = 5 gives
            // "abc…ef".
            int head = (keep + 1) / 2;
            result = text.substring(0, head) + ELLIPSIS + text.substring(text.length() - (keep - head));
            if (width(result, font) <= maxWidth)
            {
                break;
            }
        }
        // When even one character plus the ellipsis is too wide, that shortest form is still
        // returned and can exceed maxWidth.
        return result;
    }

    private static double width(String text, Font font)
    {
        Text node = new Text(text);
        if (font != null)
        {
            node.setFont(font);
        }
        return node.getLayoutBounds().getWidth();
    }
}
