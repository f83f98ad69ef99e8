package danger.ui;

import danger.util.TextInputFilter;

/**
 * A text field that only accepts what the numeric input filter lets through.
 */
public class NumberField extends TextField
{

    public NumberField()
    {
        this(null, false, false);
    }

    public NumberField(boolean flag, boolean flag1)
    {
        this(null, flag, flag1);
    }

    public NumberField(String s)
    {
        this(s, false, false);
    }

    public NumberField(String s, boolean flag, boolean flag1)
    {
        super(s, flag, flag1);
        // Set after the superclass constructor so this filter replaces any default one.
        setInputFilter(TextInputFilter.newNumericFilter());
    }
}
