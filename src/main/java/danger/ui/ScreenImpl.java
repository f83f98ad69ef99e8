/*
 * Holds per-screen state: a font cache keyed by name, seven default font styles resolved at
 * construction, fixed screen dimensions, and static window-manager references. findFont checks the
 * cache first, then the overridable createFont, and caches any non-null result. This base
 * createFont returns null, so lookups fall back to mDefaultFont. The pen factories, invalidate and
 * off2On are likewise empty hooks for subclasses.
 */
package danger.ui;

import java.util.Hashtable;

abstract class ScreenImpl {

    // ------------------------------------------------------------------------
    // fonts and fonts management

    Font mDefaultFont;
    Font mDefaultBoldFont;
    Font mDefaultItalicFont;
    Font mDefaultBoldItalicFont;
    Font mDefaultOutlineFont;
    Font mDefaultItalicOutlineFont;
    Font mDefaultBoldOutlineFont;

    Hashtable mFontMap;

    Font findFont(String fontName)
    {
        Font font = (Font)mFontMap.get(fontName);
        if (font == null) {
            font = createFont(fontName);
            // Failed names are not cached, so createFont is tried again on every later lookup of
            // that name.
            if (font == null) { return mDefaultFont; }
            mFontMap.put(fontName, font);
        }
        return font;
    }

    Font findDefaultFont() { return mDefaultFont; }
    Font findDefaultBoldFont() { return mDefaultBoldFont; }
    Font findDefaultItalicFont() { return mDefaultItalicFont; }
    Font findDefaultBoldItalicFont() { return mDefaultBoldItalicFont; }
    Font findDefaultOutlineFont() { return mDefaultOutlineFont; }
    Font findDefaultItalicOutlineFont() { return mDefaultItalicOutlineFont; }
    Font findDefaultBoldOutlineFont() { return mDefaultBoldOutlineFont; }

    // Overrideables
    void invalidate() { }
    void off2On() { }
    
    /**
     * Returning null makes findFont return mDefaultFont instead.
     */
    Font createFont(String name) { return null; }

    // ------------------------------------------------------------------------
    // pens


    Pen createPen(int width, int color)
    {
        return null;
    }

    Pen createBitmapPen(Bitmap bitmap, int updateWhen, int missPaintColor)
    {
        return null;
    }

    // ------------------------------------------------------------------------
    // device size

    private int width;
    private int height;

    int getWidth() { return width; }
    int getHeight() { return height; }

    // ------------------------------------------------------------------------
    // window manager

    static WindowManager mActiveWindowMgr;
    /**
     * Static, so these two references are shared by every instance.
     */
    static WindowManager mSystemWinMgr;
    
    // Initialization

    ScreenImpl(int w, int h)
    {
        width = w;
        height = h;

        // The map must exist before the first findFont call. Bort9 is resolved first, so it
        // becomes the fallback for the six names that follow. If it fails too, mDefaultFont stays
        // null.
        mFontMap = new Hashtable();
        mDefaultFont = findFont("Bort9");
        mDefaultBoldFont = findFont("BortBold9");
        mDefaultItalicFont = findFont("BortItalic9");
        mDefaultBoldItalicFont = findFont("BortBoldItalic9");
        mDefaultOutlineFont = findFont("BortOutline9");
        mDefaultItalicOutlineFont = findFont("BortItalicOutline9");
        mDefaultBoldOutlineFont = findFont("BortBoldOutline9");
    }
}
