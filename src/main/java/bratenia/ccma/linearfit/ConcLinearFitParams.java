/*
 * Carries the settings for the linear concentration fit: inclusion and exclusion regions in ppm,
 * the binning resolution in points, the penalty factor, whether concentrations get an upper bound,
 * and the multiplier applied to a potential concentration to form that bound. fromProfilerSettings
 * builds an instance from a spectrum and the profiler preferences, copy duplicates one, and the
 * prepend and add methods grow the exclusion list. ConcLinearFitter.fit reads every value back
 * through the getters and hands them to fitModel.
 */
package bratenia.ccma.linearfit;

import bratenia.ccma.application.preferences.AppPreferences;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.regions.RegionUtils;
import bratenia.ccma.core.values.FrequencyUnit;
import bratenia.utils.MessageUtils;
import bratenia.utils.range.DoubleRange;

import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Parameters for the linear fit of concentrations.
 */
public class ConcLinearFitParams
{
// ------------------------------ FIELDS ------------------------------
    private int resolutionPts;
    /**
     * Passed to OsqpSolver as the weight multiplier for points where the model overshoots the
     * spectrum; a value of 1.0 makes the solver run a single pass.
     */
    private double penaltyFactor;
    private DoubleRange[] exclusionRegions;
    private DoubleRange[] inclusionRegions;
    private boolean upperBounded;
    private double potConcMultiplier;

// --------------------------- CONSTRUCTORS ---------------------------
    public ConcLinearFitParams(DoubleRange[] inclusionRegions_, DoubleRange[] exclusionRegions_, int resolutionPts_, double penaltyFactor_, boolean upperBounded_, double potConcMultiplier_)
    {
        resolutionPts = resolutionPts_;
        penaltyFactor = penaltyFactor_;
        exclusionRegions = exclusionRegions_;
        inclusionRegions = inclusionRegions_;
        upperBounded = upperBounded_;
        potConcMultiplier = potConcMultiplier_;
    }

    public static ConcLinearFitParams copy(ConcLinearFitParams orig)
    {
        if (orig == null)
            {
            throw new IllegalArgumentException();
            }
        double pf = orig.getPenaltyFactor();
        int resolutionPts_ = orig.getResolutionPts();
        DoubleRange[] excl = orig.getExclusionRegions();
        // ArrayUtils.addAll with a null second array returns a clone of the first, so the copy
        // gets its own arrays holding the same DoubleRange elements. Prepending to the copy's
        // exclusions therefore leaves the original's array unchanged.
        DoubleRange[] excl2 = ArrayUtils.addAll(excl, (DoubleRange[]) null);
        DoubleRange[] incl2 = ArrayUtils.addAll(orig.getInclusionRegions(), (DoubleRange[]) null);
        boolean upperBounded_ = orig.isUpperBounded();
        double potMultiplier = orig.getPotConcMultiplier();
        return new ConcLinearFitParams(incl2, excl2, resolutionPts_, pf, upperBounded_, potMultiplier);
    }

// -------------------------- ACCESSOR METHODS --------------------------
    public int getResolutionPts()
    {
        return resolutionPts;
    }

    public double getPenaltyFactor()
    {
        return penaltyFactor;
    }

    public DoubleRange[] getExclusionRegions()
    {
        return exclusionRegions;
    }

    public DoubleRange[] getInclusionRegions()
    {
        return inclusionRegions;
    }

// --------------------- GETTER / SETTER METHODS ---------------------
    public void setResolutionPts(int resolutionPts_)
    {
        resolutionPts = resolutionPts_;
    }

    public void setPenaltyFactor(double pf)
    {
        penaltyFactor = pf;
    }

    public void setExclusionRegions(DoubleRange[] excl)
    {
        exclusionRegions = excl;
    }

    public void setInclusionRegions(DoubleRange[] incl)
    {
        inclusionRegions = incl;
    }

    public boolean isUpperBounded()
    {
        return upperBounded;
    }

    public void setUpperBounded(boolean upperBounded_)
    {
        upperBounded = upperBounded_;
    }

    public double getPotConcMultiplier()
    {
        return potConcMultiplier;
    }

    public void setPotConcMultiplier(double potConcMultiplier_)
    {
        potConcMultiplier = potConcMultiplier_;
    }

// ------------------------ CANONICAL METHODS ------------------------
    @Override
    public String toString()
    {
        String inclusion = "";
        String exclusion = "";
        // Each region is written with a trailing comma, so two regions render as "a,b,".
        for (DoubleRange r : inclusionRegions)
            {
            inclusion += r.format() + ",";
            }
        for (DoubleRange r : exclusionRegions)
            {
            exclusion += r.format() + ",";
            }
        return "inclusionRegions = " + inclusion + "\nexclusionRegions_= " + exclusion + "\npenaltyFactor = " + penaltyFactor + " resolutionPts= " + resolutionPts + "\nisUpperBounded= " + upperBounded + "\npotConcMultipler= " + potConcMultiplier + "\n";
    }

// -------------------------- OTHER METHODS --------------------------
    public static ConcLinearFitParams fromProfilerSettings(Spectrum spectrum)
    {
        // 0. build the initial inclusion regions (entire spectrum)
        DoubleRange range = new DoubleRange(0.0, spectrum.getPointCount());
        range = RegionUtils.convertRange(range, FrequencyUnit.PTS, FrequencyUnit.PPM, spectrum);
        DoubleRange[] initialParticipatingRegions = {range};

        // 1. build the initial exclusion regions
        Collection<DoubleRange> exclusions;
        // The configured ranges below are added into this same collection, so the final exclusion
        // array holds the spectrum's regions first and then the configured ones.
        exclusions = RegionUtils.getExclusionRegions(spectrum);

        // Preferences are initialized here, before the profiler keys below are read.
        AppPreferences.initialize();

        // 2. add in the excluded regions configured in the config
        DoubleRange[] configExclusions = MessageUtils.parseRanges(AppPreferences.getString("profiler.conclinearfit.excludedregions"));
        for (DoubleRange r : configExclusions)
            {
            exclusions.add(r);
            }

        DoubleRange[] exclusionArray = exclusions.stream().toArray(DoubleRange[]::new);

        // opts
        int resolutionPts_ = AppPreferences.getInt("profiler.conclinearfit.resolution");
        double penaltyFactor_ = AppPreferences.getDouble("profiler.conclinearfit.penalty");
        // The preference states "unconstrained", so it is negated: unconstrained true means no
        // upper bound on concentrations.
        boolean upperBounded = !AppPreferences.getBoolean("profiler.conclinearfit.unconstrained");
        double potConcMultiplier = AppPreferences.getDouble("profiler.conclinearfit.potconcmultiplier");
        return new ConcLinearFitParams(initialParticipatingRegions, exclusionArray, resolutionPts_, penaltyFactor_, upperBounded, potConcMultiplier);
    }

    /**
     * The new regions come first and the existing ones follow. If either array is null, addAll
     * returns a clone of the other.
     */
    public void prependExclusionRegions(DoubleRange[] regions)
    {
        exclusionRegions = ArrayUtils.addAll(regions, exclusionRegions);
    }

    public void addExclusionRegions(Collection<DoubleRange> exclSrm)
    {
        // Converts the collection to an array and reuses the prepend path, so these regions also
        // go in front of the current list.
        DoubleRange[] asArray = exclSrm.toArray(DoubleRange[]::new);
        prependExclusionRegions(asArray);
    }
}
