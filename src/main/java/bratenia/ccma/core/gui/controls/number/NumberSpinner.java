package bratenia.ccma.core.gui.controls.number;

import bratenia.ccma.core.util.NumberRange;

import javafx.scene.control.TextField;

/**
 * A number field limited to a NumberRange.
 */
public class NumberSpinner extends TextField
{
    public NumberSpinner(NumberRange range)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public void setValue(Double value)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public Double getValue()
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public boolean isValueValid()
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public String getErrorMessage(boolean brief)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }
}
