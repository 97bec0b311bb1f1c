/*
 * Builds the Profiler's snap operations and runs a snap on the open document. The operation's run
 * gathers the selection and hands it to run. run picks the background for the chosen line and
 * calls SnapFitter.snap, which writes new transforms and concentrations into the profile. The
 * returned transforms then go to FitOps.changed so the window follows.
 */
package bratenia.ccma.profiler.fitting.ops.fit;

import bratenia.ccma.common.workbench.ops.ConfigurableOperation;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.tools.linearfit.CompoundFitter;
import bratenia.ccma.profiler.fitting.tools.linearfit.SnapFitter;
import bratenia.utils.progress.CancelMonitor;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Snaps the selected compounds, or the selected clusters, onto the sum line (the spectrum) or the
 * subtraction line (the spectrum less the other profiled compounds).
 */
public final class SnapToLine
{
	public static ConfigurableOperation snap(ProfilerHost host, boolean onSubtractionLine)
	{
		return new ConfigurableOperation()
		{
			@Override
			public void run()
			{
				super.run();
				// A selected cluster pulls in its compound, so a selection of clusters alone still
				// snaps something. An empty cluster selection becomes null, which moves every
				// cluster of the compounds.
				Collection<? extends PeakId> clusters = host.getState().getSelectedClusters();
				Set<CompoundId> compounds = new TreeSet<>(host.getState().getSelectedCompounds());
				clusters.forEach(p -> compounds.add(p.getCompoundId()));
				SnapToLine.run(host, compounds, clusters.isEmpty()? null: clusters, onSubtractionLine, this::isCancelled);
			}
		};
	}

	/** Snaps the compounds (only the given clusters of them, when not null) and shows the result. */
	static void run(ProfilerHost host, Set<CompoundId> compounds, Collection<? extends PeakId> clusters, boolean onSubtractionLine, CancelMonitor cancel)
	{
		MetaProfile profile = host.getState().getProfile();
		Spectrum spectrum = host.getState().getSpectrum();

		// With no profile or nothing selected, nothing changes and the document is not marked
		// modified.
		if (profile == null || compounds.isEmpty())
		{
			return;
		}

		Map<CompoundId, CompoundParams> map = FitOps.compounds(host.getState());
		double[] background = null;
		MetaProfile others = null;

		// With clusters, the background is the rendered lines of every other cluster of the
		// profile, including the unselected clusters of the same compounds. Without clusters, it
		// is the profile less the snapped compounds, rendered during the fit.
		if (onSubtractionLine && clusters != null)
		{
			background = CompoundFitter.buildFitSpectrum(spectrum, profile, clusters, map);
		}
		else if (onSubtractionLine)
		{
			others = new MetaProfile(profile);
			compounds.forEach(others::removeCompound);
		}

		// The profile is also the ordering, so its locks and windows bound the moves. On the sum
		// line both backgrounds stay null and the target is the spectrum's raw data.
		SnapFitter.Params params = new SnapFitter.Params(null, cancel, map, null, background, others, profile);
		FitOps.changed(host, SnapFitter.snap(compounds, clusters, spectrum, params, profile));
	}
}
