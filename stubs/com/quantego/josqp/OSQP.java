// A small stand-in for the jOSQP solver, which no registry serves, holding only what OsqpSolver
// calls. Minimises 1/2 x'Px + q'x subject to l <= Ax <= u (P given by its upper triangle) by
// dense ADMM on a scaled problem, then polishes by exact solves on the active set.
package com.quantego.josqp;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.factory.LinearSolverFactory_DDRM;
import org.ejml.interfaces.linsol.LinearSolverDense;

public class OSQP
{
    public enum Status
    {
        SOLVED, MAX_ITER_REACHED, PRIMAL_INFEASIBLE, NON_CVX
    }

    public static class Settings
    {
        /**
         * polish defaults to true in this stub, whereas OSQP leaves solution polishing off by
         * default.
         */
        public boolean polish = true;
        /**
         * verbose is kept but never read, so this stub prints nothing, whereas OSQP prints a
         * progress log when it is set.
         */
        public boolean verbose;
    }

    public static class Info
    {
        public int iter;
        public double solve_time;
    }

    public static class Data
    {
        final int n, m;
        final CSCMatrix P, A;
        final double[] q, l, u;

        public Data(int n, int m, CSCMatrix P, CSCMatrix A, double[] q, double[] l, double[] u, double offset)
        {
            this.n = n;
            this.m = m;
            this.P = P;
            this.A = A;
            this.q = q;
            this.l = l;
            this.u = u;
        }
    }

    private final Data data;
    private final Settings settings;
    private final Info info = new Info();
    private int n, m;
    private double[][] P, A;
    private double[] x, q, lo, hi, xs, z, y;

    public OSQP(Data data, Settings settings)
    {
        this.data = data;
        this.settings = settings;
    }

    public Info getInfo()
    {
        return info;
    }

    public double[] getPrimalSolution()
    {
        return x;
    }

    public Status solve()
    {
        long t0 = System.nanoTime();
        Status status = run();
        info.solve_time = (System.nanoTime() - t0) * 1e-9;
        return status;
    }

    private Status run()
    {
        n = data.n;
        m = data.m;
        P = dense(data.P, n, true);
        A = dense(data.A, m, false);
        // scaled variables x = t*d*xs give P a unit diagonal, q a unit max and A unit rows
        double[] d = new double[n];
        double t = 0;
        for (int j = 0; j < n; j++)
            {
            d[j] = P[j][j] > 0 ? 1 / Math.sqrt(P[j][j]) : 1;
            t = Math.max(t, Math.abs(d[j] * data.q[j]));
            }
        t = t > 0 ? t : 1;
        q = new double[n];
        lo = new double[m];
        hi = new double[m];
        for (int j = 0; j < n; j++)
            {
            q[j] = d[j] * data.q[j] / t;
            for (int k = 0; k < n; k++)
                P[j][k] *= d[j] * d[k];
            for (int i = 0; i < m; i++)
                A[i][j] *= d[j];
            }
        for (int i = 0; i < m; i++)
            {
            // This stub returns PRIMAL_INFEASIBLE only when some lower bound exceeds its upper
            // bound, and never detects infeasibility during the iterations as OSQP does from its
            // infeasibility certificates.
            if (data.l[i] > data.u[i])
                return Status.PRIMAL_INFEASIBLE;
            double e = Math.sqrt(dot(A[i], A[i]));
            e = e > 0 ? 1 / e : 1;
            for (int j = 0; j < n; j++)
                A[i][j] *= e;
            lo[i] = data.l[i] * e / t;
            hi[i] = data.u[i] * e / t;
            }
        double rho = 0.1, sigma = 1e-6, alpha = 1.6;
        xs = new double[n];
        z = new double[m];
        y = new double[m];
        DMatrixRMaj rhs = new DMatrixRMaj(n, 1), xt = new DMatrixRMaj(n, 1);
        LinearSolverDense<DMatrixRMaj> solver = factor(rho, sigma);
        if (solver == null)
            return Status.NON_CVX;
        boolean done = false;
        // The iteration cap is fixed at 20000 and the stopping tolerances below are fixed at 1e-10
        // absolute and 1e-8 relative, while OSQP reads max_iter, eps_abs and eps_rel from its
        // settings (4000 and 1e-3 by default), so this stub iterates to much tighter accuracy.
        while (!done && info.iter < 20000)
            {
            info.iter++;
            for (int j = 0; j < n; j++)
                rhs.data[j] = sigma * xs[j] - q[j];
            for (int i = 0; i < m; i++)
                for (int j = 0; j < n; j++)
                    rhs.data[j] += A[i][j] * (rho * z[i] - y[i]);
            solver.solve(rhs, xt);
            for (int i = 0; i < m; i++)
                {
                double v = (1 - alpha) * z[i] + alpha * dot(A[i], xt.data);
                double zn = Math.min(hi[i], Math.max(lo[i], v + y[i] / rho));
                y[i] += rho * (v - zn);
                z[i] = zn;
                }
            for (int j = 0; j < n; j++)
                xs[j] = alpha * xt.data[j] + (1 - alpha) * xs[j];
            if (info.iter % 10 == 0)
                {
                // relative primal and dual residuals; rho follows their ratio
                double rp = 0, np = 1e-30, rd = 0, nd = 1e-30;
                double[] aty = new double[n];
                for (int i = 0; i < m; i++)
                    {
                    double ax = dot(A[i], xs);
                    rp = Math.max(rp, Math.abs(ax - z[i]));
                    np = Math.max(np, Math.max(Math.abs(ax), Math.abs(z[i])));
                    for (int j = 0; j < n; j++)
                        aty[j] += A[i][j] * y[i];
                    }
                for (int j = 0; j < n; j++)
                    {
                    double px = dot(P[j], xs);
                    rd = Math.max(rd, Math.abs(px + q[j] + aty[j]));
                    nd = Math.max(nd, Math.max(Math.abs(px), Math.max(Math.abs(aty[j]), Math.abs(q[j]))));
                    }
                done = rp <= 1e-10 + 1e-8 * np && rd <= 1e-10 + 1e-8 * nd;
                if (settings.polish && (done || info.iter % 200 == 0))
                    done |= polish();
                double r = Math.min(1e6, Math.max(1e-6, rho * Math.sqrt(rp / np / (rd / nd + 1e-30))));
                if (!done && info.iter % 50 == 0 && (r > 5 * rho || r < rho / 5))
                    solver = factor(rho = r, sigma);
                }
            }
        x = new double[n];
        for (int j = 0; j < n; j++)
            x[j] = t * d[j] * xs[j];
        return done || settings.polish && polish() ? Status.SOLVED : Status.MAX_ITER_REACHED;
    }

    private static double[][] dense(CSCMatrix c, int rows, boolean upper)
    {
        double[][] a = new double[rows][c.n];
        for (int j = 0; j < c.n; j++)
            for (int k = c.colPtr[j]; k < c.colPtr[j + 1]; k++)
                {
                int i = c.rowIdx[k];
                if (!upper || i <= j)
                    a[i][j] += c.values[k];
                if (upper && i < j)
                    a[j][i] += c.values[k];
                }
        return a;
    }

    private LinearSolverDense<DMatrixRMaj> factor(double rho, double sigma)
    {
        DMatrixRMaj k = new DMatrixRMaj(n, n);
        for (int j = 0; j < n; j++)
            for (int c = 0; c < n; c++)
                {
                double v = P[j][c] + (j == c ? sigma : 0);
                for (int i = 0; i < m; i++)
                    v += rho * A[i][j] * A[i][c];
                k.set(j, c, v);
                }
        LinearSolverDense<DMatrixRMaj> s = LinearSolverFactory_DDRM.chol(n);
        return s.setA(k) ? s : null;
    }

    // Solves the KKT system on the active set (side -1 lower, 1 upper) that y suggests, correcting
    // the set a few times; keeps the result only if it is optimal.
    private boolean polish()
    {
        int[] side = new int[m];
        for (int i = 0; i < m; i++)
            side[i] = y[i] < 0 && z[i] - lo[i] < -y[i] ? -1 : y[i] > 0 && hi[i] - z[i] < y[i] ? 1 : 0;
        for (int pass = 0; pass < 5; pass++)
            {
            int[] act = new int[m];
            int na = 0;
            for (int i = 0; i < m; i++)
                if (side[i] != 0)
                    act[na++] = i;
            int k = n + na;
            double[][] kkt = new double[k][];
            double[] sol = new double[k], rhs = new double[k];
            DMatrixRMaj reg = new DMatrixRMaj(k, k), r = new DMatrixRMaj(k, 1), ds = new DMatrixRMaj(k, 1);
            for (int j = 0; j < k; j++)
                {
                kkt[j] = new double[k];
                if (j < n)
                    System.arraycopy(P[j], 0, kkt[j], 0, n);
                rhs[j] = j < n ? -q[j] : side[act[j - n]] < 0 ? lo[act[j - n]] : hi[act[j - n]];
                }
            for (int a = 0; a < na; a++)
                for (int j = 0; j < n; j++)
                    kkt[j][n + a] = kkt[n + a][j] = A[act[a]][j];
            for (int j = 0; j < k; j++)
                for (int c = 0; c < k; c++)
                    reg.set(j, c, kkt[j][c] + (j != c ? 0 : j < n ? 1e-12 : -1e-12));
            LinearSolverDense<DMatrixRMaj> s = LinearSolverFactory_DDRM.lu(k);
            if (!s.setA(reg))
                return false;
            double res = 0;
            for (int it = 0; it <= 10; it++)
                {
                res = 0;
                for (int j = 0; j < k; j++)
                    {
                    r.data[j] = rhs[j] - dot(kkt[j], sol);
                    res = Math.max(res, Math.abs(r.data[j]));
                    }
                s.solve(r, ds);
                for (int j = 0; j < k && it < 10; j++)
                    sol[j] += ds.data[j];
                }
            if (res > 1e-9 * (1 + Math.sqrt(dot(rhs, rhs) + dot(sol, sol))))
                return false;
            boolean ok = true;
            for (int a = 0; a < na; a++)
                if (lo[act[a]] != hi[act[a]] && sol[n + a] * side[act[a]] < -1e-9)
                    {
                    ok = false;
                    side[act[a]] = 0;
                    }
            for (int i = 0; i < m; i++)
                {
                double ax = dot(A[i], sol);
                if (ax < lo[i] - 1e-9 * Math.max(1, -lo[i]) || ax > hi[i] + 1e-9 * Math.max(1, hi[i]))
                    {
                    ok = false;
                    side[i] = ax < lo[i] ? -1 : 1;
                    }
                }
            if (ok)
                {
                System.arraycopy(sol, 0, xs, 0, n);
                return true;
                }
            }
        return false;
    }

    private static double dot(double[] a, double[] b)
    {
        double s = 0;
        for (int j = 0; j < Math.min(a.length, b.length); j++)
            s += a[j] * b[j];
        return s;
    }
}
