/*
 * Collects, per profiled compound, each titrating cluster whose fit is marked fitted as pKa, acid
 * shift, base shift and current centre. It then scans pH for the smallest summed squared error and
 * asks before storing it in the header and marking the document modified.
 */
package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.CompoundParams.Multiplet;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.fit.FitOps;
import bratenia.utils.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;

/**
 * Proposes the pH that the fitted centres of the profiled pH-sensitive clusters imply (each centre
 * = base + (acid - base) / (1 + 10^(pH - pKa)), least squares over pH 0 to 14) and, when accepted,
 * keeps it in the document's header.
 */
public final class ProposePh extends Task
{
	private final ProfilerHost host;

	public ProposePh(ProfilerHost host)
	{
		super(false, false);
		this.host = host;
	}

	@Override
	public void run()
	{
		super.run();
		MetaProfile profile = host.getState().getProfile();

		if (profile == null)
		{
			return;
		}

		List<double[]> clusters = new ArrayList<>();

		for (CompoundParams c: FitOps.compounds(host.getState()).values())
		{
			for (int k = 0; k < c.getClusterCount(); k++)
			{
				Multiplet m = c.getMultiplet(k);

				if (m.isTitrating() && profile.getFit(c.getCompoundId()).isClusterFitted(k))
				{
					clusters.add(new double[] { m.pka, m.acidPpm, m.basePpm, c.getClusterCenter(k) });
				}
			}
		}

		// Without this check every pH would give zero error, and 0 would be proposed.
		if (clusters.isEmpty())
		{
			FitOps.show(host, "Propose pH", "No fitted pH-sensitive cluster is profiled.");
			return;
		}

		double best = 0;
		double bestError = Double.POSITIVE_INFINITY;

		// Steps 0 to 14000 give pH 0.000 to 14.000, and only a strictly smaller error replaces the
		// best, so a tie keeps the lower pH. Example: pKa 7, acid 2.0, base 3.0 and centre 2.5
		// give zero error at pH 7, since 3 + (2 - 3) / (1 + 1) = 2.5.
		for (int step = 0; step <= 14000; step++)
		{
			double ph = step / 1000.0;
			double error = 0;

			for (double[] c: clusters)
			{
				double d = c[2] + (c[1] - c[2]) / (1 + Math.pow(10, ph - c[0])) - c[3];
				error += d * d;
			}

			if (error < bestError)
			{
				bestError = error;
				best = ph;
			}
		}

		double ph = best;

		if (FitOps.ask(host, "Propose pH", new String[] { String.format("The %d fitted pH-sensitive clusters imply pH", clusters.size()) },
				new Label(String.format("%.2f. Keep it in the document?", ph))))
		{
			host.getState().getDocument().getHeader().setPh(ph);
			host.getState().setModified(true);
		}
	}
}
