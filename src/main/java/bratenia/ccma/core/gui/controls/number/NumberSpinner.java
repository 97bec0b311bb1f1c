/*
 * A TextField holding a number that is checked against a NumberRange: setValue writes text,
 * getValue parses it back, and isValueValid accepts only a parsed value between the range's
 * minimum and maximum, both inclusive.
 */
package bratenia.ccma.core.gui.controls.number;

import bratenia.ccma.core.util.NumberRange;

import javafx.scene.control.TextField;

/**
 * A number field limited to a NumberRange.
 */
public class NumberSpinner extends TextField
{
    private final NumberRange range;

    public NumberSpinner(NumberRange range)
    {
        this.range = range;
    }

    public void setValue(Double value)
    {
        // Whole numbers lose their ".0": 3.0 shows as "3", 2.5 as "2.5", and null clears the
        // field.
        setText(value == null ? "" : value % 1 == 0 ? String.valueOf(value.longValue()) : String.valueOf(value));
    }

    /** The number typed, or null when the text is not a number. */
    public Double getValue()
    {
        try
        {
            // Null text raises the NullPointerException caught below, so it also yields null.
            return Double.valueOf(getText().trim());
        }
        catch (NumberFormatException | NullPointerException e)
        {
            return null;
        }
    }

    public boolean isValueValid()
    {
        Double value = getValue();
        return value != null && value >= range.getMin() && value <= range.getMax();
    }

    public String getErrorMessage(boolean brief)
    {
        return brief ? "Out of range" : "Enter a number from " + range.getMin() + " to " + range.getMax() + ".";
    }
}
