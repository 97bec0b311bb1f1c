/*
 * Builds synthetic .cnx test documents. Each named library compound is loaded, given its
 * concentration in a shared profile, and rendered into one 2048-point array, to which seeded
 * Gaussian noise is then added. The returned document pairs that spectrum with the profile, so
 * tests know the true values a fit should recover.
 */
package bratenia.ccma;

import bratenia.ccma.core.calc.model.simulation.SpectrumSimulator;
import bratenia.ccma.core.data.params.ProcessingParameters;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxHeader;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.core.values.Concentration;

import java.util.Random;

/**
 * Test data: a spectrum simulated from library compounds at known concentrations, with their profile.
 */
public final class Simulated
{
    public static final int POINTS = 2048;

    private Simulated()
    {
    }

    public static Spectrum empty()
    {
        return new Spectrum(600, 2700, -0.2, new double[POINTS], new double[POINTS], ProcessingParameters.DEFAULT, Spectrum.ReferenceSettings.DEFAULT);
    }

    /** names[i] at conc[i] mM, with Gaussian noise of the given height; the profile holds them at those values. */
    public static CnxDocument document(String[] names, double[] conc, double noise)
    {
        return document(names, conc, noise, 0);
    }

    /** The same with names[0]'s clusters shifted by shift ppm in the spectrum, not in the profile. */
    public static CnxDocument document(String[] names, double[] conc, double noise, double shift)
    {
        Spectrum shape = empty();
        MetaProfile profile = new MetaProfile();
        // One row, which every compound's render writes into, so the final spectrum holds all the
        // named compounds.
        double[][] out = new double[1][POINTS];
        for (int i = 0; i < names.length; i++)
            {
            CompoundId id = CompoundLibraries.getDefaultLibrary().find(names[i]);
            CompoundParams c = new CompoundParams(CompoundLibraries.getInstance().loadCompound(id));
            // The profile gains each entry before being copied below, so it ends up holding every
            // name at its given concentration and with no shift.
            profile.setEntry(id, ProfileEntry.of(Concentration.of(conc[i])));
            c.setSpectrum(shape);
            // The shift transforms go into a copy, so they reach only the rendered spectrum and
            // never the returned profile.
            MetaProfile lines = new MetaProfile(profile);
            // The i == 0 term in the loop condition restricts the shift to names[0]; that compound
            // gets one transform per cluster, even when the shift is 0.
            for (int k = 0; i == 0 && k < c.getClusterCount(); k++)
                {
                lines.setTransform(c.getPeakId(k), Transform.ofShift(shift));
                }
            c.applyProfile(lines);
            new SpectrumSimulator(c, shape, null, true).render(false, out);
            }
        // Fixed seed 7 makes the noise, and so every simulated file, identical across runs; a
        // noise height of 0 leaves the rendered sum exact.
        Random random = new Random(7);
        for (int i = 0; i < POINTS; i++)
            {
            out[0][i] += noise * random.nextGaussian();
            }
        Spectrum spectrum = new Spectrum(600, 2700, -0.2, out[0], new double[POINTS], ProcessingParameters.DEFAULT, Spectrum.ReferenceSettings.DEFAULT);
        return new CnxDocument(new CnxHeader(), spectrum, profile);
    }
}
