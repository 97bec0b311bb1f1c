/*
 * Holds the loop counts for an automatic fit: the snapping and Monte Carlo loop counts come from
 * the application preferences when an instance is created, and the pass count defaults to 2. The
 * current values start equal to these defaults and each can be overridden through its setter.
 */
package bratenia.ccma.linearfit;

import bratenia.ccma.application.preferences.AppPreferences;

public class AutoFitSettings
{
// ------------------------------ FIELDS ------------------------------
    private int defaultSnappingLoops = AppPreferences.getInt("profiler.autofit.snappingloops");
    private int defaultMontecarloLoops = AppPreferences.getInt("profiler.autofit.montecarloloops");
    private int defaultPasses = 2;
    /**
     * Field initializers run in declaration order, so the default fields must stay declared above
     * the fields that copy them.
     */
    private int montecarloLoops = defaultMontecarloLoops;
    private int snappingLoops = defaultSnappingLoops;
    private int passes = defaultPasses;

// --------------------- GETTER / SETTER METHODS ---------------------
    public int getSnappingLoops()
    {
        return snappingLoops;
    }

    public void setSnappingLoops(int snappingLoops)
    {
        this.snappingLoops = snappingLoops;
    }

    public int getMontecarloLoops()
    {
        return montecarloLoops;
    }

    public void setMontecarloLoops(int montecarloLoops)
    {
        this.montecarloLoops = montecarloLoops;
    }

    public int getPasses()
    {
        return passes;
    }

    public void setPasses(int passes)
    {
        this.passes = passes;
    }
}
