/*
 * A TextField whose input always passes through the numeric filter from TextInputFilter, which the
 * four-argument constructor installs and the other constructors delegate to.
 */
package danger.ui;

import danger.util.TextInputFilter;

public class NumberField extends TextField
{

    public NumberField()
    {
        this(null, false, false);
    }

    public NumberField(boolean immediate, boolean multiline)
    {
        this(null, immediate, multiline);
    }

    public NumberField(String s)
    {
        this(s, false, false);
    }

    public NumberField(String s, boolean immediate, boolean multiline)
    {
        super(s, immediate, multiline);
        setInputFilter(TextInputFilter.newNumericFilter());
    }
}
