/*
 * Holds the compound libraries for the whole process, created on the first getInstance call
 * through a holder class. The constructor parses the bundled default pack and always adds it as
 * library 0, which is empty when the resource is missing or cannot be parsed. Lookups scan the
 * libraries in list order, so the first library holding a file name wins.
 */
package bratenia.ccma.core.model.library;

import bratenia.ccma.core.io.packs.CompoundPacks;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.utils.log.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The installed compound libraries: the default one (the pack resource /library/metabolites.pack)
 * first, then any added.
 */
public final class CompoundLibraries
{
	public static final String DEFAULT_PACK = "/library/metabolites.pack";

	private static final class Holder
	{
		private static final CompoundLibraries INSTANCE = new CompoundLibraries();
	}

	/**
	 * A copy-on-write list lets lookups iterate while another thread adds a library.
	 */
	private final List<CompoundLibrary> libraries = new CopyOnWriteArrayList<>();

	private CompoundLibraries()
	{
		List<CompoundParams> defaults = List.of();
		try (InputStream in = CompoundLibraries.class.getResourceAsStream(DEFAULT_PACK))
		{
			if (in == null)
			{
				AppLog.warn("missing compound library resource " + DEFAULT_PACK);
			}
			else
			{
				defaults = CompoundPacks.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		catch (IOException | RuntimeException e)
		{
			// Read and parse failures are only logged, so creating the instance, and with it
			// getInstance, does not fail.
			AppLog.error("cannot read the default compound library", e);
		}
		libraries.add(new CompoundLibrary(0, "Default", defaults));
	}

	public static CompoundLibraries getInstance()
	{
		return Holder.INSTANCE;
	}

	public static CompoundLibrary getDefaultLibrary()
	{
		return getInstance().libraries.get(0);
	}

	public List<CompoundLibrary> getLibraries()
	{
		return List.copyOf(libraries);
	}

	public boolean contains(CompoundId compound)
	{
		return libraries.stream().anyMatch(l -> l.contains(compound));
	}

	/** @return	a fresh copy of the compound's definition from the first library that has it, or null */
	public CompoundParams loadCompound(CompoundId compound)
	{
		for (CompoundLibrary library : libraries)
		{
			if (library.contains(compound))
			{
				// The copy shares the definition's clusters but has its own fit state, so callers
				// can change it without altering the library's entry.
				return new CompoundParams(library.getDefinition(compound));
			}
		}

		return null;
	}
}
