package danger.ui;

import danger.app.Event;
import danger.app.Listener;
import danger.app.Timer;
import danger.system.Strings;
import danger.util.StringUtils;

/**
** A rectangular button. Fires an event when selected. (By click, or pressing
** enter.)
**
**/
public class Button extends Control {
    private static final int UNDEFINED_COLOR = 0xFFFFFF;

    private static final int CAP_WIDTH = 6; // #px per side
    // padding between bitmap and string
    private static final int PAD_BITMAP_STRING = 3;
    // padding under bitmap (above or below string)
    private static final int PAD_BITMAP_HEIGHT = 7;
    // padding above or below string (regardless of icon)
    private static final int PAD_FONT_HEIGHT = 7;
    // padding around a bitmap if there is no title
    private static final int BITMAP_ONLY_PADDING = 3;
    // delay before accepting another click
    private static final int DEBOUNCE_TIMEOUT = 200;
    // amount of space allowed between title label and shortcutLabel (default)
    private static final int SHORTCUT_PADDING = 13;

    public static final int ALIGN_LEFT = 0; // bitmap to left of text
    public static final int ALIGN_RIGHT = 1; // bitmap to right of text
    public static final int ALIGN_BOTTOM = 2; // text below bitmap
    public static final int ALIGN_TOP = 3; // text above bitmap

    private int mMinWidth;
    private Bitmap mBitmap;
    private int mBitmapAlignment;
    private boolean mInvertOnHighlight;

    // shortcut letter (for hardware keyboard, e.g. command-X)
    private char mShortcut;
    // label of keyboard shortcut, in case it doesn't match the letter
    private String mShortcutLabel;
    // amount of space allowed between title label and shortcutLabel
    private int mShortcutPadding; // set in constructor
    // shortcut label color
    private int mShortcutColor;

    // should the button have a border / frame?
    private boolean mHasFrame; // set in constructor

    private boolean mDebouncing; // ignore clicks when true

    public void setMinWidth(int width) {
        mMinWidth = width;
        calcSize();
    }

    protected void onStyleChanged(int which) {
        if (71 == which) calcSize();
    }

    public void setBitmap(Bitmap bitmap, boolean recalcSize) {
        mBitmap = bitmap;
        if (recalcSize) calcSize();
    }

    public void setBitmap(Bitmap bitmap) {
        setBitmap(bitmap, true);
    }

    public void setBitmapAlignment(int align) {
        mBitmapAlignment = align;
        calcSize();
    }

    public void setBitmapInvertOnHighlight(boolean b) {
        mInvertOnHighlight = b;
    }

    public void calcSize() {
        Font font = mStyle.getLabelFont(true);
        int w = 0, h = 0;

        String title = getTitle();
        if (mBitmap != null && title != null) {
            switch (mBitmapAlignment) {
            case ALIGN_LEFT:
            case ALIGN_RIGHT:
                w = mBitmap.getWidth() + font.getWidth(title);
                w += 2 * CAP_WIDTH + PAD_BITMAP_STRING;
                h = Math.max(PAD_BITMAP_HEIGHT + mBitmap.getHeight(),
                    PAD_FONT_HEIGHT + font.getAscent());
                break;
            case ALIGN_BOTTOM:
            case ALIGN_TOP:
                w = 2 * CAP_WIDTH;
                w += Math.max(mBitmap.getWidth(), font.getWidth(title));
                h = PAD_BITMAP_HEIGHT + mBitmap.getHeight() +
                    font.getAscent() + PAD_BITMAP_STRING;
                break;
            }
        } else if (title != null) { // use font
            w = 2 * CAP_WIDTH + font.getWidth(title);
            if (hasShortcutLabel())
                w += mShortcutPadding + getShortcutLabelWidth(font);
            h = PAD_FONT_HEIGHT + font.getAscent();
        } else if (mBitmap != null) {
            w = 2 * BITMAP_ONLY_PADDING + mBitmap.getWidth();
            h = 2 * BITMAP_ONLY_PADDING + mBitmap.getHeight();
        }

        if (w < mMinWidth) w = mMinWidth;

        setSize(w, h);
    }

    public void paint(Pen g) {
        Rect bounds = getBounds();
        Font font = mStyle.getLabelFont(isEnabled());
        int x, y;
        String title = getTitle();

        Style.drawRoundedBox(g, mStyle, bounds.left, bounds.top, bounds.right,
            bounds.bottom, isEnabled(), isFocused(), 5,
            mHasFrame);

        g.setColor(mStyle.getLabelColor(isEnabled(), isFocused()));
        g.setFont(font);

        if (mBitmap != null && title != null) {
            int bitmapX, bitmapY;
            // alignment affects top vs bottom and left vs center vs right
            switch (mBitmapAlignment) {
            case ALIGN_BOTTOM:
                bitmapX = getWidth()/2 - mBitmap.getWidth()/2;
                x = getWidth()/2 - font.getWidth(title)/2;
                bitmapY = PAD_BITMAP_STRING;
                y = bitmapY + mBitmap.getHeight() + PAD_BITMAP_STRING +
                    font.getAscent();
                break;
            case ALIGN_TOP:
            default:
                bitmapX = getWidth()/2 - mBitmap.getWidth()/2;
                x = getWidth()/2 - font.getWidth(title)/2;
                y = font.getAscent() + PAD_BITMAP_STRING;
                bitmapY = y + PAD_BITMAP_STRING;
                break;
            case ALIGN_RIGHT: {
                bitmapY = getHeight()/2 - mBitmap.getHeight()/2 - 1;
                y = getHeight()/2 + font.getAscent()/2 - 1;
                int textWidth = font.getWidth(title);
                // center text and bitmap together
                x = (getWidth() - (textWidth + mBitmap.getWidth() +
                    PAD_BITMAP_STRING)) / 2;
                bitmapX = x + textWidth + PAD_BITMAP_STRING;
                break;
            }
            case ALIGN_LEFT:
                bitmapY = getHeight()/2 - mBitmap.getHeight()/2 - 1;
                y = getHeight()/2 + font.getAscent()/2 - 1;
                bitmapX = CAP_WIDTH;
                x = bitmapX + mBitmap.getWidth() + PAD_BITMAP_STRING;
                break;
            }
            g.drawBitmap(bitmapX, bitmapY, mBitmap, bitmapShouldInvert(mBitmap));
            g.drawText(x, y, title);
        } else if (mBitmap != null) {
            x = getWidth()/2 - mBitmap.getWidth()/2;
            y = getHeight()/2 - mBitmap.getHeight()/2;
            g.drawBitmap(x, y, mBitmap, bitmapShouldInvert(mBitmap));
        } else { // no bitmap, show title
            x = CAP_WIDTH;
            y = getHeight()/2 + font.getAscent()/2 + 2 -PAD_BITMAP_STRING;
            if (hasShortcutLabel()) {
                // "extend" the button label part
                g.drawText(x, y, title);
                int lightTextColor;
                if (mShortcutColor != UNDEFINED_COLOR)
                    lightTextColor = mShortcutColor;
                else
                    lightTextColor = mStyle.getLightTextColor(isFocused());

                g.setColor(lightTextColor);
                x = bounds.right - font.getWidth(mShortcutLabel) - 4;
                g.drawText(x, y, mShortcutLabel);
            } else {
                g.drawText((getWidth() - font.getWidth(title))/2, y, title);
            }
        }
    }

    private final boolean bitmapShouldInvert(Bitmap b) {
        boolean invert = false;
        if (b != null && mInvertOnHighlight && isEnabled() && isFocused()) {
            if (b.canDrawInverted()) invert = true;
        }
        return invert;
    }

    protected void onSetTitle(String s) {
        invalidate();
    }

    public boolean eventWidgetUp(int key, Event event) {
        switch (key) {
        case -2: // widget pressed
            activate();
            return true;
        default: break;
        }
        return false;
    }

    public boolean eventKeyUp(char key, Event event) {
        if (key < 0x01) return false;

        if (StringUtils.isActivateChar(key)) {
            activate();
            return true;
        }

        return false;
    }

    public boolean receiveEvent(Event event) {
        switch (event.type) {
        case Event.EVENT_TIMER: // debounce timer fired
            deactivate();
            return true;
        default: break;
        }
        return super.receiveEvent(event);
    }

    private final void activate() {
        synchronized (this) {
            if (isEnabled() && isOnScreen() && !mDebouncing) {
                sendEvent();

                mDebouncing = true;
                new Timer(DEBOUNCE_TIMEOUT, false, this).start();
            }
        }
    }

    private final void deactivate() {
        synchronized (this) {
            mDebouncing = false;
        }
    }

    public static Button makeDoneButton(Listener listener, int eventID) {
        Button done = new Button(
            Strings.get(-9071));
        done.setShortcut('\u0002');
        done.setShortcutPadding(2);
        done.setBitmapInvertOnHighlight(true);
        if (null != listener) {
            done.setEvent(listener, eventID, 0, null);
        }
        return done;
    }

    public void setShortcut(char shortcut) {
        setShortcut(shortcut, Shortcut.makeShortcutLabel(shortcut));
    }

    public void setShortcut(char shortcut, boolean newFont) {
        setShortcut(shortcut, (newFont ? 1 : 0));
    }

    public void setShortcut(char shortcut, int newFont) {
        setShortcut(shortcut, Shortcut.makeShortcutLabel(shortcut, newFont));
    }

    public void setShortcut(char shortcut, String label) {
        mShortcut = Shortcut.validateShortcut(shortcut);
        setShortcutLabel(label);

        if ('\b' == mShortcut)
            setShortcutColor(0xFFA500); // default to orange
        else
            setShortcutColor(UNDEFINED_COLOR);
    }

    public void setShortcutLabel(String label) {
        mShortcutLabel = label;
        calcSize();
    }

    public int getShortcutLabelWidth(Font font) {
        int width = 0;
        if (hasShortcutLabel()) {
            width = font.getWidth(mShortcutLabel);
        }

        return width;
    }

    public boolean hasShortcutLabel() {
        boolean result = false;
        if (null != mShortcutLabel && mShortcutLabel.length() > 0) {
            result = true;
        }
        return result;
    }

    public void setShortcutPadding(int padding) {
        mShortcutPadding = padding;
        calcSize();
    }

    public final void setShortcutColor(int color) {
        if (!Screen.isColor()) return; // don't set color
        mShortcutColor = color;
    }

    public void setHasFrame(boolean hasFrame) {
        mHasFrame = hasFrame;
        invalidate();
    }

    private final void initDefaults() {
        mBitmapAlignment = ALIGN_LEFT;
        mShortcutPadding = SHORTCUT_PADDING;
        mHasFrame = true;
        mShortcutColor = UNDEFINED_COLOR;
    }

    public Button() {
        this(null, null);
    }

    public Button(String label) {
        super(label);
        initDefaults();
        calcSize();
    }

    public Button(Bitmap bitmap) {
        initDefaults();
        mBitmap = bitmap;
        calcSize();
    }

    public Button(Bitmap bitmap, String label) {
        super(label);
        initDefaults();
        mBitmap = bitmap;
        calcSize();
    }

    public Button(String label, char shortcut, int padding) {
        this(label, shortcut, padding, false);
    }

    public Button(String label, char shortcut, int padding, boolean useGenericDelete) {
        this(label, shortcut, padding,
             useGenericDelete ? 1 : 0);
    }

    public Button(String label, char shortcut, int padding, int shortcutFlags) {
        super(label);
        initDefaults();
        setShortcut(shortcut, shortcutFlags);
        setShortcutPadding(padding);
        calcSize();
    }
}
