/*
 * Finds the CSI line width, in Hz, at which one rendered cluster best matches a spectrum's data.
 * The compound copy is narrowed to the cluster and drawn into a spectrum copy whose processing has
 * CSI enabled at the trial width. Brent's method from Apache Commons Math then searches widths
 * from 0.001 to 50 Hz for the smallest residual left after the best scaling of the rendered line.
 */
package bratenia.ccma.analysis.linewidth;

import bratenia.ccma.core.algorithms.SpectralRanges;
import bratenia.ccma.core.calc.model.simulation.SpectrumSimulator;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntRange;

import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;

/**
 * Fits the CSI line width of one cluster whose width expressions use it.
 */
public class CsiLineWidthFitter
{
    public CsiLineWidthFitter()
    {
    }

    /**
     * The fitted widths in Hz: the CSI width (pphz, ppsw) whose rendered cluster, scaled by least squares, best
     * matches the processed spectrum around the cluster.
     */
    public double[] fitLineWidths(CompoundParams compound, int clusterIndex, Spectrum spectrum, Object unused1,
            Object unused2)
    {
        CompoundParams cluster = new CompoundParams(compound);
        cluster.isolateCluster(clusterIndex);
        Spectrum trial = new Spectrum(spectrum);
        cluster.setSpectrum(trial);
        double[] data = spectrum.getData();
        DoubleRange around = cluster.getRange(clusterIndex, true);
        // The cluster's range widened by 0.01 on each side, turned into inclusive point indices;
        // only these points enter the misfit.
        IntRange bounds = SpectralRanges.pointBounds(new DoubleRange(around.getMin() - 0.01, around.getMax() + 0.01), spectrum);
        double pointsPerHz = spectrum.getPointsPerHz();
        double[] line = new double[data.length];
        UnivariateObjectiveFunction misfit = new UnivariateObjectiveFunction(widthHz ->
        {
            // The trial width reaches the processing in points: at 0.5 points per Hz, a trial of 4
            // Hz becomes 2 points.
            trial.setProcessing(spectrum.getProcessing().withCsiEnabled(true).withCsiLineWidth(widthHz * pointsPerHz));
            new SpectrumSimulator(cluster, trial, null, true).render(true, new double[][] {line});
            double ds = 0;
            double ss = 0;
            double dd = 0;
            for (int i = bounds.getStart(); i <= bounds.getEnd(); i++)
            {
                ds += data[i] * line[i];
                ss += line[i] * line[i];
                dd += data[i] * data[i];
            }
            return ss > 0 ? dd - ds * ds / ss : dd;
        });
        return new double[] {new BrentOptimizer(1e-10, 1e-12).optimize(new MaxEval(1000), misfit, GoalType.MINIMIZE,
                new SearchInterval(1e-3, 50)).getPoint()};
    }
}
