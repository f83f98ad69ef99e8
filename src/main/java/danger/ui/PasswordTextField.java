/*
 * A text field that displays one '*' for each accepted character while keeping the real characters
 * in mPassword, a TextBuffer. mPassword is kept in step by mirroring every insert, delete, clear,
 * caret move and selection change. The read methods return mPassword's content, so callers get the
 * real text and not the mask. Any input filter works on mPassword and the real characters.
 */
package danger.ui;

import danger.app.Event;
import danger.util.TextBuffer;
import danger.util.TextInputFilter;

public class PasswordTextField extends TextField
{

    private static final char PASSWORD_CHAR = 42;
    TextBuffer mPassword = new TextBuffer();
    TextInputFilter mPasswordFilter;

    public void insert(String s)
    {
        if(s == null)
            return;
        int count = s.length();
        for(int index = 0; index < count; index++)
            insert(s.charAt(index));

    }

    public void insert(char c)
    {
        // The visible selection is copied into mPassword before filtering, so both buffers replace
        // the same span.
        if(mPasswordFilter != null)
        {
            if(mInSelection)
            {
                normalizeSelection();
                mPassword.setSelectionLength(mSelectionLength);
            } else
            {
                mPassword.setSelectionLength(0);
            }
            c = mPasswordFilter.processChar(c);
        }
        // The filter returns 0 to reject a character; then neither buffer changes.
        if(c == 0)
        {
            return;
        } else
        {
            // the visible text shows a mask character, the real text is kept in mPassword
            super.insert('*');
            mPassword.insert(c);
            return;
        }
    }

    public void deleteChar()
    {
        // Both buffers drop one character so their lengths stay equal.
        mPassword.deleteChar();
        super.deleteChar();
    }

    public void forwardDeleteChar()
    {
        mPassword.forwardDeleteChar();
        super.forwardDeleteChar();
    }

    void deleteSelection()
    {
        if(mInSelection)
        {
            normalizeSelection();
            // The selected span is removed from mPassword as well, before the visible text drops
            // it.
            mPassword.setPoint(selectionEnd());
            mPassword.delete(mSelectionLength);
        }
        super.deleteSelection();
    }

    public void clear()
    {
        mPassword.clear();
        super.clear();
    }

    public int getInsertionPoint()
    {
        // The caret position is taken from mPassword, which tracks the visible caret.
        return mPassword.getPoint();
    }

    public void setInsertionPoint(int offset)
    {
        mPassword.setPoint(offset);
        super.setInsertionPoint(offset);
    }

    public String toString()
    {
        // Returns the real text, not the mask. toStringCRLF returns the same thing without
        // converting line endings.
        return mPassword.toString();
    }

    public String toStringCRLF()
    {
        return toString();
    }

    public char[] getChars()
    {
        return mPassword.getChars();
    }

    public char[] getChars(int start, int count)
    {
        return mPassword.getChars(start, count);
    }

    public boolean eventWidgetUp(int widget, Event event)
    {
        boolean handled = false;
        switch(widget)
        {
        // Moves both carets to the start. The event is consumed only if the caret actually moved;
        // otherwise the superclass gets it.
        case -10: 
        case -1: 
            if(getInsertionPoint() != 0)
            {
                mPassword.setPoint(0);
                setInsertionPoint(0);
                handled = true;
            }
            if(handled)
                return handled;
            else
                return super.eventWidgetUp(widget, event);

        default:
            return super.eventWidgetUp(widget, event);
        }
    }

    public boolean eventWidgetDown(int widget, Event event)
    {
        boolean handled = false;
        switch(widget)
        {
        case -10: 
        case -1: 
            // Moves both carets to the end. The event is consumed only if the caret moved.
            if(getInsertionPoint() != mPassword.length())
            {
                mPassword.setPoint(mPassword.length());
                setInsertionPoint(mPassword.length());
                handled = true;
            }
            if(handled)
                return handled;
            else
                return super.eventWidgetDown(widget, event);

        default:
            return super.eventWidgetDown(widget, event);

        // Widgets -7 and -5 step mPassword's point by one while focused, and -6 and -8 jump to the
        // start or end. Each case then falls through to the superclass, which moves the visible
        // caret.
        case -7: 
            if(isFocused())
            {
                int point = mPassword.getPoint();
                point++;
                mPassword.setPoint(point);
            }
            break;

        case -5: 
            if(isFocused())
            {
                int point = mPassword.getPoint();
                point--;
                mPassword.setPoint(point);
            }
            break;

        case -6: 
            mPassword.setPoint(0);
            break;

        case -8: 
            mPassword.setPoint(mPassword.length());
            break;
        }
        return super.eventWidgetDown(widget, event);
    }

    public void setInputFilter(TextInputFilter filter)
    {
        // The filter is bound to this field and kept for insert. It is not passed to the
        // superclass, so the masked text is never filtered.
        mPassword.setInputFilter(filter);
        if(filter != null)
            filter.setEditText(this);
        mPasswordFilter = filter;
    }

    public PasswordTextField()
    {
        this(null);
    }

    public PasswordTextField(String s)
    {
        super(s);
    }

}
