/*
 * Bins spectra and writes them as one table. The bin width is asked for first. The open spectrum
 * is used alone when there is one; otherwise the given or chosen .cnx files are read and
 * processed. Each spectrum is summed per bin outside its exclusion regions. The union of bin
 * numbers over all spectra makes the columns, and a spectrum with no points in a bin gets an empty
 * cell.
 */
package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.regions.RegionUtils;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.UserIo;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.tasks.Task;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Integrates the open spectrum (or, when none is open, chosen .cnx files) over bins of a chosen
 * width in ppm, leaving out the usual exclusion regions, and writes a row per spectrum and a
 * column per bin (its centre in ppm).
 */
public final class SpectralBinning extends Task
{
	private final ProfilerHost host;
	private final List<Path> sources;
	private final Path target;

	public SpectralBinning(ProfilerHost host)
	{
		this(host, null, null);
	}

	public SpectralBinning(ProfilerHost host, List<Path> sources, Path target)
	{
		super(false, false);
		this.host = host;
		this.sources = sources;
		this.target = target;
	}

	@Override
	public void run()
	{
		super.run();
		String width = UserIo.ask(host, "Spectral Binning", "Bin width (ppm):", "0.04");
		Map<String, Spectrum> spectra = new LinkedHashMap<>();

		// An open spectrum takes precedence. Sources are then ignored, and the spectrum is binned
		// as the state holds it, without processing it again.
		if (host.getState().getSpectrum() != null)
		{
			spectra.put(host.getState().getDocumentName(), host.getState().getSpectrum());
		}
		else if (width != null)
		{
			for (Path file: sources != null? sources: UserIo.choose(host, "Spectra to Bin", 1, "*.cnx"))
			{
				Spectrum spectrum = new Spectrum(UserIo.read(file).getSpectrumData());
				spectrum.process(false, true);
				spectra.put(file.getFileName().toString(), spectrum);
			}
		}

		// A cancelled width prompt or an empty set of spectra leaves file null and cancels the
		// task.
		Path file = width == null || spectra.isEmpty()? null: target != null? target: UserIo.chooseOne(host, "Save Bins", true, UserIo.TABLES);

		if (file == null)
		{
			setCancelled(true);
			return;
		}

		// Text that is not a number throws NumberFormatException here, after the target has
		// already been chosen.
		double size = Double.parseDouble(width);
		checkArgument(size > 0, "The bin width must be above 0 ppm.");
		Map<String, SortedMap<Long, Double>> bins = new LinkedHashMap<>();
		TreeSet<Long> all = new TreeSet<>();
		spectra.forEach((name, spectrum) -> all.addAll(bins.computeIfAbsent(name, n -> integrate(spectrum, size)).keySet()));
		List<List<String>> rows = new ArrayList<>();
		List<String> header = new ArrayList<>(List.of("File"));
		// A column header is the bin's centre: bin 30 at width 0.04 spans [1.20, 1.24) and is
		// labelled 1.2200.
		all.forEach(bin -> header.add(String.format("%.4f", (bin + 0.5) * size)));
		rows.add(header);
		bins.forEach((name, values) ->
		{
			List<String> row = new ArrayList<>(List.of(name));
			all.forEach(bin -> row.add(values.containsKey(bin)? String.valueOf(values.get(bin)): ""));
			rows.add(row);
		});
		UserIo.writeTable(file, rows);
	}

	/** The sum of the processed points in each bin (number k holds [k, k + 1) times the size in ppm), outside the exclusions. */
	private static SortedMap<Long, Double> integrate(Spectrum spectrum, double size)
	{
		double[] data = spectrum.getData();
		Collection<DoubleRange> excluded = RegionUtils.getExclusionRegions(spectrum);
		SortedMap<Long, Double> bins = new TreeMap<>();

		for (int i = 0; i < data.length; i++)
		{
			double ppm = spectrum.pointToPpm(i);

			if (excluded.stream().noneMatch(r -> r.contains(ppm)))
			{
				// Floor keeps negative ppm in the right bin. With width 0.04, -0.01 gives -0.25,
				// which goes to bin -1; a plain cast would give 0.
				bins.merge((long) Math.floor(ppm / size), data[i], Double::sum);
			}
		}

		return bins;
	}
}
