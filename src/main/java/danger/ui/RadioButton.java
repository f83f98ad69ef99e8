package danger.ui;

import danger.app.Event;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;

/**
* A checkbox with mutually-exclusive behavior. An instance of RadioButton
* by itself will not work correctly. Instead, use a RadioGroup to manage
* several RadioButtons.
*/
public class RadioButton extends CheckBox {

/*
 ***************
 * FIELDS
 ***************
 */
 
    static final int LEFT_MARGIN    = 2;
    static final int TEXT_GAP       = 3;


/*
 ************************
 * INSTANCE METHODS
 ************************
 */
    /**
     * @see danger.ui.View
     **/
    void resize(int width) {
        // Width 0 asks for the natural size computed from the bitmap and the title; any other
        // width keeps the current height and changes only the width.
        Font font = mStyle.getLabelFont(true);
        
        if (width == 0) {
            int w = LEFT_MARGIN + Bitmaps.get(BitmapIDs.ID_RADIO_BUTTON_ON).getWidth();

            // The text always starts TEXT_GAP pixels after the button.
            w += TEXT_GAP;
            // The text x offset is fixed here, before the title width is added. Example: with a
            // bitmap 10 px wide, the text starts at 2 + 10 + 3 = 15.
            mTextX = w;
            
            String title = getTitle();
            // An empty title adds neither width nor padding, so the button shrinks to the margin,
            // bitmap and gap.
            if (title.length() != 0) {
                w += font.getWidth(title);
                w += 4; // padding
            }

            int h = 0;
            h += font.getAscent();
            // The text is drawn at its baseline, so mTextY is the ascent and the descent falls
            // below it.
            mTextY = h;
            h += font.getDescent();
            h += 1; // padding
            
            setSize(w, h);
        } else {
            setWidth(width);
        }

        // This runs after either kind of resize so that paint's rounded background matches the
        // current bounds.
        getBounds(mBorder);
    }
    
    /**
     * @see danger.ui.View
     **/
    public void paint(Pen pen) {
        Rect border = mBorder;

        pen.setColor(mStyle.getBackgroundColor(isEnabled(), isFocused()));
        pen.fillRoundRect(border, 3, 3);

        // mValue 0 draws the unselected bitmap and any other value draws the selected one; each
        // comes in an enabled and a disabled form.
        if (mValue == 0) {
            if ( isEnabled() ) {
                pen.drawBitmap(LEFT_MARGIN, 1, Bitmaps.get(BitmapIDs.ID_RADIO_BUTTON_OFF));
            } else {
                pen.drawBitmap(LEFT_MARGIN, 1, Bitmaps.get(BitmapIDs.ID_RADIO_BUTTON_OFF_DISABLED));
            }
        } else if ( isEnabled() ) {
            pen.drawBitmap(LEFT_MARGIN, 1, Bitmaps.get(BitmapIDs.ID_RADIO_BUTTON_ON));
        } else {
            pen.drawBitmap(LEFT_MARGIN, 1, Bitmaps.get(BitmapIDs.ID_RADIO_BUTTON_ON_DISABLED));
        }

        String title = getTitle();

        if (title.length() > 0) {
            pen.setColor(mStyle.getLabelColor(isEnabled(), isFocused()));
            pen.setFont(mStyle.getLabelFont(isEnabled()));
            pen.drawText(mTextX, mTextY, title);
        }
    }
     
    /**
     * @see danger.ui.View
     **/
     
    public boolean eventKeyUp(char code, Event e) {
        // Only Return acts. It always sets the button and never clears it, so clearing the other
        // buttons depends on the group.
        if ('\r' == code) {
            mValue = 1;
            sendEvent();
            invalidate();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * @see danger.ui.View
     **/
    public boolean eventWidgetUp(int which, Event e) {
        switch (which) {
            // Only widget -2 selects the button; every other widget is passed back as unhandled.
            case -2:
                mValue = 1;
                sendEvent();
                invalidate();
                return true;
        }
        return false;
    }

/*
 ************************
 * CONSTRUCTORS
 ************************
 */
    /**
     * Creates a radio button without a title.
     */
    public RadioButton() {
        this(null);
    }

    /**
     * Creates a radio button with a title.
     * @param title The title of the radio button.
     */
    public RadioButton(String title) {
        // A null title from the no-argument constructor reaches CheckBox unchanged; resize and
        // paint then rely on getTitle() returning a string.
        super(title);     
    }
}
