/*
 * Tests ConcLinearFitter.fit on a simulated three-compound spectrum and tests how
 * ConcLinearFitParams is read from the preferences. compounds builds the ordered map from
 * compounds to cluster ids that the fitter takes, optionally forcing one shift on every compound.
 * The tests read concentrations from the returned map, keyed by compound id.
 */
package bratenia.ccma.linearfit;

import bratenia.ccma.Simulated;
import bratenia.ccma.application.preferences.AppPreferences;
import bratenia.ccma.core.data.compound.Compound;
import bratenia.ccma.core.data.compound.cluster.Cluster;
import bratenia.ccma.core.data.compound.cluster.ClusterKey;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.values.Concentration;
import bratenia.utils.range.DoubleRange;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConcLinearFitterTest
{
    /**
     * NAMES and CONC are paired by index.
     */
    private static final String[] NAMES = {"lactate", "alanine", "citrate"};
    private static final double[] CONC = {2.0, 0.8, 0.3};

    /** With a shift, every compound reports that one centre shift. */
    private static SortedMap<Compound, Set<Cluster>> compounds(Spectrum spectrum, MetaProfile profile, Double shift)
    {
        // Ordered by compound name; the cast holds because every key is a CompoundParams.
        SortedMap<Compound, Set<Cluster>> map = new TreeMap<>(Comparator.comparing(c -> ((CompoundParams) c).getName()));
        for (String name : NAMES)
            {
            CompoundId id = CompoundLibraries.getDefaultLibrary().find(name);
            // Anonymous subclass whose getShift returns the forced shift when one is given, so
            // three different compounds can report the same centre.
            CompoundParams c = new CompoundParams(CompoundLibraries.getInstance().loadCompound(id))
                {
                @Override
                public Double getShift()
                    {
                    return shift == null ? super.getShift() : shift;
                    }
                };
            // The spectrum is set before the profile is applied.
            c.setSpectrum(spectrum);
            c.applyProfile(profile);
            Set<Cluster> clusters = new HashSet<>();
            // Each cluster index is turned into its id through getPeakId.
            c.forEachCluster(i -> clusters.add(c.getPeakId(i)));
            map.put(c, clusters);
            }
        return map;
    }

    @Test
    void fitRecoversSimulatedConcentrationsAlsoOfCompoundsWithEqualShift()
    {
        CnxDocument document = Simulated.document(NAMES, CONC, 0.002);
        Spectrum spectrum = new Spectrum(document.getSpectrumData());
        MetaProfile profile = new MetaProfile();
        ConcLinearFitParams params = ConcLinearFitParams.fromProfilerSettings(spectrum);
        // Penalty factor 1.0 replaces the value taken from the profiler settings.
        params.setPenaltyFactor(1.0);

        // First with the library shifts, then with all three compounds reporting 2.0.
        for (Double shift : new Double[]{null, 2.0})
            {
            Map<Object, Concentration> result = ConcLinearFitter.fit(spectrum, profile, compounds(spectrum, profile, shift), params, null, null);

            for (int i = 0; i < NAMES.length; i++)
                {
                double fitted = result.get(CompoundLibraries.getDefaultLibrary().find(NAMES[i])).getValue();
                // A 3% tolerance, e.g. 2.0 ± 0.06 for lactate.
                assertEquals(CONC[i], fitted, CONC[i] * 0.03, NAMES[i]);
                }
            }
    }

    @Test
    void fitGivesTheErrorKeyWhenNoReferenceLiesInTheInclusionRegions()
    {
        Spectrum spectrum = new Spectrum(Simulated.document(NAMES, CONC, 0).getSpectrumData());
        MetaProfile profile = new MetaProfile();
        // The only inclusion region is 8 to 9 ppm, and no regions are excluded.
        ConcLinearFitParams params = new ConcLinearFitParams(new DoubleRange[]{new DoubleRange(8.0, 9.0)}, new DoubleRange[0], 1, 1.0, false, 1.0);

        Map<Object, Concentration> result = ConcLinearFitter.fit(spectrum, profile, compounds(spectrum, profile, null), params, null, null);

        // The result then holds one entry, keyed ERROR, with the value 4.0.
        assertEquals(1, result.size());
        assertEquals("ERROR", ((ClusterKey) result.keySet().iterator().next()).name());
        assertEquals(4.0, result.values().iterator().next().getValue());
    }

    @Test
    void paramsComeFromThePreferences()
    {
        // These preferences are read by fromProfilerSettings.
        AppPreferences.set("profiler.conclinearfit.resolution", "3");
        AppPreferences.set("profiler.conclinearfit.unconstrained", "true");
        AppPreferences.set("profiler.conclinearfit.excludedregions", "2.0-2.1");
        try
            {
            ConcLinearFitParams params = ConcLinearFitParams.fromProfilerSettings(Simulated.empty());
            assertEquals(3, params.getResolutionPts());
            // The unconstrained preference set to true turns off the upper bound.
            assertTrue(!params.isUpperBounded());
            // The excluded region is printed as 2-2.1.
            assertTrue(params.toString().contains("2-2.1,"));
            assertEquals(1, params.getInclusionRegions().length);
            }
        finally
            {
            // Cleared in finally so that later tests see the default settings even if an assertion
            // fails.
            AppPreferences.set("profiler.conclinearfit.resolution", null);
            AppPreferences.set("profiler.conclinearfit.unconstrained", null);
            AppPreferences.set("profiler.conclinearfit.excludedregions", null);
            }
    }
}
