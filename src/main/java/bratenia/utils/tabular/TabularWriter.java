/*
 * Streams table cells through one buffered UTF-8 writer, optionally preceded by a byte-order mark.
 * Cells are separated by commas or tabs, and each row ends with the platform line separator.
 * Callers write a row's cells with writeCell, then call endRow, and close once to flush the
 * buffer. The rowStarted flag decides whether a separator goes before the next cell.
 */
package bratenia.utils.tabular;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Writes a table row by row as UTF-8 CSV (quoted where needed) or TSV. */
public class TabularWriter implements Closeable
{
    public enum Format
    {
        CSV, TSV
    }

    private final Writer out;
    private final Format format;
    private boolean rowStarted;

    private TabularWriter(Writer out, Format format)
    {
        this.out = out;
        this.format = format;
    }

    public static TabularWriter open(OutputStream stream, Format format, boolean writeBom) throws IOException
    {
        Writer writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
        if (writeBom)
        {
            writer.write('\uFEFF');
        }
        return new TabularWriter(writer, format);
    }

    public void writeCell(String value) throws IOException
    {
        if (rowStarted)
        {
            out.write(format == Format.CSV ? ',' : '\t');
        }
        rowStarted = true;
        String text = value == null ? "" : value;
        if (format == Format.TSV)
        {
            // TSV has no quoting, so tabs and line breaks become spaces to keep cell and row
            // boundaries intact.
            out.write(text.replaceAll("[\t\r\n]", " "));
        }
        else if (text.matches("(?s).*[,\"\r\n].*") || !text.equals(text.trim()))
        {
            // Quotes cells that hold a comma, quote or line break, or that have leading or
            // trailing blanks, and doubles inner quotes: a"b is written as "a""b".
            out.write("\"" + text.replace("\"", "\"\"") + "\"");
        }
        else
        {
            out.write(text);
        }
    }

    public void endRow() throws IOException
    {
        out.write(System.lineSeparator());
        rowStarted = false;
    }

    @Override
    public void close() throws IOException
    {
        out.close();
    }
}
