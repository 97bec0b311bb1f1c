/*
 * Converts compound packs between text and lists of CompoundParams, with readCompounds and
 * writeCompounds wrapping parse and format in UTF-8 file I/O. parse keeps running state for the
 * open compound header, its finished clusters, the open cluster header and that cluster's peaks.
 * Each compound or cluster line closes the level below it and starts new state. format writes the
 * same layout back.
 */
package bratenia.ccma.core.io.packs;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.CompoundParams.Multiplet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads and writes compound packs: UTF-8 text, one item a line, fields separated by tabs, # starts
 * a comment line. A compound line opens a compound, cluster lines open its clusters, peak lines
 * fill the last cluster:
 * <pre>
 * compound  fileName  name  molarMass(g/mol)
 * cluster   label  protons  [pKa  acidPpm  basePpm]
 * peak      ppm  relativeHeight  widthFormula(Hz; may use pphz, ppsw)
 * </pre>
 */
public final class CompoundPacks
{
	public static final String EXTENSION = ".pack";

	private CompoundPacks()
	{
	}

	public static List<CompoundParams> readCompounds(Path packFile) throws IOException
	{
		return parse(Files.readString(packFile, StandardCharsets.UTF_8));
	}

	public static void writeCompounds(Path packFile, Collection<? extends CompoundParams> compounds) throws IOException
	{
		Files.writeString(packFile, format(compounds), StandardCharsets.UTF_8);
	}

	/**
	 * @throws IllegalArgumentException on a malformed line (its number in the message)
	 */
	public static List<CompoundParams> parse(String text)
	{
		List<CompoundParams> compounds = new ArrayList<>();
		String[] head = null;
		List<Multiplet> clusters = new ArrayList<>();
		String[] cluster = null;
		List<String[]> peaks = new ArrayList<>();
		// A closing compound line is appended so that the last real cluster and compound are
		// closed by the ordinary compound branch; its own header is left in head and never added.
		String[] lines = (text + "\ncompound\t-\t-\t0").split("\\R");
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			// Runs of tabs count as one separator, so a field cannot be left empty between two
			// tabs.
			String[] f = line.split("\t+");
			try
			{
				// A compound or cluster line turns the open cluster and its collected peaks into a
				// Multiplet before new state replaces them.
				if (f[0].equals("compound") || f[0].equals("cluster"))
				{
					if (cluster != null)
					{
						clusters.add(multiplet(cluster, peaks));
						cluster = null;
					}
				}
				switch (f[0])
				{
					case "compound":
						if (head != null)
						{
							// Field 2 of the header is passed as the name and field 1 as the file
							// name, the order the constructor takes.
							compounds.add(new CompoundParams(head[2], head[1], Double.parseDouble(head[3]), clusters));
						}
						head = f;
						clusters = new ArrayList<>();
						break;
					case "cluster":
						cluster = f;
						peaks = new ArrayList<>();
						break;
					case "peak":
						// Peaks join whatever list is current, and a new list starts only at a
						// cluster line, so peak lines that come before any cluster line of their
						// compound are discarded.
						peaks.add(f);
						break;
					default:
						throw new IllegalArgumentException("unknown item " + f[0]);
				}
			}
			catch (RuntimeException e)
			{
				// The reported line number counts blank and comment lines too, because i indexes
				// the raw lines; missing fields and bad numbers end up here as well.
				throw new IllegalArgumentException("compound pack line " + (i + 1) + ": " + e.getMessage(), e);
			}
		}

		return compounds;
	}

	private static Multiplet multiplet(String[] c, List<String[]> peaks)
	{
		// With no peak lines the arrays are empty, and the Multiplet constructor rejects them with
		// IllegalArgumentException, which parse reports with a line number.
		int n = peaks.size();
		double[] ppm = new double[n];
		double[] height = new double[n];
		String[] width = new String[n];
		for (int i = 0; i < n; i++)
		{
			ppm[i] = Double.parseDouble(peaks.get(i)[1]);
			height[i] = Double.parseDouble(peaks.get(i)[2]);
			width[i] = peaks.get(i)[3];
		}
		// Six or more fields mean the cluster titrates, taking pKa, acid and base shifts from
		// fields 3 to 5; for example "cluster H2 3 6.8 7.1 6.5" gives pKa 6.8, while shorter lines
		// get NaN.
		boolean titrates = c.length >= 6;

		return new Multiplet(c[1], Double.parseDouble(c[2]), ppm, height, width, titrates? Double.parseDouble(c[3]): Double.NaN,
				titrates? Double.parseDouble(c[4]): Double.NaN, titrates? Double.parseDouble(c[5]): Double.NaN);
	}

	public static String format(Collection<? extends CompoundParams> compounds)
	{
		StringBuilder sb = new StringBuilder("# compound pack\n");
		for (CompoundParams cp : compounds)
		{
			sb.append("compound\t").append(cp.getFileName()).append('\t').append(cp.getName()).append('\t').append(cp.getMolarMass()).append('\n');
			for (Multiplet m : cp.getMultiplets())
			{
				sb.append("cluster\t").append(m.label).append('\t').append(m.protons);
				// Titration fields are written only for titrating clusters, which keeps the
				// six-field test in parse consistent with this output.
				if (m.isTitrating())
				{
					sb.append('\t').append(m.pka).append('\t').append(m.acidPpm).append('\t').append(m.basePpm);
				}
				sb.append('\n');
				for (int p = 0; p < m.ppm.length; p++)
				{
					sb.append("peak\t").append(m.ppm[p]).append('\t').append(m.height[p]).append('\t').append(m.width[p]).append('\n');
				}
			}
		}

		return sb.toString();
	}
}
