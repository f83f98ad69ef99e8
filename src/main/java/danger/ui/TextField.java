package danger.ui;

import danger.app.Event;
import danger.app.Listener;
import danger.util.StringUtils;

/**
 * A TextField is a child widget that displays a single line of editable text.
 * This text is displayed in a rectangle. If the text is too long to fit within
 * the field, only some of the text will be visible. Use an EditText widget to
 * display multiple lines of editable text, and use a StaticText widget to
 * display non-editable text.
 * <p>
 * Unlike EditText, TextField only supports single-line widgets.
 * <p>
 * 
 * To use TextField efficiently, please read about its properties and methods
 * described in the superclass EditText
 * 
 * 
 * @see danger.ui.EditText
 */
public class TextField extends EditText {

    int mOffset;
    /**
     * Scroll margin in pixels kept between the cursor and the field edge; bringCursorIntoView caps
     * it at a quarter of the width.
     */
    static final int CONTEXT = 3 * 5;
    private Listener mActivateListener;
    private int mActivateEventType;

    // overriding setSize() to let the TextField dictate its own height;
    // only the width passed in is used
    public void setSize(int x, int y) {
        // The height argument is ignored: height is the font's line height plus padding on top and
        // bottom.
        super.setSize(x, mBorderPadding + mFont.getAscent() + mFont.getDescent() + mBorderPadding);
        getBounds(mTextArea);
        mTextArea.inset(mBorderPadding, mBorderPadding);
        // One extra pixel on the left leaves room for the cursor, drawn one pixel left of the text
        // start.
        mTextArea.left++;
    }

    /**
     * Handles widget up events. Events of type -10 and -1 are only passed on
     * when modifier 2 is active, otherwise they are not handled. Events of
     * type -2 send the activate event before being passed on.
     * 
     * @param key
     *            the widget event type
     * @param event
     *            The event object sent to the widget.
     * @return false if the event is not handled, or true if the event is
     *         handled.
     */
    public boolean eventWidgetUp(int key, Event event) {
        switch (key) { // eat some activate chars
        // Without modifier 2 these keys return false unhandled, so the parent sees them instead.
        case -10:
        case -1:
            if (event.modifierIsActive(2)) {
                break;
            }
            return false;
        // The activate event goes out before super handles the key, so listeners run first.
        case -2:
            sendActivateEvent();
            break;

            // we will handle activation key in eventKeyDown

        } // switch
        return super.eventWidgetUp(key, event);
    }

    public boolean eventWidgetDown(int key, Event event) {
        switch (key) { // eat some activate chars
        case -10:
        case -1:
            if (event.modifierIsActive(2)) {
                break;
            }
            return false; // then

            // we will handle activation key in eventKeyDown

        } // switch
        return super.eventWidgetDown(key, event);
    }

    // activate chars trigger the activate listener instead of a new line
    public boolean eventKeyDown(char keyChar, Event event) {
        // Activate characters are consumed and never inserted, keeping the field single-line.
        if (StringUtils.isActivateChar(keyChar)) // just eat them
        {
            sendActivateEvent();
            return true;
        }
        return super.eventKeyDown(keyChar, event);
    }

    public void paint(Pen pen) {
        Rect myBounds = getBounds();
        Rect work = mWorkRect;
        // An unfocused field always draws from the first character.
        if (!isFocused()) {
            mOffset = 0;
        }

        // draw in place, just the cursor if appropriate

        boolean drawCursor = loadCursorRect(mCursorRect);
        // When the clip is just the cursor rect, only the cursor is redrawn and the rest of the
        // text is left alone.
        if (drawCursor && mCursorRect.equals(pen.getClip())) {
            drawCursor(pen, mCursorRect);
            return;
        }
        int endSelection;
        if (mInSelection) {
            endSelection = selectionEnd();
        } else {
            endSelection = mText.getPoint();
        }

        drawFrame(pen, myBounds);

        pen.setColor(mStyle.getTextColor(isEnabled(), false));
        pen.setFont(mFont);
        int select_l, select_h;
        // A negative length is a selection made backwards from mSelectionStart. Example: start 5,
        // length -3 selects 2..4; start 5, length 3 selects 5..7.
        if (mSelectionLength > 0) {
            select_l = mSelectionStart;
            select_h = select_l + mSelectionLength - 1;
        } else {
            select_h = mSelectionStart - 1;
            select_l = select_h + mSelectionLength + 1;
        }
        int color = pen.getColor();
        int textOutlineColor = pen.getTextOutlineColor();
        work.top = mTextArea.top;
        work.bottom = mTextArea.bottom;
        int y = mTextArea.top + mFont.getAscent();

        int length = mText.length();
        int x = mTextArea.left;
        for (int i = mOffset; i < length; i++) {
            char c = mText.charAt(i);
            int width = mFont.charWidth(c);
            // Drawing stops at the first character that would cross the right edge, so no partial
            // glyph is drawn.
            if (x + width > mTextArea.right) {
                break;
            }
            if (i >= select_l && i <= select_h)
            {
                // fill in background
                work.left = x;
                work.right = work.left + width;
                // Selected cells are filled in the text colour and the glyph then drawn in the
                // outline colour, giving inverted text.
                pen.setColor(color);
                pen.fillRect(work);
                pen.setColor(textOutlineColor);
            }
            else
            {
                pen.setColor(color);
            }
            pen.drawChar(x, y, c);
            x += width;
        }
        if (drawCursor) {
            drawCursor(pen, mCursorRect);
        }
    }

    // we know we only paint one-liners, so...
    protected boolean loadCursorRect(Rect cursorRect) {
        // With no scroll offset the one-line cursor position is left to EditText.
        if (mOffset > 0) {
            int point;
            if (mInSelection) {
                point = selectionEnd();
            } else {
                point = mText.getPoint();
            }
            // The cursor sits one pixel left of the glyph it precedes, matching the extra left
            // pixel set in setSize.
            cursorRect.left = mTextArea.left - 1;
            for (int i = mOffset; i < point && i < mTextLength; i++) {
                cursorRect.left += mFont.charWidth(mText.charAt(i));
            }
            cursorRect.top = mTextArea.top;
            cursorRect.right = cursorRect.left + 1;
            cursorRect.bottom = mTextArea.top + mAscent + mDescent;
            return true;
        } else {
            return super.loadCursorRect(cursorRect);
        }
    }

    /**
     * Wrapping is turned off; a single line never wraps.
     */
    protected void wrap() {
    }

    protected void wrap(int pos) {
    }

    protected void wrap(int from, int to) {
    }

    /**
     * The argument is ignored: auto-resize is always off because the height stays fixed.
     */
    public void setAutoResize(boolean resize) {
        mAutoResize = false;
    }

    public void bringCursorIntoView() {
        int context = CONTEXT;
        int w = mTextArea.getWidth();
        if (context > w / 4)
            context = w / 4;

        int point;
        if (mInSelection) {
            point = selectionEnd();
        } else {
            point = mText.getPoint();
        }
        // The offset can never be past the cursor, or the cursor would lie left of the visible
        // text.
        if (mOffset > point) { // continuing existing selection
            mOffset = point;
        }
        // Text that fits within the width minus the margin is never scrolled.
        if (width(0, mText.length()) <= (mTextArea.getWidth() - context)) {
            mOffset = 0;
        } else {
            int currWidth = width(mOffset, point);
            if (w - currWidth < context) { // scroll forward
                int remWidth = width(mOffset, mText.length());
                // Scrolling forward stops once the rest of the text is narrower than the field, so
                // no empty space is left on the right.
                while ((mOffset < point) && (remWidth >= w)
                        && (w - currWidth < context)) {
                    char ch = mText.charAt(mOffset);
                    int width = mFont.charWidth(ch);
                    currWidth -= width;
                    remWidth -= width;
                    mOffset++;
                }
            } else if (currWidth < context) { // scroll back
                // Scrolling back goes one character at a time until the margin is restored or the
                // offset reaches 0.
                while ((mOffset > 0) && (currWidth < context)) {
                    mOffset--;
                    char ch = mText.charAt(mOffset);
                    int width = mFont.charWidth(ch);
                    currWidth += width;
                }
            }
        }
        // send up to container widget so hope it scrolls and we are inviewed
        // properly
        if (mParent != null) { // we are running
            if (isFocused()) { // only if we have focus
                getInterestingRect(mImportantRect);
                if (!mParent.keepRectInView(this, mImportantRect))
                    invalidate();
            }
        }
    }

    private final int width(int from, int to) {
        int ret = 0;
        for (int i = from; i < to; i++) {
            char ch = mText.charAt(i);
            int width = mFont.charWidth(ch);
            ret += width;
        }
        return ret;
    }

    public Rect getInterestingRect(Rect r) {
        getBounds(r);
        return r;
    }

    public void setFont(Font font) {
        super.setFont(font);
        // Height 0 makes the field recompute its height from the new font.
        setHeight(0);
    }

    public void takeFocus(boolean d) {
        // The scroll offset is adjusted before focus is taken, so the first focused paint has the
        // cursor in view.
        bringCursorIntoView();
        super.takeFocus(d);
    }

    //    
    // Sets activate listener, this is used for notifying outside world that
    // our text is now ready to be used.
    public void setActivateListener(Listener l, int eventType) {
        mActivateListener = l;
        mActivateEventType = eventType;
    }

    private final void sendActivateEvent() {
        // With no listener, activation does nothing.
        if (mActivateListener == null) {
            return;
        }
        // notify the activate listener
        sendEventToWindow(new Event(mActivateListener,
                mActivateEventType, 0, 0, this));
    }

    public TextField(boolean immediate, boolean multiline) {
        this(null, immediate, multiline);
    }
    
    public TextField() {
        this(null, false, false);
    }

    public TextField(String text) {
        this(text, false, false);
    }

    public TextField(String text, boolean immediate, boolean multiline) {
        super(text, immediate, multiline);
        // Return moves focus on instead of inserting a line.
        setAdvanceFocusOnReturnKey(true);
    }
}
