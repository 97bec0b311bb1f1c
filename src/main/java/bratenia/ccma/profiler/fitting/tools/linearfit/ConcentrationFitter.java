/*
 * Fits the concentrations of a set of compounds with ConcLinearFitter, on a spectrum whose data
 * has the background taken out, then writes the result into the target profile. Each compound is
 * bound with the target's current values, so its lines sit at the shifts the target holds.
 */
package bratenia.ccma.profiler.fitting.tools.linearfit;

import bratenia.ccma.core.algorithms.PeakSets;
import bratenia.ccma.core.data.compound.Compound;
import bratenia.ccma.core.data.compound.cluster.Cluster;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.values.Concentration;
import bratenia.ccma.linearfit.ConcLinearFitParams;
import bratenia.ccma.linearfit.ConcLinearFitter;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Fits the compounds' concentrations (ConcLinearFitter) and writes them into the target profile.
 */
public final class ConcentrationFitter
{
    private ConcentrationFitter()
    {
    }

    /**
     * Fits on the data less the lines of params.background (the compounds not fitted), in
     * params.tempFitSpectrum when given.
     *
     * @return	ConcLinearFitter's result (its error key on failure)
     */
    public static Map<Object, Concentration> fit(Set<CompoundId> compounds, Spectrum spectrum, LegacyAutofitter.Params params,
            MetaProfile target, ConcLinearFitParams fitParams)
    {
        // Columns are ordered by compound name. Each column holds all of the compound's peaks, so
        // every cluster counts in the fit.
        SortedMap<Compound, Set<Cluster>> columns = new TreeMap<>(Comparator.comparing(c -> ((CompoundParams) c).getName()));
        for (CompoundId id : compounds)
            {
            CompoundParams c = CompoundFitter.bind(id, params.compounds, spectrum, target);
            // Compounds found neither in params.compounds nor in the library get no column.
            if (c != null)
                {
                columns.put(c, new HashSet<>(PeakSets.allPeaks(c)));
                }
            }
        // The passed spectrum's data is not replaced: either the scratch spectrum or a fresh copy
        // receives the target data.
        Spectrum fitSpectrum = params.tempFitSpectrum == null ? new Spectrum(spectrum) : params.tempFitSpectrum;
        fitSpectrum.setData(CompoundFitter.target(spectrum, params));
        Map<Object, Concentration> result = ConcLinearFitter.fit(fitSpectrum, target, columns, fitParams, null, params.cancel);
        target.putAll(result);
        return result;
    }
}
