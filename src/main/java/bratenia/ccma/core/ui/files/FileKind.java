package bratenia.ccma.core.ui.files;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Kinds of files the user can choose or drop.
 */
public enum FileKind
{
	CNX("cnx");

	private final String extension;

	FileKind (final String extension)
	{
		this.extension = extension;
	}

	/** Glob patterns, as "*.cnx". */
	public List<String> extensions ()
	{
		return List.of("*." + extension);
	}

	public boolean matches (final Path file)
	{
		// Case-insensitive, so "A.CNX" matches; a null path or one without a file name never
		// matches.
		return file != null && file.getFileName() != null
			&& file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("." + extension);
	}
}
