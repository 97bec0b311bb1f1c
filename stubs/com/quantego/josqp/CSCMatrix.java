// A small stand-in for the jOSQP solver, which no registry serves, holding only what OsqpSolver
// calls: a matrix in compressed sparse column form (row indices may be unsorted).
package com.quantego.josqp;

public class CSCMatrix
{
    final int m;
    final int n;
    final int[] colPtr;
    final int[] rowIdx;
    final double[] values;

    public CSCMatrix(int m, int n, int nz, int[] colPtr, int[] rowIdx, double[] values)
    {
        this.m = m;
        this.n = n;
        this.colPtr = colPtr;
        this.rowIdx = rowIdx;
        this.values = values;
    }
}
