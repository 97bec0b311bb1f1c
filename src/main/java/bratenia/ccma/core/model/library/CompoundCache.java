package bratenia.ccma.core.model.library;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What the libraries hold, for choosers and batch jobs. The libraries are loaded once and kept.
 */
public final class CompoundCache
{
	public static final class LibraryInfo
	{
		public final int id;
		public final String name;
		public final int size;

		LibraryInfo(CompoundLibrary library)
		{
			id = library.getId();
			name = library.getName();
			size = library.size();
		}
	}

	private CompoundCache()
	{
	}

	public static Collection<LibraryInfo> getLibraries()
	{
		List<LibraryInfo> infos = new ArrayList<>();
		// Takes a snapshot of each library's id, name and size at call time.
		CompoundLibraries.getInstance().getLibraries().forEach(l -> infos.add(new LibraryInfo(l)));

		return infos;
	}

	/**
	 * Loads the libraries before a batch job. The definitions do not depend on the acquisition, so
	 * the arguments (acquisition info, cancel token, listener) are not needed by this cache.
	 */
	public static void preloadCompounds(Object acquisitionInfo, Object cancelToken, Object listener)
	{
		// getInstance forces the one-time loading of the libraries. The arguments are not used.
		CompoundLibraries.getInstance();
	}
}
