/*
 * Solves the bounded linear least-squares problem for a sparse model and a response vector by
 * rewriting it as an OSQP quadratic program. solveWeighted wraps solve in an iterative reweighting
 * loop. After each pass, points where the model prediction exceeds the response have their weight
 * multiplied by the penalty factor, and the problem is solved again. The loop stops when the
 * solution norm settles, the passes run out, a solve fails or the user cancels. Negative entries
 * of the final solution are then raised to zero.
 */
package bratenia.ccma.linearfit;

import bratenia.utils.log.AppLog;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.progress.CancelMonitor;
import bratenia.utils.progress.ProgressCallback;
import bratenia.utils.range.DoubleRange;

import com.quantego.josqp.CSCMatrix;
import com.quantego.josqp.OSQP;

import java.util.List;

import org.ejml.data.DMatrixSparseCSC;
import org.ejml.sparse.csc.CommonOps_DSCC;
import org.ejml.sparse.csc.CommonOps_MT_DSCC;
import org.ejml.sparse.csc.mult.MatrixVectorMult_DSCC;

public class OsqpSolver
{
// ------------------------------ FIELDS ------------------------------
    static boolean verbose = true;

// --------------------------- CONSTRUCTORS ---------------------------
    private OsqpSolver()
    {
        // Only static methods are used, so creating an instance always throws.
        throw new UnsupportedOperationException();
    }

// -------------------------- STATIC METHODS --------------------------
    public static OsqpResult solveWeighted(DMatrixSparseCSC model, boolean boundedX, double[] spectrum, double[] initialWeights, List<DoubleRange> constraints, int numIterations,
                                           double penaltyFactor, ProgressCallback progressCB, CancelMonitor monitor)
    {

        // Only the unbounded-x path exists; this check runs only when assertions are enabled.
        assert (boundedX == false);

        int nSpectraPoints = spectrum.length;

        double[] weights = new double[nSpectraPoints];
        // Holds the base weights. Every pass rebuilds the weights from these, so penalties do not
        // compound: a point that overshoots in two passes is multiplied by penaltyFactor once, not
        // squared.
        double[] wTemp = new double[nSpectraPoints];
        double[] ySeries = new double[nSpectraPoints];
        double[] residual = new double[nSpectraPoints];

        double[] ci = new double[constraints.size()];
        double[] cu = new double[constraints.size()];

        for (int i = 0; i < constraints.size(); i++)
            {
            DoubleRange dd = constraints.get(i);
            ci[i] = dd.getMin();
            cu[i] = dd.getMax();
            }

        OsqpResult lastResult = new OsqpResult();
        OsqpResult previousResult = new OsqpResult();

        if (initialWeights == null)
            {
            ArrayMath.fill(weights, 1.0);
            }
        else
            {
            // use one provided
            System.arraycopy(initialWeights, 0, weights, 0, nSpectraPoints);
            }

        // make a copy as starting weights
        System.arraycopy(weights, 0, wTemp, 0, nSpectraPoints);

        // With a factor of 1.0 the reweighting changes nothing, so one pass is enough.
        int iterations = (penaltyFactor == 1.0) ? 1 : numIterations;

        AppLog.log(verbose, "will be doing " + iterations + " iterations with OSQP");

        for (int i = 0; i < iterations; i++)
            {
            if (monitor.isCancelled())
                {
                lastResult.setErrorCode(OsqpResult.ErrorCode.CANCEL_BY_USER);
                break;
                }

            // set up the scaled y spectrum
            for (int z = 0; z < ySeries.length; z++)
                {
                // Both y and the model rows are scaled by the weights, so the objective sums w
                // squared times the squared error. A factor of 10 makes an overshooting point
                // count 100 times.
                ySeries[z] = spectrum[z] * weights[z];
                }

            // build the scaled model
            DMatrixSparseCSC weightedModel = new DMatrixSparseCSC(model.getNumRows(), model.getNumCols(), model.nz_length);

            // multiply and reapply the weights
            CommonOps_MT_DSCC.mult(CommonOps_DSCC.diag(weights), model, weightedModel);

            // Keeps the previous pass's result as a fallback for a failed solve. If the first pass
            // fails, the fallback is the initial empty OsqpResult.
            if (i > 0)
                previousResult = lastResult;

            lastResult = solve(weightedModel, ySeries, ci, cu);

            lastResult.setIterations(i);

            if (lastResult.getSolution() == null)
                {
                lastResult = previousResult;
                break;
                }

            double[] solution = lastResult.getSolution();

            if (i > 0)
                {
                double solNorm = ArrayMath.norm(solution);
                double previousNorm = ArrayMath.norm(previousResult.getSolution());
                // Stops when the solution norm changes by less than 1e-5 relative or 1e-6
                // absolute. For example, norms 10.0 and 10.00005 give a relative change of 5e-6.
                // When both norms are 0 the ratio is NaN, and the absolute test still stops the
                // loop.
                double delta = Math.abs(solNorm - previousNorm) / previousNorm;
                if (delta < 1e-5 || Math.abs(solNorm - previousNorm) < 1e-6)
                    {
                    break;
                    }
                }

            // reset the residual
            ArrayMath.fill(residual, 0.0);
            // compute the model prediction for the current solution
            MatrixVectorMult_DSCC.mult(model, solution, 0, residual, 0);

            // penalize points where the model exceeds the spectrum
            for (int idx = 0; idx < nSpectraPoints; idx++)
                {
                double error = residual[idx];
                double multiplyFactor = (error > spectrum[idx]) ? penaltyFactor : 1.0;
                weights[idx] = (wTemp[idx] * multiplyFactor);
                }

            if (progressCB != null)
                {
                // Reports the fraction of planned passes done, for example 0.4 after pass 2 of 5.
                progressCB.setProgress((i + 1.0) / iterations);
                }
            }

        // Clamps the result's own solution array in place.
        double[] finalSolution = lastResult.getSolution();

        // enforce positive values
        if (finalSolution != null)
            {
            for (int i = 0; i < lastResult.getSolution().length; i++)
                {
                finalSolution[i] = Math.max(0, finalSolution[i]);
                }
            }

        return lastResult;
    }

    /**
     * Forms the normal equations: P is the upper triangle of AᵀA, q = -Aᵀy, and the constraint
     * matrix is the identity with bounds constraintMin and constraintMax. Minimizing ½xᵀPx + qᵀx
     * then matches minimizing ½||Ax - y||² up to a constant. A status other than SOLVED yields an
     * ERROR result with a null solution.
     */
    public static OsqpResult solve(DMatrixSparseCSC modelData, double yData[], double constraintMin[], double constraintMax[])
    {
        assert (yData.length == modelData.getNumRows());
        assert (constraintMin.length == modelData.getNumCols());
        assert (constraintMax.length == modelData.getNumCols());

        AppLog.log(verbose, "model has dimensions " + modelData.getNumRows() + " x " + modelData.getNumCols());
        AppLog.log(verbose, "response vector has dimensions " + yData.length);

        // Fixed at false, so the variable count is always the model's column count.
        boolean minimizeError = false;
        OsqpResult result = new OsqpResult(null, OsqpResult.ErrorCode.NO_ERROR);

        int numberChemicals = modelData.getNumCols();

        if (minimizeError)
            {
            numberChemicals = modelData.getNumRows();
            }

        // transform to the transpose
        DMatrixSparseCSC transposed = new DMatrixSparseCSC(modelData.getNumCols(), modelData.getNumRows());
        CommonOps_DSCC.transpose(modelData, transposed, null);

        // B = transposed * modelData
        DMatrixSparseCSC B = new DMatrixSparseCSC(numberChemicals, numberChemicals);
        CommonOps_MT_DSCC.mult(transposed, modelData, B);

        double modelBTimesY[] = new double[numberChemicals];

        MatrixVectorMult_DSCC.mult(transposed, yData, 0, modelBTimesY, 0);

        // c=-b
        ArrayMath.scale(modelBTimesY, -1);

        DMatrixSparseCSC A = CommonOps_DSCC.identity(numberChemicals);

        OSQP.Settings settings = new OSQP.Settings();

        settings.polish = true;
        settings.verbose = false;

        // upper triangle of B
        DMatrixSparseCSC P = new DMatrixSparseCSC(numberChemicals, numberChemicals);
        // OSQP takes only the upper triangle of P. Row j and column i with j ≤ i are copied,
        // skipping zeros, and filled column by column.
        for (int i = 0; i < numberChemicals; i++)
            {
            for (int j = 0; j <= i; j++)
                {
                double bValue = B.get(j, i);
                if (bValue != 0)
                    {
                    P.set(j, i, bValue);
                    }
                }
            }

        AppLog.log(verbose, "sorted= " + P.indicesSorted);

        CSCMatrix osqPData = toOsqpMatrix(P);
        CSCMatrix osqPA = toOsqpMatrix(A);

        // There are numberChemicals variables and numberChemicals constraints; with an identity
        // constraint matrix, each constraint bounds exactly one variable.
        OSQP.Data data = new OSQP.Data(numberChemicals, numberChemicals, osqPData, osqPA, modelBTimesY, constraintMin, constraintMax, 0.0);
        OSQP osqp = new OSQP(data, settings);

        OSQP.Status status = osqp.solve();

        switch (status)
            {
            case SOLVED:
                // get the solution vector
                result.setErrorCode(OsqpResult.ErrorCode.NO_ERROR);
                result.setIterations(osqp.getInfo().iter);
                result.setSolution(osqp.getPrimalSolution());

                AppLog.log(verbose, "OSQP solve time  " + (osqp.getInfo().solve_time * 1000) + " ms");

                break;
            default:
                result.setErrorCode(OsqpResult.ErrorCode.ERROR);
                result.setSolution(null);
                break;
            }

        return result;
    }

// -------------------------- OTHER METHODS --------------------------
    private static CSCMatrix toOsqpMatrix(DMatrixSparseCSC matrix)
    {
        // Passes the CSC column pointers, row indices and values of the EJML matrix to OSQP's
        // matrix type.
        return new CSCMatrix(matrix.getNumRows(), matrix.getNumCols(), matrix.nz_length, matrix.col_idx, matrix.nz_rows, matrix.nz_values);
    }

}
