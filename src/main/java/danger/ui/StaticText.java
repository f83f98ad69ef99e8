package danger.ui;

import danger.app.Event;
import danger.util.StringUtils;

public class StaticText extends Control 
{
    // static control defines
    public static final int HALIGN_LEFT = 0;
    public static final int HALIGN_RIGHT = 1;
    public static final int HALIGN_CENTER = 2;

    //====================
    //  MEMBER VARIABLES
    //====================
    protected Font mFont;
    private String mText;
    private int mAlignFlag;

    //==========================
    //  PUBLIC/PROTECTED METHODS
    //==========================

    /**
     * 
     * Sets the size of the StaticText to match the text size, with some padding.
     *  
     */
    public void calcSizeToFit() {
        // Null text leaves the size unchanged.
        if (mText==null)
            return;
        int w, h;
        w = mFont.getWidth(mText);

        /* only pad the width if it will be shown with an outline */
        if (getAcceptFocus())
            w += 4;
        // Never shrinks: the current size is a lower bound.
        if (w < getWidth())
            w = getWidth();

        h = mFont.getAscent() + mFont.getDescent();
        if (h < getHeight())
            h = getHeight();
        setSize(w, h);
    }

    /**
     * Truncates the text to fit the current width.
     */
    public void fitTextToWidth()
    {
        // Truncated to four pixels less than the width, matching the padding above.
        mText = StringUtils.truncate(mText, getWidth() - 4, mFont,
                2);
    }

    public void setAcceptFocus(boolean accept) {
        super.setAcceptFocus(accept);
        // Recomputed because the width padding depends on focusability.
        calcSizeToFit();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public String getText() {
        return mText;
    }

    public void setFont(Font font) {
    	mFont = font;
        calcSizeToFit();
        invalidate();
    }

    public Font getFont() {
        return mFont;
    }

    /**
     * Sets the alignment of the text. 
     * @param hAlign: can be any of the HALIGN_* values.
     */
    public void setAlignment(int hAlign) {
        mAlignFlag = hAlign;
        invalidate();
    }

    public int getAlignment() {
        return mAlignFlag;
    }

    public void paint(Pen p) {
        Rect r;
        int x = 0;
        int y;
        boolean withOutline = this.getAcceptFocus();
        r = getBounds();
        super.paint(p);

        /*
         * calculate the x location depending on the alignment mode
         */
        int fontAscent = mFont.getAscent();
        if (mAlignFlag != HALIGN_LEFT) {
            if (mAlignFlag == HALIGN_RIGHT) {
                int strWidth = mFont.getWidth(mText);
                // Right alignment ends the text at the right edge.
                x = getWidth() - (strWidth);
                if (withOutline)    // keep the text off the outline
                    x -= 2;
            } else {
                int strWidth = mFont.getWidth(mText);
                // Centering ignores the outline inset.
                x = (getWidth() - strWidth) / 2;
            }
        } else {
            if (withOutline)
                // keep the text off the outline
                x += 2;
        }

        /* calculate the y location */
        if (withOutline) {
            // Baseline roughly centred: height 20 and ascent 12 give 10 + 6 - 1 = 15.
            y = (r.getHeight() / 2) + (fontAscent / 2);

            y -= 1;
        } else {
            // Without an outline, the baseline sits one ascent below the top.
            y = fontAscent;
        }

        /* evaluate whether we're highlighted and draw the frame as needed */
        boolean enabled = isEnabled();
        boolean highlighted = enabled && isFocused();
        boolean hasFocus = highlighted;

        if (hasFocus) {
            if (!isTransparent()) {
                // inset(-1) grows the rect one pixel past the bounds on each side.
                r.inset(-1);
                p.setColor(mStyle.getColor(30));
                p.fillRect(r);
            }
        } else {
            if (getHasBorder()) {
                r.inset(-1);
                drawIdleBox(p, r);
            }
        }

        /* draw the text */
        p.setColor(mStyle.getTextColor(enabled, hasFocus));
        p.setTextOutlineColor(mStyle.getTextOutlineColor(enabled, hasFocus));
        p.setFont(mFont);
        p.drawText(x, y, mText);

    }

    // When focused, selecting the text sends its event to the window.
    public boolean eventWidgetUp(int eventCode, Event e) {

        switch (eventCode) {
        case -2:
            // Consumed only when focused and an event is set. Otherwise it returns false without
            // calling super.
            if (isFocused()) {
                Event fire = getEvent();
                if (fire != null) {
                    sendEventToWindow(fire);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean eventKeyUp(char key, Event e) {
        // Non-positive key codes are ignored.
        if (key <= 0)
            return false;
        /*
         * on return, send our event to the window if focused.
         */
        if ('\r' == key) {
            if (isFocused()) {
                Event fire = getEvent();
                if (fire != null) {
                    sendEventToWindow(fire);
                }
            }
            // Return is always consumed, even when unfocused or with no event.
            return true;
        }
        return super.eventKeyUp(key, e);
    }

    public String toString() {
        if (mText!=null)
            return mText.toString();
        return "";
    }

    //=================
    //  PRIVATE METHODS
    //=================

    /**
     * initialize the text alignment to left(default)
     */
    private final void initAlignment() {
        mAlignFlag = HALIGN_LEFT;
    }

    //======================
    //  PUBLIC CONSTRUCTORS
    //======================

    public StaticText() {
        this("");
    }

    public StaticText(String text) {
        // A null font falls back to the system font.
        this(text, Font.findSystemFont());
    }

    /**
     * The given Font if NULL will be the system font.
     */
    public StaticText(String text, Font font) {
        initAlignment();
        if (font == null)
            mFont = Font.findSystemFont();
        else
            mFont = font;
        setText(text);
        setHasBorder(false);
        // setAcceptFocus(false) already recomputes the size once the text is set.
        setAcceptFocus(false);
        calcSizeToFit();
    }
}
