/*
 * Exports profiled concentrations from several .cnx files into one table. run takes the given
 * sources or asks for files, then asks for the target. It reads each file's profile in that order
 * and collects the union of their compounds. In the wide layout each compound is a column, and a
 * file lacking it gets an empty cell. In the data-mining layout (forDm) each compound a profile
 * holds becomes its own row.
 */
package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.UserIo;
import bratenia.utils.tasks.Task;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Writes the concentrations (mM) of the profiled compounds of chosen .cnx files: a data table (a row
 * per file, a column per compound) or, for data mining, a row per file and compound.
 */
public final class ExportConcentrations extends Task
{
	private final ProfilerHost host;
	private final boolean forDm;
	private final List<Path> sources;
	private final Path target;

	public ExportConcentrations(ProfilerHost host, boolean forDm)
	{
		this(host, forDm, null, null);
	}

	public ExportConcentrations(ProfilerHost host, boolean forDm, List<Path> sources, Path target)
	{
		super(false, false);
		this.host = host;
		this.forDm = forDm;
		this.sources = sources;
		this.target = target;
	}

	@Override
	public void run()
	{
		super.run();
		List<Path> files = sources != null? sources: UserIo.choose(host, "Spectra to Export", 1, "*.cnx");
		// An empty list of files, from a cancelled chooser or empty sources, leaves file null, so
		// the task is cancelled before anything is read.
		Path file = files.isEmpty()? null: target != null? target: UserIo.chooseOne(host, "Export Concentrations", true, UserIo.TABLES);

		if (file == null)
		{
			setCancelled(true);
			return;
		}

		// Profiles are keyed by file name, so two files with the same name in different folders
		// share one entry and the later one wins.
		Map<String, MetaProfile> profiles = new LinkedHashMap<>();
		// A TreeSet orders the compound columns by CompoundId's natural order, so the column order
		// does not depend on the order of the files.
		SortedSet<CompoundId> compounds = new TreeSet<>();
		files.forEach(f -> profiles.put(f.getFileName().toString(), UserIo.read(f).getProfile()));
		profiles.values().forEach(p -> compounds.addAll(p.getCompounds()));
		List<List<String>> rows = new ArrayList<>();
		List<String> header = new ArrayList<>(List.of("File"));

		if (forDm)
		{
			header.addAll(List.of("Compound", "Concentration (mM)"));
			profiles.forEach((name, p) -> p.forEachCompound(id -> rows.add(List.of(name, id.getName(), value(p, id)))));
		}
		else
		{
			compounds.forEach(id -> header.add(id.getName()));
			profiles.forEach((name, p) ->
			{
				List<String> row = new ArrayList<>(List.of(name));
				compounds.forEach(id -> row.add(p.contains(id)? value(p, id): ""));
				rows.add(row);
			});
		}

		rows.add(0, header);
		UserIo.writeTable(file, rows);
	}

	private static String value(MetaProfile profile, CompoundId id)
	{
		// The value is written as Java prints a double, for example 0.25 or 1.0E-4.
		return String.valueOf(profile.getConcentration(id).getValue());
	}
}
