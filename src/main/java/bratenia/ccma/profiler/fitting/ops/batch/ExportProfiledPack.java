/*
 * Builds a copy of every compound in the open model, multiplet by multiplet, and writes them as a
 * compound pack. With centred set, each multiplet's ppm values are moved by the shift of that
 * cluster's transform in the profile. Otherwise the shift is 0 and positions are copied as they
 * are. The target is chosen unless given, and a missing file or model cancels the task.
 */
package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.common.model.compound.CompoundModel;
import bratenia.ccma.core.io.packs.CompoundPacks;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.CompoundParams.Multiplet;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.UserIo;
import bratenia.utils.tasks.Task;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a compound pack of the profiled compounds' definitions, or (centred) with each cluster
 * moved by its profiled shift.
 */
public final class ExportProfiledPack extends Task
{
	private final ProfilerHost host;
	private final Path target;
	private final boolean centred;

	public ExportProfiledPack(ProfilerHost host)
	{
		this(host, null, false);
	}

	public ExportProfiledPack(ProfilerHost host, Path target, boolean centred)
	{
		super(false, false);
		this.host = host;
		this.target = target;
		this.centred = centred;
	}

	@Override
	public void run()
	{
		super.run();
		CompoundModel model = host.getState().getModel();
		Path file = target != null? target: UserIo.chooseOne(host, "Export Profiled Compounds", true, "*" + CompoundPacks.EXTENSION);

		// The chooser is shown even when no model is open; only afterwards is the null model
		// noticed.
		if (file == null || model == null)
		{
			setCancelled(true);
			return;
		}

		List<CompoundParams> compounds = new ArrayList<>();

		for (CompoundParams compound: model.getCompounds())
		{
			List<Multiplet> clusters = new ArrayList<>();

			for (int c = 0; c < compound.getClusterCount(); c++)
			{
				Multiplet m = compound.getMultiplet(c);
				// Cluster index c selects both the multiplet and its peak id, so the shift comes
				// from that cluster's transform. For example, a shift of 0.01 moves 1.33 ppm to
				// 1.34.
				double shift = centred? model.getProfile().getTransform(compound.getPeakId(c)).getShift(): 0;
				// The widths are turned into strings, the form this Multiplet constructor takes
				// them in; the other fields are copied unchanged.
				clusters.add(new Multiplet(m.label, m.protons, Arrays.stream(m.ppm).map(ppm -> ppm + shift).toArray(), m.height,
						Arrays.stream(m.width).map(String::valueOf).toArray(String[]::new), m.pka, m.acidPpm, m.basePpm));
			}

			compounds.add(new CompoundParams(compound.getName(), compound.getFileName(), compound.getMolarMass(), clusters));
		}

		try
		{
			CompoundPacks.writeCompounds(file, compounds);
		}
		catch (IOException e)
		{
			// The write failure is rethrown unchecked, with a message naming the file.
			throw new UncheckedIOException("cannot write " + file, e);
		}
	}
}
