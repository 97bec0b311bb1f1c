/*
 * Classifies paths by the lower-cased ending of their file name, with one constant per extension.
 */
package bratenia.ccma.core.ui.io;

import java.nio.file.Path;
import java.util.Locale;

/**
 * File types known by their name's extension.
 */
public enum FileType
{
    CSV(".csv"), TSV(".tsv"), TXT(".txt"), CNX(".cnx");

    private final String extension;

    FileType(String extension)
    {
        this.extension = extension;
    }

    public boolean matches(Path path)
    {
        // The stored extension keeps its dot, so "A.CSV" matches CSV but a file named just "csv"
        // does not; a null path or one without a file name never matches.
        return path != null && path.getFileName() != null
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(extension);
    }
}
