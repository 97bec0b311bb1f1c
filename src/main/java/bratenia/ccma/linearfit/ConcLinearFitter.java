/*
 * Estimates compound concentrations by fitting simulated compound spectra to a measured spectrum.
 * Each compound's surviving clusters are rendered at unit concentration into one model column. The
 * spectrum and every column are masked by the inclusion and exclusion regions, optionally binned,
 * and scaled by the inverse scale factor, then assembled into a sparse matrix. Per-compound bounds
 * are built from fixed profile values or from potential concentrations, and
 * OsqpSolver.solveWeighted solves the bounded least-squares problem. The result maps each fitted
 * compound id to its concentration, or holds a single error key when nothing could be fitted.
 */
package bratenia.ccma.linearfit;

import bratenia.ccma.core.calc.model.simulation.SpectrumSimulator;
import bratenia.ccma.core.data.compound.Compound;
import bratenia.ccma.core.data.compound.PeakCompound;
import bratenia.ccma.core.data.compound.cluster.Cluster;
import bratenia.ccma.core.data.compound.cluster.ClusterKey;
import bratenia.ccma.core.data.compound.cluster.ClusterPeak;
import bratenia.ccma.core.data.profile.Profile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.data.spectrum.analysis.PotentialConcentration;
import bratenia.ccma.core.values.Concentration;
import bratenia.ccma.core.values.FrequencyUnit;
import bratenia.utils.Stopwatch;
import bratenia.utils.log.AppLog;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.progress.CancelMonitor;
import bratenia.utils.progress.ProgressCallback;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.ejml.data.DMatrixSparseCSC;
import org.ejml.data.DMatrixSparseTriplet;
import org.ejml.ops.DConvertMatrixStruct;

public class ConcLinearFitter
{
    /**
     * Passed to the solver as the number of reweighting passes; the solver uses a single pass when
     * the penalty factor is 1.0.
     */
    static int maxIterations = 5;

    static boolean verbose = true;

    /**
     * Replaces a null monitor or callback with no-op instances, so the code further down can call
     * them without null checks. The parameter arrays are copied into sets before fitModel is
     * called.
     */
    public static Map<Object, Concentration> fit(Spectrum spectrum, Profile profile, SortedMap<Compound, Set<Cluster>> compoundClusters, ConcLinearFitParams linearFitParams, ProgressCallback progressCallback, CancelMonitor monitor)
    {
        monitor = (monitor == null) ? CancelMonitor.NONE : monitor;
        progressCallback = (progressCallback == null) ? ProgressCallback.IGNORE : progressCallback;

        AppLog.log(verbose, "lfp exclusion regions: ");
        for (DoubleRange reg : linearFitParams.getExclusionRegions())
            {
            AppLog.log(verbose, reg.toString());
            }

        return fitModel(spectrum, profile, compoundClusters, new HashSet<>(Arrays.asList(linearFitParams.getInclusionRegions())), new HashSet<>(Arrays.asList(linearFitParams.getExclusionRegions())), linearFitParams.getResolutionPts(), linearFitParams.getPenaltyFactor(), linearFitParams.isUpperBounded(), linearFitParams.getPotConcMultiplier(), progressCallback, monitor);
    }

    /**
     * Removes clusters from the caller's own cluster sets, and buildColumn sets each compound's
     * concentration and resets it from the profile. Each compound must be a PeakCompound, because
     * the cluster filters cast to it. The returned map is keyed by compound id, or by a single
     * errorResult key holding a code.
     */
    public static Map<Object, Concentration> fitModel(Spectrum spectrum, Profile profile, SortedMap<Compound, Set<Cluster>> compoundClusters, Set<DoubleRange> inclusionPPM, Set<DoubleRange> exclusionPPM, int resolutionPts, double penaltyFactor, boolean upperBounded, double potConcMultiplier, ProgressCallback progressCallback, CancelMonitor monitor)
    {
        Map<Object, Concentration> returnValue = new HashMap<>();

        int totalSpectraPoints = spectrum.getPointCount();
        // The simplified ranges drive the point masks; the cluster filter below tests against the
        // raw inclusion set instead.
        Collection<DoubleRange> participatingRegionsPPM = DoubleRange.simplify(inclusionPPM);
        Collection<DoubleRange> excludedRegionsPPM = DoubleRange.simplify(exclusionPPM);

        // Compounds are ordered by shift. This order fixes which matrix column and which solution
        // entry belongs to each compound, so the model build, the bounds list and the result loop
        // must all walk this same map. Two compounds with equal shift are ordered by id.
        SortedMap<Compound, Set<Cluster>> sortedCompoundClusters = new TreeMap<>(new Comparator<Compound>()
        {
            @Override
            public int compare(Compound left, Compound right)
            {
                int byShift = left.getShift().compareTo(right.getShift());
                return byShift != 0 ? byShift : left.getId().compareTo(right.getId());

            }
        }
                                                                                    );

        for (Map.Entry<Compound, Set<Cluster>> entry : compoundClusters.entrySet())
            {
            Set<Cluster> clusters = entry.getValue();

            Compound compound = entry.getKey();

            // Drops clusters whose ppm range meets no inclusion region, so a compound lying wholly
            // outside the selection contributes no column.
            clusters.removeIf(n -> !intersectsAnyRegion(compound, n.getIndex(), inclusionPPM));
            // A cluster whose peak range lies inside an exclusion region has no point left either.
            clusters.removeIf(n -> excludedRegionsPPM.stream().anyMatch(r -> r.contains(((PeakCompound) compound).getRange(n.getIndex(), true).getMin()) && r.contains(((PeakCompound) compound).getRange(n.getIndex(), true).getMax())));

            // A compound left with no clusters gets no column, no bound and no entry in the result
            // map.
            if (clusters.size() > 0)
                {
                sortedCompoundClusters.put(compound, clusters);
                }
            }

        // create all the boolean ranges
        IntRange globalBoundsPTS = new IntRange(0, spectrum.getPointCount() - 1);

        // Converts each ppm region to points, clips it to 0 .. pointCount-1 and sorts it by start.
        // For example, with 1000 points a region mapping to points -5 .. 20 becomes 0 .. 20.
        List<IntRange> participatingRangesPTS = participatingRegionsPPM.stream()
                .map(n -> toPtsRange(n, spectrum))
                .map(rng -> rng.toIntRange().clipTo(globalBoundsPTS))
                .sorted(Comparator.comparingInt(IntRange::getStart))
                .collect(Collectors.toList());

        List<IntRange> excludedRegionRangePTS = excludedRegionsPPM.stream()
                .map(n -> toPtsRange(n, spectrum))
                .map(rng -> rng.toIntRange().clipTo(globalBoundsPTS))
                .sorted(Comparator.comparingInt(IntRange::getStart))
                .collect(Collectors.toList());

        AppLog.log(verbose, "simplifiedParticipatingRegionsPPM= " + participatingRegionsPPM);
        AppLog.log(verbose, "selectedRegionRangePTS= " + participatingRangesPTS);
        AppLog.log(verbose, "");
        AppLog.log(verbose, "simplifiedExcludedRegionsPPM= " + excludedRegionsPPM);
        AppLog.log(verbose, "excludedRegionsPTS= " + excludedRegionRangePTS);

        // build mask
        // 0s for excluded, 1s otherwise
        // multiply this mask with the real component
        // for all columns

        double[] weightMatrix = new double[totalSpectraPoints];
        double[] relevantRegionFilter = new double[totalSpectraPoints];
        double[] excludedRegionFilter = new double[totalSpectraPoints];

        // set up the incdlusion regions
        for (IntRange bnds : participatingRangesPTS)
            {
            bnds.forEach(n -> relevantRegionFilter[n] = 1.0);
            }

        // set up the excluded regions
        ArrayMath.fill(excludedRegionFilter, 1.0);
        for (IntRange bnds : excludedRegionRangePTS)
            {
            bnds.forEach(n -> excludedRegionFilter[n] = 0.0);
            }

        // A point keeps weight 1 only if it lies inside some inclusion region and outside every
        // exclusion region. A point inside both an inclusion and an exclusion region gets 1 * 0 =
        // 0.
        for (int i = 0; i < totalSpectraPoints; i++)
            {
            weightMatrix[i] = relevantRegionFilter[i] * excludedRegionFilter[i];
            }

        Stopwatch stopClock = new Stopwatch();

        // Works on a clone of the real data, and masked points become zero.
        double[] realComponentWeighted = ArrayMath.multiply(spectrum.getRealData().clone(), weightMatrix);

        // bin the spectrum
        double[] realComponentWeightedBinned = (resolutionPts > 1) ? ArrayMath.bin(realComponentWeighted, resolutionPts) : realComponentWeighted;

        int nPoints = realComponentWeightedBinned.length;

        // The same 1/scaleFactor is applied to every model column in buildColumn, so the spectrum
        // and the columns share one scale.
        final double dt = 1 / spectrum.getScaleFactor();

        ArrayMath.scale(realComponentWeightedBinned, dt);

        double[] yWeighted = new double[realComponentWeightedBinned.length];
        System.arraycopy(realComponentWeightedBinned, 0, yWeighted, 0, realComponentWeightedBinned.length);

        int nFittedReferences = sortedCompoundClusters.size();
        // With no compound left there is nothing to solve, so an error key is returned in place of
        // concentrations.
        if (nFittedReferences == 0)
            {
            returnValue.put(ConcLinearFitter.errorResult(), Concentration.of(4.0));

            return returnValue;
            }

        stopClock.start();

        // 4. Build the sparse matrix
        DMatrixSparseTriplet modelExtendedSparse = new DMatrixSparseTriplet().create(nPoints, nFittedReferences);

        int columnIndex = 0;

        // for each SRM create a vector of its contribution
        for (Map.Entry<Compound, Set<Cluster>> entry : sortedCompoundClusters.entrySet())
            {
            double[] column = buildColumn(spectrum, profile, entry.getKey(), entry.getValue());
            double[] weightedColumn;
            weightedColumn = (resolutionPts > 1) ? ArrayMath.bin(ArrayMath.multiply(column, weightMatrix), resolutionPts) : ArrayMath.multiply(column, weightMatrix);

            // store only the positive values
            for (int i = 0; i < weightedColumn.length; i++)
                {
                // Only positive entries become nonzeros in the sparse matrix; zero and negative
                // values are left out.
                if (weightedColumn[i] > 0)
                    {
                    modelExtendedSparse.addItem(i, columnIndex, weightedColumn[i]);
                    }
                }

            columnIndex++;
            }

        AppLog.log(verbose, "binned and stored the model in " + stopClock.elapsedMillis() + " ms");
        AppLog.log(verbose, "the sparse matrix model has dimensions (" + nPoints + ", " + nFittedReferences + ")");

        // The percentage of matrix cells that are stored. For example, 500 nonzeros in a 1000 x 10
        // matrix give 5.0.
        double sparsityRatio = (double) modelExtendedSparse.nz_length / (nPoints * nFittedReferences) * 100;

        AppLog.log(verbose, "nz model=  " + modelExtendedSparse.nz_length + " sparsity percentage= " + sparsityRatio);

        DMatrixSparseCSC modelExtended = new DMatrixSparseCSC(nPoints, nFittedReferences);
        // The solver needs compressed-column form, so the triplet matrix is converted here.
        DConvertMatrixStruct.convert(modelExtendedSparse, modelExtended);

        // bounds for each fitted reference
        ArrayList<DoubleRange> srmLimits = new ArrayList<>();

        // 6. build the inequalities
        sortedCompoundClusters.forEach((r, rs) ->
                                         {
                                             double selectedMaxValue = Double.POSITIVE_INFINITY;

                                             // Without an upper bound, or when the potential
                                             // concentration cannot be estimated, the upper limit
                                             // stays positive infinity. For example, a potential
                                             // concentration of 2.0 with a multiplier of 1.5 gives
                                             // the range 0 .. 3.0.
                                             if (upperBounded)
                                                 {
                                                 Concentration potConc = PotentialConcentration.estimate(spectrum, r);
                                                 // This is an identity comparison against the
                                                 // UNDEFINED constant.
                                                 if (potConc == Concentration.UNDEFINED)
                                                     {
                                                     AppLog.warn("could not determine potential concentration for " + r.toString());

                                                     // fail
                                                     selectedMaxValue = Double.POSITIVE_INFINITY;
                                                     }
                                                 else
                                                     {
                                                     selectedMaxValue = potConc.getValue() * potConcMultiplier;
                                                     }
                                                 }

                                             // for fixed compounds lock the selected SRM scale
                                             if (profile.getFit(r.getId()).isFixed())
                                                 {
                                                 Concentration fixedConc = profile.getConcentration(r.getId());
                                                 double cv = fixedConc.getValue();
                                                 srmLimits.add(new DoubleRange(cv, cv));
                                                 }
                                             else
                                                 {
                                                 // or just constrain with the specified bounds
                                                 srmLimits.add(new DoubleRange(0.0, selectedMaxValue));
                                                 }
                                         });

        stopClock.start();
        // A null initial-weights argument makes the solver start from all-ones weights.
        OsqpResult osqpResult = OsqpSolver.solveWeighted(modelExtended, false, yWeighted, null, srmLimits, maxIterations, penaltyFactor, progressCallback, monitor);
        stopClock.stop();

        AppLog.log(verbose, "fitByQPsparse with OSQP " + stopClock.elapsedMillis() + " ms");
        AppLog.log(verbose, "possible error code= " + osqpResult.getErrorCode().getCode());

        // 7. Populate return values
        if (osqpResult.getSolution() != null)
            {

            // get a vector of results
            int solutionIndex = 0;
            double[] finalConcentrations = osqpResult.getSolution();

            for (Compound compound : sortedCompoundClusters.keySet())
                {
                // Solution entries follow the column order, so walking the same sorted key set
                // pairs entry i with compound i.
                returnValue.put(compound.getId(), Concentration.create(finalConcentrations[solutionIndex++], true));
                }
            }
        else
            {
            if (monitor.isCancelled())
                {
                AppLog.warn("user cancelled the operation");
                }

            // On failure, or on cancellation, the solver's error code string is parsed as an
            // integer and stored under a fresh error key.
            returnValue.put(ConcLinearFitter.errorResult(), Concentration.of(Integer.parseInt(osqpResult.getErrorCode().getCode())));
            }

        return returnValue;
    }

    /**
     * Renders the given clusters of one compound at unit concentration into a column of pointCount
     * length, scaled by 1/scaleFactor like the spectrum. With a unit column, the solved
     * coefficient for that column is the concentration itself. Afterwards the compound's
     * concentration is set back to the value the profile holds for its id.
     */
    private static double[] buildColumn(Spectrum spectrum, Profile profile, Compound compound, Set<Cluster> clusters)
    {
        double[] column = new double[spectrum.getPointCount()];

        final double dt = 1 / spectrum.getScaleFactor();

        Concentration origConc = profile.getConcentration(compound.getId());

        compound.setConcentration(Concentration.of(1.0));

        Set<ClusterPeak> chunk = new HashSet<>();
        // Collects one ClusterPeak for every peak of every kept cluster, so only those peaks are
        // simulated.
        clusters.forEach(at -> compound.forEachPeak(at.getIndex(), n -> chunk.add(new ClusterPeak(at.getIndex(), n))));

        new SpectrumSimulator(compound, spectrum, chunk, true).render(false, new double[][]{column});

        ArrayMath.scale(column, dt);

        compound.setConcentration(origConc);

        return column;
    }

    /**
     * Converts each ppm endpoint separately to points through the spectrum's unit conversion.
     */
    public static DoubleRange toPtsRange(DoubleRange peakPPM, Spectrum spectrum)
    {
        double leftPPM = peakPPM.getMin();
        double rightPPM = peakPPM.getMax();

        double leftPTS = spectrum.convert(FrequencyUnit.PPM, FrequencyUnit.PTS, leftPPM);
        double rightPTS = spectrum.convert(FrequencyUnit.PPM, FrequencyUnit.PTS, rightPPM);

        return new DoubleRange(leftPTS, rightPTS);
    }

    /**
     * Returns true at the first region whose intersection with the cluster's ppm range is
     * non-null. An empty region set gives false.
     */
    private static boolean intersectsAnyRegion(Compound compound, int clusterIndex, Set<DoubleRange> regions)
    {
        boolean retval = false;

        for (DoubleRange n : regions)
            {
            if (n.intersect(((PeakCompound) compound).getRange(clusterIndex, true)) != null)
                {
                retval = true;
                break;
                }
            }

        return retval;

    }

    /**
     * Builds a key labelled "ERROR" with a new random UUID on every call; fitModel stores it in
     * place of compound ids.
     */
    public static ClusterKey errorResult()
    {
        return new ClusterKey(UUID.randomUUID(), 1L, "ERROR");
    }
}
