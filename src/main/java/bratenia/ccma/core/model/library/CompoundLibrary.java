package bratenia.ccma.core.model.library;

import bratenia.ccma.core.data.compound.Compound;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of compound definitions (read from one compound pack), looked up by file name.
 */
public class CompoundLibrary
{
	private final int id;
	private final String name;
	/**
	 * Keyed by file name, in pack order.
	 */
	private final Map<String, CompoundParams> compounds = new LinkedHashMap<>();

	public CompoundLibrary(int id, String name, List<CompoundParams> definitions)
	{
		this.id = id;
		this.name = name;
		// With a duplicate file name, the first definition is kept and later ones are dropped.
		definitions.forEach(c -> compounds.putIfAbsent(c.getFileName(), c));
	}

	/** @return	the default library */
	public static CompoundLibrary getInstance()
	{
		return CompoundLibraries.getDefaultLibrary();
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public int size()
	{
		return compounds.size();
	}

	/** @return	the id of the compound with this file name, or null */
	public CompoundId find(String fileName)
	{
		CompoundParams c = compounds.get(fileName);

		return c == null? null: c.getCompoundId();
	}

	public boolean contains(CompoundId compound)
	{
		// Null is never contained. The match uses only the file name, not the display name.
		return compound != null && compounds.containsKey(compound.getFileName());
	}

	/** @return	the definition (shared: copy it before changing its state), or null */
	public CompoundParams getDefinition(CompoundId compound)
	{
		// Unlike contains, a null compound throws here.
		return compounds.get(compound.getFileName());
	}

	/** @return	the distinct compounds of the library */
	public Compound[] getCompounds()
	{
		return compounds.values().toArray(new Compound[0]);
	}

	public List<CompoundParams> getDefinitions()
	{
		// A snapshot; later changes to the library do not show in it.
		return Collections.unmodifiableList(new ArrayList<>(compounds.values()));
	}
}
