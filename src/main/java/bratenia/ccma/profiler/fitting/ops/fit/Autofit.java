/*
 * Factory of a configurable operation that runs LegacyAutofitter on the selected compounds against
 * the open spectrum. It does nothing with no profile or an empty selection, and afterwards it
 * reports the profile's entries through FitOps.changed.
 */
package bratenia.ccma.profiler.fitting.ops.fit;

import bratenia.ccma.common.workbench.ops.ConfigurableOperation;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.tools.linearfit.LegacyAutofitter;

import java.util.Set;
import java.util.TreeSet;

/**
 * The legacy autofit of the selected compounds (LegacyAutofitter; loop counts from AutoFitSettings).
 */
public final class Autofit
{
	public static ConfigurableOperation create(ProfilerHost host)
	{
		return new ConfigurableOperation()
		{
			@Override
			public void run()
			{
				super.run();
				MetaProfile profile = host.getState().getProfile();
				Spectrum spectrum = host.getState().getSpectrum();
				Set<CompoundId> compounds = new TreeSet<>(host.getState().getSelectedCompounds());

				if (profile != null && !compounds.isEmpty())
				{
					// others is a copy of the profile without the compounds being fitted. The
					// fitter also gets a copy of the spectrum, takes profile as its last argument
					// and polls isCancelled.
					MetaProfile others = new MetaProfile(profile);
					compounds.forEach(others::removeCompound);
					LegacyAutofitter.fit(compounds, spectrum, new LegacyAutofitter.Params(null, this::isCancelled, FitOps.compounds(host.getState()),
							null, null, others, profile, new Spectrum(spectrum)), profile);
					FitOps.changed(host, profile.getEntries());
				}
			}
		};
	}
}
