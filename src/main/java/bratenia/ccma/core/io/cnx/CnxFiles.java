/*
 * Validates, reads and writes .cnx files. validate looks only at existence, readability and the
 * first line; read loads every line, sorts header and spectrum key/value lines into one map keyed
 * "section.key" and every other section's lines into a text block per section, then builds the
 * header, processing parameters, reference, spectrum and profile from them, with defaults for
 * absent keys. write assembles the whole text in memory in the same section order and moves it
 * into place from a sibling temporary file. read and write report failure by returning null or
 * false after logging, not by throwing.
 */
package bratenia.ccma.core.io.cnx;

import bratenia.ccma.core.computation.status.Status;
import bratenia.ccma.core.data.params.ProcessingParameters;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.SpectrumData;
import bratenia.utils.log.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes .cnx documents: one UTF-8 text file. After the first line "#CNX 1" come the
 * sections "[header]" (key=value: title, ph, property.NAME), "[spectrum]" (key=value: axis,
 * reference "ppm mM protons", processing), "[real]", "[imaginary]" and the optional "[baseline]"
 * (numbers separated by spaces), and "[profile]" (MetaProfile.format(), up to the end of file).
 */
public final class CnxFiles
{
// ------------------------------ FIELDS ------------------------------
    public static final String EXTENSION = ".cnx";
    /**
     * Matched with startsWith, so the version number after it is not checked on reading.
     */
    private static final String MAGIC = "#CNX";
    /**
     * Only the writer uses this; the reader splits on any whitespace, so line layout does not
     * matter.
     */
    private static final int PER_LINE = 8;

    private CnxFiles()
    {
    }

// -------------------------- STATIC METHODS --------------------------
    public static Status validate(Path path)
    {
        // A missing path and a directory both give NOT_FOUND.
        if (path == null || !Files.isRegularFile(path))
            {
            return Status.NOT_FOUND;
            }
        if (!Files.isReadable(path))
            {
            return Status.NOT_READABLE;
            }
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8))
            {
            String first = reader.readLine();
            // An empty file has no first line and is therefore INVALID_FORMAT.
            return (first != null && first.startsWith(MAGIC)) ? Status.SUCCESS : Status.INVALID_FORMAT;
            }
        catch (IOException e)
            {
            // Reading errors, including bytes that are not valid UTF-8 (a CharacterCodingException
            // is an IOException), count as not readable.
            return Status.NOT_READABLE;
            }
    }

    /**
     * The document, or null (logged) when the file cannot be read.
     */
    public static CnxDocument read(Path path)
    {
        try
            {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).startsWith(MAGIC))
                {
                throw new IOException("not a CNX file");
                }
            Map<String, String> values = new HashMap<>();
            Map<String, StringBuilder> blocks = new HashMap<>();
            // Lines before the first section header fall under "", which has no block and is
            // neither header nor spectrum, so they are dropped.
            String section = "";
            for (String line : lines.subList(1, lines.size()))
                {
                // Once inside profile, bracketed lines stay profile text, so the profile must come
                // last and may itself contain lines such as "[x]".
                if (!section.equals("profile") && line.startsWith("[") && line.endsWith("]"))
                    {
                    // A repeated section header starts a new empty block, so the later copy of
                    // that section wins.
                    section = line.substring(1, line.length() - 1);
                    blocks.put(section, new StringBuilder());
                    }
                else if ((section.equals("header") || section.equals("spectrum")) && line.contains("="))
                    {
                    // The key is the text before the first '=' and the value the unescaped rest:
                    // "title=a=b" stores header.title as "a=b"; a repeated key keeps its last
                    // value.
                    values.put(section + "." + line.substring(0, line.indexOf('=')), unescape(line.substring(line.indexOf('=') + 1)));
                    }
                else if (blocks.containsKey(section))
                    {
                    blocks.get(section).append(line).append('\n');
                    }
                }
            CnxHeader header = new CnxHeader();
            header.setTitle(values.getOrDefault("header.title", ""));
            // A missing pH stays NaN.
            header.setPh(number(values, "header.ph", Double.NaN));
            values.forEach((k, v) ->
                           {
                               // "header.property.color" becomes the property "color".
                               if (k.startsWith("header.property."))
                                   {
                                   header.setProperty(k.substring("header.property.".length()), v);
                                   }
                           });
            // Defaults for absent keys: offset, broadening and phases 0, line widths 1, csiEnabled
            // false (parseBoolean of null), and no baseline when that section is absent.
            ProcessingParameters parameters = new ProcessingParameters(number(values, "spectrum.frequencyOffset", 0), number(values, "spectrum.lineBroadening", 0),
                    Boolean.parseBoolean(values.get("spectrum.csiEnabled")), number(values, "spectrum.csiLineWidth", 1), number(values, "spectrum.referenceLineWidth", 1),
                    number(values, "spectrum.phase0", 0), number(values, "spectrum.phase1", 0), blocks.containsKey("baseline") ? numbers(blocks.get("baseline")) : null);
            // The three whitespace-separated fields are ppm, concentration and proton count, in
            // the order write puts them; the default string is used only when the key is missing.
            String[] reference = values.getOrDefault("spectrum.reference", "0 0.5 9").trim().split("\\s+");
            Spectrum.ReferenceSettings settings = new Spectrum.ReferenceSettings(new Spectrum.Reference(Double.parseDouble(reference[0]), Double.parseDouble(reference[1]), Integer.parseInt(reference[2])));
            double[] imaginary = blocks.containsKey("imaginary") ? numbers(blocks.get("imaginary")) : null;
            // Frequency, sweep width and start ppm default to NaN, and a missing real section
            // gives an empty array.
            Spectrum spectrum = new Spectrum(number(values, "spectrum.frequency", Double.NaN), number(values, "spectrum.sweepWidth", Double.NaN), number(values, "spectrum.startPpm", Double.NaN),
                    numbers(blocks.getOrDefault("real", new StringBuilder())), imaginary, parameters, settings);
            String profileText = blocks.getOrDefault("profile", new StringBuilder()).toString();
            // A blank profile section gives a fresh MetaProfile instead of parsing empty text.
            MetaProfile profile = profileText.isBlank() ? new MetaProfile() : MetaProfile.parse(profileText);
            return new CnxDocument(header, spectrum, profile);
            }
        catch (IOException | RuntimeException e)
            {
            // Runtime errors end here too: a malformed number throws NumberFormatException, and a
            // reference of only "0 0.5" throws ArrayIndexOutOfBoundsException; both make read
            // return null.
            AppLog.logError("cannot read " + path, e);
            return null;
            }
    }

    /**
     * Writes the document (through a temporary file); false (logged) on failure.
     */
    public static boolean write(Path path, CnxDocument document)
    {
        StringBuilder sb = new StringBuilder(MAGIC).append(" 1\n[header]\n");
        CnxHeader header = document.getHeader();
        sb.append("title=").append(escape(header.getTitle())).append('\n');
        // A NaN pH is written as "NaN", which Double.parseDouble reads back as NaN.
        sb.append("ph=").append(header.getPh()).append('\n');
        // Values are escaped but keys are written as they are.
        header.getProperties().forEach((k, v) -> sb.append("property.").append(k).append('=').append(escape(v)).append('\n'));
        SpectrumData data = document.getSpectrumData();
        ProcessingParameters p = data.getProcessingParameters();
        Spectrum.Reference reference = data.getReferenceSettings().getReference();
        sb.append("[spectrum]\nfrequency=").append(data.getFrequency()).append("\nsweepWidth=").append(data.getSweepWidth());
        sb.append("\nstartPpm=").append(data.getStartPpm()).append("\npoints=").append(data.getRawReal().length);
        // Written as three space-separated fields so that read can split them back apart.
        sb.append("\nreference=").append(reference.getPpm()).append(' ').append(reference.getConcentration()).append(' ').append(reference.getProtonCount());
        sb.append("\nfrequencyOffset=").append(p.getFrequencyOffset()).append("\nlineBroadening=").append(p.getLineBroadening());
        sb.append("\ncsiEnabled=").append(p.isCsiEnabled()).append("\ncsiLineWidth=").append(p.getCsiLineWidth());
        sb.append("\nreferenceLineWidth=").append(p.getReferenceLineWidth()).append("\nphase0=").append(p.getPhase0()).append("\nphase1=").append(p.getPhase1()).append('\n');
        appendNumbers(sb, "real", data.getRawReal());
        appendNumbers(sb, "imaginary", data.getRawImaginary());
        // The baseline section appears only when there is one, so reading gives a null baseline
        // otherwise.
        if (p.hasBaseline())
            {
            appendNumbers(sb, "baseline", p.getBaseline());
            }
        // The profile goes last because the reader takes everything after its header verbatim.
        sb.append("[profile]\n").append(document.getProfile().format());
        // For data.cnx the temporary file is data.cnx.tmp in the same folder.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        try
            {
            Files.writeString(temp, sb, StandardCharsets.UTF_8);
            // REPLACE_EXISTING lets the move overwrite an existing target file.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            return true;
            }
        catch (IOException | RuntimeException e)
            {
            AppLog.logError("cannot write " + path, e);
            try
                {
                // A partial temporary file is removed; if that removal fails too, the result is
                // still false.
                Files.deleteIfExists(temp);
                }
            catch (IOException ignored)
                {
                // nothing left to do
                }
            return false;
            }
    }

    private static void appendNumbers(StringBuilder sb, String section, double[] values)
    {
        sb.append('[').append(section).append("]\n");
        for (int i = 0; i < values.length; i++)
            {
            // A newline follows every eighth value and the last one: ten values give a line of
            // eight, then a line of two.
            sb.append(values[i]).append((i % PER_LINE == PER_LINE - 1 || i == values.length - 1) ? '\n' : ' ');
            }
    }

    private static double[] numbers(StringBuilder text)
    {
        String s = text.toString().trim();
        // Empty text gives an empty array; runs of spaces and newlines all act as one separator.
        return s.isEmpty() ? new double[0] : java.util.Arrays.stream(s.split("\\s+")).mapToDouble(Double::parseDouble).toArray();
    }

    private static double number(Map<String, String> values, String key, double fallback)
    {
        String v = values.get(key);
        // Missing or blank values fall back; text that is not a number throws, which read turns
        // into null.
        return (v == null || v.isBlank()) ? fallback : Double.parseDouble(v.trim());
    }

    private static String escape(String s)
    {
        // Backslashes are doubled before newlines become "\n", since the other order would also
        // double the backslash of the new escape; carriage returns are dropped.
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "");
    }

    private static String unescape(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
            {
            char c = s.charAt(i);
            // A backslash followed by n gives a newline, followed by any other character gives
            // that character, and a trailing lone backslash is kept, e.g. "a\\b" becomes "a\b".
            if (c == '\\' && i + 1 < s.length())
                {
                c = s.charAt(++i);
                sb.append(c == 'n' ? '\n' : c);
                }
            else
                {
                sb.append(c);
                }
            }
        return sb.toString();
    }
}
