package bratenia.ccma.common.units;

/**
 * Display units of concentrations, which are held in mM (mmol/L).
 */
public enum ConcentrationUnit
{
    MMOL_PER_LITRE("mmol/L"),
    MICROMOL_PER_LITRE("\u00b5mol/L"),
    MG_PER_DLITRE("mg/dL");

    private final String label;

    ConcentrationUnit(String label)
    {
        this.label = label;
    }

    public String label()
    {
        return label;
    }

    /**
     * Converts a value in mM into this unit; molarMass (g/mol) is used by mg/dL only.
     */
    public double fromMillimolar(double mM, double molarMass)
    {
        switch (this)
            {
            case MICROMOL_PER_LITRE:
                // 1 mM is 1000 µmol/L, so 2.5 mM gives 2500.
                return mM * 1000.0;
            case MG_PER_DLITRE:
                // mM × g/mol ÷ 10 gives mg/dL; for example, 5 mM at 180.16 g/mol gives 90.08
                // mg/dL.
                return mM * molarMass / 10.0;
            default:
                return mM;
            }
    }

    public double toMillimolar(double value, double molarMass)
    {
        // Divides by the value of 1 mM in this unit: 90.08 mg/dL at 180.16 g/mol gives 5 mM. For
        // mg/dL, a molarMass of 0 gives Infinity or NaN.
        return value / fromMillimolar(1.0, molarMass);
    }
}
