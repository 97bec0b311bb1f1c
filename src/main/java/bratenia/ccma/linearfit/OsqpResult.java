package bratenia.ccma.linearfit;

/**
 * Result of an OSQP solve: the solution (the live array, null on failure), an error code and the
 * number of iterations.
 */
public class OsqpResult
{
// ------------------------------ FIELDS ------------------------------
    private double[] solution;
    /**
     * A result made with the no-argument constructor reports no error until one is set.
     */
    private ErrorCode errorCode = ErrorCode.NO_ERROR;
    /**
     * Zero unless setIterations is called.
     */
    private int iterations;

// --------------------------- CONSTRUCTORS ---------------------------
    public OsqpResult()
    {
    }

    /**
     * Keeps the array itself; later changes to it show through getSolution.
     */
    public OsqpResult(double[] solution_, ErrorCode code_)
    {
        solution = solution_;
        errorCode = code_;
    }

// --------------------- GETTER / SETTER METHODS ---------------------
    public double[] getSolution()
    {
        return solution;
    }

    public void setSolution(double[] solution)
    {
        this.solution = solution;
    }

    public ErrorCode getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode)
    {
        this.errorCode = errorCode;
    }

    public int getIterations()
    {
        return iterations;
    }

    public void setIterations(int iterations)
    {
        this.iterations = iterations;
    }

// -------------------------- INNER CLASSES --------------------------
    // Code 4 is taken by ConcLinearFitter for "no reference in the inclusion regions".
    public enum ErrorCode
    {
        /**
         * The codes are strings, not ordinals; keep them if they are compared or shown elsewhere.
         */
        NO_ERROR("0"), ERROR("1"), CANCEL_BY_USER("2");

        private final String code;

        ErrorCode(String code_)
        {
            code = code_;
        }

        public String getCode()
        {
            return code;
        }
    }
}
