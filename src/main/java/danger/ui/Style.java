/*
 * Holds a table of typed GUI attributes (colors and font indexes), parses it from a plain-text
 * stylesheet of name/value pairs, and serves it to widgets through getters that choose a slot by
 * enabled and focus state. Each Style keeps one int array with two slots per attribute, type then
 * value. The string constructor fills the array through stringToAttribute and updateAttribute, and
 * the other constructors copy another style's array. A static immutable default is built from the
 * color or gray stylesheet, and one shared system style copies it; setSystemStyle overwrites that
 * shared instance in place, then sends the events queued by registerForChanges and invalidates
 * every window. Static helpers draw rounded boxes and arrows with a Pen, and fonts are resolved
 * lazily into a shared cache.
 */
package danger.ui;

import danger.app.Event;
import danger.app.Listener;
import danger.util.DEBUG;

import java.util.Vector;

/**

Style encapsulates the visual elements (colors and fonts) of a set of GUI widgets.

A default style named "default" is supplied and used as the system style.

**/
public final class Style {
    // picker arrows: line segments as {x0, y0, x1, y1}; a row of -1 is skipped
    private static final int[][] PICKER_ARROW_LINES = {
        {2, 0, 2, 0},
        {1, 1, 3, 1},

        {0, 2, 4, 2},
        {1, 3, 3, 3},
        {1, 4, 3, 4},
        {-1, -1, -1, -1},
        {1, 6, 3, 6},
        {1, 7, 3, 7},
        {0, 8, 4, 8},
        {1, 9, 3, 9},
        {2,10, 2,10}
    };

    /**
     * Replaces the contents of the shared system style rather than the reference, so every caller
     * already holding getSystemStyle() sees the new values. Passing null resets it to the default
     * style.
     */
    public static final void setSystemStyle(Style newStyle) {
        // The lock is the system style object itself; this works because sSystemStyle is only
        // assigned during class initialization, so every caller locks the same instance.
        synchronized (sSystemStyle) {
            if (newStyle == sSystemStyle) return;
            // assign copies raw slots and never checks mImmutable, which is why the mutable system
            // style can be overwritten here while setColor and setFont would refuse on an
            // immutable one.
            sSystemStyle.assign(newStyle!=null ? newStyle : DEFAULT_STYLE);
        }
        // Listeners are notified and windows invalidated outside the style lock, after the copy
        // has finished, so a listener reading the system style sees the new values.
        notifyThemeChanged();
        WindowManager.invalidateEverything();
    }

    /**
     * The flag is one-way: nothing clears it after construction, and only setColor and setFont
     * consult it.
     */
    public final void setImmutable() { mImmutable = true; }

    /**
     * Copies all NUM_ATTRIBUTES*2 ints (75 attributes, 150 slots), type slots as well as value
     * slots, so the target takes on the prototype's attribute types too.
     */
    private final void assign(Style proto) {
        System.arraycopy(proto.mAttributes, 0, mAttributes, 0, NUM_ATTRIBUTES*2);
    }

    /**
     * Parallel to FONT_ALIASES: a font attribute stores the position in these arrays, and
     * fontForIndex turns that position back into a Font looked up by the name at the same position
     * here.
     */
    private static final String FONT_NAMES[] = {
        "Bort9",
        "BortBold9",
        "BortItalic9",
        "BortBoldItalic9",
        "BortOutline9",
        "BortBoldOutline9"
    };

    /**
     * Alias names used by the stylesheets. For example "SystemBold9" matches position 1, so the
     * attribute stores 1 and getFont later returns the font found for "BortBold9".
     */
    private static final String FONT_ALIASES[] = {
        "System9",
        "SystemBold9",
        "SystemItalic9",
        "SystemBoldItalic9",
        "SystemOutline9",
        "SystemBoldOutline9"
    };

    // unknown names fall back to the first font
    private static final int getIndexForFontName(String fontName) {
        // Matching is case-insensitive against both the alias and the real name at each position;
        // a null name throws NullPointerException from the equalsIgnoreCase call.
        for(int i=0;i<FONT_NAMES.length;++i) {
            if( fontName.equalsIgnoreCase(FONT_ALIASES[i]) || fontName.equalsIgnoreCase(FONT_NAMES[i]) ) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Fast path with no lock: once a slot is filled it is returned directly, and only a null slot
     * falls through to initFonts.
     */
    private static final Font fontForIndex ( int index ) {
        // OPTIMIZATION: If the fonts table is filled, just return the font
        //      without synchronizing, otherwise take the hit.
        Font result = sFonts[index];
        if ( result != null ) return result;

        // So, have to init the fonts and return.
        initFonts();
        return sFonts[index];
    }

    /**
     * Fills the whole cache in one pass under the sFonts lock, so concurrent first callers wait
     * for one initializer instead of each looking fonts up.
     */
    private static final void initFonts() {
        synchronized ( sFonts ) {
                // Re-checked inside the lock because another thread may have filled the table
                // between the unsynchronized read in fontForIndex and acquiring the lock; slot 0
                // stands for the whole table since all slots are filled together.
                if ( sFonts[0] != null ) {
                        // already initted
                        return;
                }

                // go through font list and initialize the sFonts[] array with
                // font instances.
                final String[] fontNames = FONT_NAMES;
                final int numFonts = fontNames.length;
                for ( int i = 0; i != numFonts; ++i ) {
                        sFonts[i] = Font.findFont(fontNames[i]);
                }
        }
    }

    /// Attribute support ///////////////////////////////////////////////////////////////////////////

    private static final int TYPE_COLOR = 1;
    private static final int TYPE_FONT = 2;
    
    /**
     * Maps the words "color" and "font", case-insensitively, to the same codes used in the type
     * slots, and returns -1 for anything else.
     */
    private static final int typeForName ( String name ) {
        if ( name.equalsIgnoreCase("color") ) return TYPE_COLOR;
        else if ( name.equalsIgnoreCase("font") ) return TYPE_FONT;
        else return -1;
    }

    /**
     * Attribute index n owns slots 2n (type) and 2n+1 (value); for example LabelColor, index 3,
     * writes slots 6 and 7. Colors store the int produced by Color.fromString, fonts store a
     * FONT_NAMES position.
     */
    private final void updateAttribute( int index, int newType , String newValue ) {
        int valueSlot = 2 * index;

        mAttributes[valueSlot] = newType;
        switch( newType ) {
            case TYPE_COLOR:
                mAttributes[valueSlot+1] = Color.fromString(newValue);
                break;
            case TYPE_FONT:
                mAttributes[valueSlot+1] = Style.getIndexForFontName(newValue);
                break;
            default:
                // Reached when the stylesheet parser derives type -1 from a name ending in neither
                // "Color" nor "Font".
                throw new UIException("Invalid type '"+newType+"'");
        }
    }

    /**
     * Returns the stored color int. An index outside 0..74 runs past the 150-slot array and throws
     * ArrayIndexOutOfBoundsException before the type check can report it.
     */
    public final int getColor( int index ) {
        int valueSlot = (2 * index);
        // A slot whose type is still 0 (never set by a stylesheet) also fails here, as does asking
        // a font attribute for a color.
        if ( mAttributes[valueSlot] != TYPE_COLOR ) throw new UIException("Not a color. "+ index);
        return mAttributes[valueSlot+1];
    }

    /**
     * The slot holds only a FONT_NAMES position; the Font object comes from the shared lazy cache,
     * so all styles share font instances.
     */
    public final Font getFont( int index ) {
        int valueSlot = (2 * index);
        if ( mAttributes[valueSlot] != TYPE_FONT ) throw new UIException("Not a font. "+ index);
        return fontForIndex(mAttributes[valueSlot+1]);
    }

    public final void setColor( int index, int color ) {
        // The immutability check comes before the type check, so an immutable style rejects the
        // call even when the index is also wrong.
        if ( mImmutable ) throw new UIException("Style is immutable.");
        int valueSlot = (2 * index);
        if ( mAttributes[valueSlot] != TYPE_COLOR ) throw new UIException("Not a color. "+ index);
        mAttributes[valueSlot+1] = color;
    }

    /**
     * Only the value slot changes; an attribute's type is fixed by whoever filled the table and
     * cannot be switched through these setters.
     */
    public final void setFont( int index, Font value ) {
        if ( mImmutable ) throw new UIException("Style is immutable.");
        int valueSlot = (2 * index);
        if ( mAttributes[valueSlot] != TYPE_FONT ) throw new UIException("Not a font. "+ index);
        // Stores the font by name lookup, so a Font whose name matches neither list is recorded as
        // position 0 and getFont later returns the first font instead; a null value throws
        // NullPointerException.
        mAttributes[valueSlot+1] = getIndexForFontName( value.getName() );
    }

    /**
    * Gets the name of this theme
    *
    * @return the theme name
    *
    **/
    public final String getName() { return "default"; }

    // use widget state specific access methods whenever possible
    public final int getBackgroundColor( boolean hasFocus ) { return getColor( hasFocus ? FOCUSED_BACKGROUND_COLOR : BACKGROUND_COLOR ); }
    /**
     * Disabled takes priority over focus: isEnabled=false with hasFocus=true still yields
     * DISABLED_BACKGROUND_COLOR (8). The sibling two-argument getters below follow the same rule.
     */
    public final int getBackgroundColor ( boolean isEnabled, boolean hasFocus ) { return isEnabled ? getBackgroundColor(hasFocus):getColor(DISABLED_BACKGROUND_COLOR); }

    public final int getForegroundColor( boolean hasFocus ) { return getColor( hasFocus ? FOCUSED_FOREGROUND_COLOR : FOREGROUND_COLOR ); }
    public final int getForegroundColor( boolean isEnabled, boolean hasFocus ) { return isEnabled ? getForegroundColor(hasFocus):getColor(DISABLED_FOREGROUND_COLOR); }

    public final int getFrameColor( boolean hasFocus ) { return getColor( hasFocus ? FOCUSED_FRAME_COLOR : FRAME_COLOR ); }
    public final int getFrameColor( boolean isEnabled, boolean hasFocus ) { return isEnabled ? getFrameColor(hasFocus):getColor(DISABLED_FRAME_COLOR); }

    /**
     * Written inline rather than through a one-argument overload, but with the same disabled-first
     * choice between the three secondary-frame slots.
     */
    public final int getSecondaryFrameColor( boolean isEnabled, boolean hasFocus ) { return isEnabled ? getColor( hasFocus ? FOCUSED_SECONDARY_FRAME_COLOR : SECONDARY_FRAME_COLOR ):getColor(DISABLED_SECONDARY_FRAME_COLOR); }

    public final int getShadowColor( boolean hasFocus ) { return getColor( hasFocus ? FOCUSED_SHADOW_COLOR : SHADOW_COLOR ); }
    public final int getShadowColor( boolean isEnabled, boolean hasFocus ) { return isEnabled? getShadowColor(hasFocus): getColor(DISABLED_SHADOW_COLOR); }

    public final int getTextColor( boolean hasFocus ) { return getColor( hasFocus ? FOCUSED_TEXT_COLOR : TEXT_COLOR ); }
    public final int getTextColor( boolean isEnabled, boolean hasFocus ) {  return isEnabled ? getTextColor(hasFocus) : getColor(DISABLED_TEXT_COLOR ); }

    public final int getTextOutlineColor( boolean hasFocus ) { return getColor( hasFocus ? FOCUSED_TEXT_OUTLINE_COLOR : TEXT_OUTLINE_COLOR ); }
    public final int getTextOutlineColor ( boolean isEnabled, boolean hasFocus ) { return isEnabled ? getTextOutlineColor(hasFocus): getColor(DISABLED_TEXT_OUTLINE_COLOR); }

    public final int getLabelColor( boolean hasFocus ) { return getColor( hasFocus ? FOCUSED_LABEL_COLOR : LABEL_COLOR ); }
    /**
     * Here the flag picks the selected variant: true gives LIGHT_SELECTED_TEXT_COLOR (25), false
     * gives LIGHT_TEXT_COLOR (24).
     */
    public final int getLightTextColor( boolean hasFocus ) { return getColor( hasFocus ? LIGHT_SELECTED_TEXT_COLOR : LIGHT_TEXT_COLOR); }
    public final int getLabelColor( boolean isEnabled, boolean hasFocus ) { return isEnabled ? getLabelColor(hasFocus) : getColor(DISABLED_LABEL_COLOR); }
    /**
     * Relies on every over-chooser slot being its base slot plus one; for example
     * TITLE_BAR_TEXT_COLOR 60 becomes 61, TITLE_BAR_OVER_CHOOSER_TEXT_COLOR, when overChooser is
     * true.
     */
    public final int getTitleBarBackgroundColor ( boolean overChooser ) { return getColor(TITLE_BAR_BACKGROUND_COLOR+(overChooser?1:0)); }
    public final int getTitleBarPillColor ( boolean overChooser ) { return getColor(TITLE_BAR_PILL_COLOR+(overChooser?1:0)); }
    public final int getTitleBarTextColor ( boolean overChooser ) { return getColor(TITLE_BAR_TEXT_COLOR+(overChooser?1:0)); }
    public final int getTitleBarTextOutlineColor ( boolean overChooser ) { return getColor(TITLE_BAR_TEXT_OUTLINE_COLOR+(overChooser?1:0)); }
    public final int getTitleBarClockColor ( boolean overChooser ) { return getColor(TITLE_BAR_CLOCK_COLOR+(overChooser?1:0)); }
    public final int getTitleBarClockOutlineColor ( boolean overChooser ) { return getColor(TITLE_BAR_CLOCK_OUTLINE_COLOR+(overChooser?1:0)); }

    /**
     * Both fonts come through getFont, so a slot that is not a font attribute throws UIException
     * rather than returning a fallback.
     */
    public final Font getLabelFont( boolean isEnabled ) { return getFont(isEnabled?LABEL_FONT:DISABLED_LABEL_FONT); }
    public final Font getMenuFont( boolean isEnabled ) { return getFont(isEnabled?MENU_FONT:DISABLED_MENU_FONT); }

    /**
     * Case-insensitive linear search whose result is the array position, which equals the
     * attribute constant; -1 means the name is unknown.
     */
    private final int stringToAttribute(String str) {
        for(int i=0;i<ATTRIBUTE_NAMES.length;++i) {
            if ( str.equalsIgnoreCase(ATTRIBUTE_NAMES[i]) ) return i;
        }
        return -1;
    }
    /**
     * No bounds check: the parser only calls it with an index that stringToAttribute returned,
     * never with -1.
     */
    private final String attributeToString( int attribute ) {
        return ATTRIBUTE_NAMES[attribute];
    }

    //
    // Various Drawing Routines
    //

    public static final void drawRoundedBox ( Pen p, Style s, int x, int y, int w, int h, boolean isEnabled, boolean hasFocus, int radius, boolean drawFrame ) {
        // Everything inset by one pixel at the top-left and shrunk by one. With x=10, y=20, w=40,
        // h=16, framed and enabled: fill at (11,21,39,15), then the 2x2 frame at (10,20,39,15).
        p.push();
        x++;
        y++;
        w--;
        h--;
        if (drawFrame) {
            if (isEnabled) {
                // selected  - filled
                p.setColor(s.getBackgroundColor(hasFocus));
                p.fillRoundRect(x,y,w,h,radius,radius);
                // Steps the origin back while keeping the shrunk size, so the frame is drawn one
                // pixel up and left of the fill and its thicker pen covers the fill's edge.
                x--;y--;
                p.setColor(s.getFrameColor(hasFocus));
                p.setSize(2,2);
                p.drawRoundRect(x,y,w,h,radius,radius);
            } else {
                p.setColor(s.getColor(DISABLED_BACKGROUND_COLOR));
                p.fillRoundRect(x,y,w,h,radius,radius);
                p.setColor(s.getColor(DISABLED_FRAME_COLOR));
                p.drawRoundRect(x,y,w,h,radius,radius);
            }
        } else {
            if (isEnabled) {
                // Unframed boxes are inset one more pixel than framed ones, giving x+2 and w-2
                // overall, because no frame occupies the border.
                x++;
                y++;
                w--;
                h--;
                // selected  - filled
                p.setColor(s.getBackgroundColor(hasFocus));
                p.fillRoundRect(x,y,w,h,radius,radius);
            } else {
                // Disabled unframed boxes shrink furthest, three pixels from the given origin, and
                // force a 1x1 pen size before filling.
                p.setSize(1,1);
                x+=2;
                y+=2;
                w-=2;
                h-=2;
                p.setColor(s.getColor(DISABLED_BACKGROUND_COLOR));
                p.fillRoundRect(x,y,w,h,radius,radius);
            }
        }
        p.pop();
    }

    /**
     * Draws the fixed 5x11 pixel pattern from PICKER_ARROW_LINES offset by (x, y): an up arrow in
     * rows 0 to 4, a blank row 5 and a down arrow in rows 6 to 10.
     */
    public static final void drawPickerArrows(Pen p, Style s, int x, int y, boolean hasFocus) {
        p.push();
        // The unfocused case uses BACKGROUND_COLOR rather than a foreground slot, so the pattern
        // takes the background color of the style when unfocused.
        p.setColor(s.getColor(hasFocus?FOCUSED_FOREGROUND_COLOR:BACKGROUND_COLOR));
        for( int i = 0; i < PICKER_ARROW_LINES.length; ++i ) {
            int[] line = PICKER_ARROW_LINES[i];
            if ( line[0] == -1 ) {
                // gap between the two arrows
                continue;
            }
            // Each table row holds absolute offsets for both ends, so a row with equal ends such
            // as {2,0,2,0} draws a single pixel.
            p.drawLine(x+line[0], y+line[1], x+line[2], y+line[3]);
        }
        p.pop();
    }

    /**
     * Stacks an up arrow over a down arrow, each h pixels tall with a 2-pixel gap, and outlines
     * them in FRAME_COLOR only when focused.
     */
    public static final void drawPopupArrows(Pen p, Style s, int x, int y, int w, int h, boolean hasFocus) {
        // to be used for drop areas... pickers, menus, pulldowns, etc...
        p.push();
        final int halfW = w/2 ;
        // With w=9, h=5: halfW is 4 and arrowHeight 10, so the upper outline runs from (x,y+4) up
        // to (x+4,y) and down to (x+8,y+4), and the lower from (x,y+7) to (x+4,y+11) to (x+8,y+7).
        final int arrowHeight = h * 2 ; // also length

        if (hasFocus) {
            p.setColor(s.getColor(FRAME_COLOR));
            // upper arrow outline
            p.drawLine(x,       y+h-1, x+halfW,     y);
            p.drawLine(x+halfW, y,     x+w-1,       y+h-1);
            // lower arrow outline
            p.drawLine(x,       y+h+2, x+halfW,     y+arrowHeight+1);
            p.drawLine(x+halfW, y+arrowHeight+1, x+w-1, y+h+2);
        }
        // arrow 1
        int fg = s.getForegroundColor(hasFocus);
        // The fills sit one pixel inside the outlines. For w=9, h=5 the up arrow fills rows y+4 to
        // y+1 with spans 7, 5, 3 and 1 wide, and the down arrow fills rows y+7 to y+10 the same
        // way.
        fillArrow( p, x+1, y+1, w-2, h-1, fg, DIRECTION_UP );
        // arrow 2
        fillArrow( p, x+1, y+1+h+1,  w-2, h-1, fg, DIRECTION_DOWN );
        p.pop();
        return;
    }

    /**
     * Outline counterpart of fillArrow: sets the color, then draws three lines forming the
     * triangle; UP and DOWN put the apex at x+w/2, LEFT puts it at y+h/2, and an unknown direction
     * throws UIException.
     */
    private static final void drawArrow(Pen p, int x, int y, int w, int h, int color, int direction) {
        p.setColor(color);
        // arrow lines
        switch(direction) {
            case DIRECTION_UP:
                    p.drawLine(x+w/2, y,   x, y+h-1);     // left
                    p.drawLine(x, y+h-1, x+w-1, x+h-1);         // bottom
                    p.drawLine(x+w-1,   x+h-1, x+w/2, y);    // right
                break;
            case DIRECTION_DOWN:
                    p.drawLine(x+w/2, y+h-1, x,   y);    // left
                    p.drawLine(x, y,     x+w-1, y);          // top
                    p.drawLine(x+w-1, y,     x+w/2, y+h-1); // right
                break;
            case DIRECTION_LEFT:
                    p.drawLine(x,       y+h/2, x+w-1,   y);          // right
                    p.drawLine(x+w-1,   y,     x+w-1,   y+h-1); // back
                    p.drawLine(x+w-1,   y+h-1, x,       y+h/2);      // left
                break;
            case DIRECTION_RIGHT:
                break;
            default:
                throw new UIException("Invalid arrow direction '"+direction+"'");
        }
    }

    /**
     * Fills a triangle by drawing parallel spans that shrink by two pixels and step one pixel
     * inward each time. A full triangle ending in a single apex pixel needs width = 2*height-1 for
     * UP and DOWN, for example 7 and 4 giving spans 7, 5, 3, 1.
     */
    private static final void fillArrow(Pen p, int bx, int by, int width, int height, int color, int direction) {
        // to be used for drop areas... pickers, menus, pulldowns, etc...
        p.setColor(color);
        // arrow lines
        int loops = 0;
        int x = bx;
        int y = by;
        int w = width;
        int h = height;
        switch(direction) {
            case DIRECTION_UP:
                // UP starts at the bottom row, which is the wide base, and walks upward; DOWN
                // starts at the top row and walks downward.
                y += (h - 1);  // start at the base, bottom left corner
                // The loop counts against the original height parameter because h is not changed
                // in the vertical cases; only w shrinks.
                while( loops < height ) {
                    p.drawLine(x, y, x+w-1, y);
                    x++;
                    y--;
                    loops++;
                    w -= 2; // chop 2 off each line till you run out of lines...
                }
                break;
            case DIRECTION_DOWN:
                while ( loops < height ) {
                        p.drawLine(x, y, x+w-1, y);
                        x++;
                        y++;
                        loops++;
                        w -= 2; // chop 2 off each line till you run out of lines...
                }
                break;
            case DIRECTION_LEFT:
                // base is on the right, walk left towards the apex
                x += (w - 1);
                // For the horizontal cases the roles swap: the count runs against width and the
                // vertical span h loses two pixels per column.
                while(loops<width) {
                        p.drawLine(x,y,x,y+h-1);
                        y++;
                        x--;
                        loops++;
                        h -= 2;
                }
                break;
            case DIRECTION_RIGHT:
                // base is on the left and you walk over to the right for the apex
                while(loops<w) {
                        p.drawLine(x,y,x,y+h-1);
                        x++;
                        y++;
                        loops++;
                        // leave w alone, shorten h...
                        h -= 2;
                }
                break;
            default:
                throw new UIException("Invalid arrow direction '"+direction+"'");
        }
    }
    /**
     * The fill is inset one pixel on every side and drawn first, so the outline drawn after it in
     * the stroke color lies on top around the edge.
     */
    private static final void fillArrow(Pen p, int x, int y, int w, int h, int fillColor, int strokeColor, int direction) {
        // draw the fill area
        fillArrow(p, x+1, y+1, w-2, h-2, fillColor, direction); // leave room around edges.
        drawArrow(p, x, y, w, h, strokeColor, direction);
    }

    /**
     * Public entry point that only fills the triangle, in the focus-dependent foreground color,
     * with no outline.
     */
    public static final void drawArrow( Pen p, Style s, int x, int y, int w, int h , boolean hasFocus, int direction ) {
        fillArrow(p, x, y, w, h, s.getForegroundColor(hasFocus) ,direction);
    }

    //
    // Style Management Routines
    //

    /**
    * Gets the style applied to the system.
    *
    * @return Style    The style applied to the system.
    **/
    public static final Style getSystemStyle() { return sSystemStyle; }

    /**
    * Gets the default system style.
    *
    * @return Style
    **/
    public static final Style getDefaultStyle() { return DEFAULT_STYLE; }

    /**
     * Returns 1 (ATTRIBUTE_COLOR) or 2 (ATTRIBUTE_FONT) for filled slots, and 0 for an attribute
     * that no stylesheet or prototype ever set, since the array starts zeroed.
     */
    public final int getAttributeType( int index ) { return mAttributes[2*index]; }

/**
 * Always 75; valid indexes for the getters are 0 to 74.
 */
public final int attributeCount() { return NUM_ATTRIBUTES; }

/**
 * The name returned is the same spelling the stylesheet parser accepts for this index, with no
 * bounds check.
 */
public final String getAttributeName(int i) { return ATTRIBUTE_NAMES[i]; }

    /**
    * Gets a list of all available styles.
    *
    * @return Style[]
    **/
 public static final Style[] getAvailableStyles() {
        // Builds fresh, mutable styles on each call, gray first and color second, by parsing both
        // stylesheets again.
        Style[] styles = new Style[] {
            new Style(DEFAULT_GRAY_STYLE),
            new Style(DEFAULT_COLOR_STYLE)
        };
        return styles;
    }

    /**
     * Stylesheet text: each entry is a name, one space, a value and a newline. Entry order does
     * not matter because names are matched to slots by name. The trailing newline on the last
     * entry is required, since the parser only commits a token when it meets a separator.
     */
    private static final String DEFAULT_COLOR_STYLE = new String("" +
       /// COLORS ///
        "BackgroundColor #ffffff\n" +
        "ForegroundColor #071e4d\n" +
        "FrameColor #8a99e0\n" +
        "LabelColor #000000\n" +
        "SecondaryFrameColor #b0c0ff\n" +
        "ShadowColor Red\n" +
        "TextColor #000000\n" +
        "TextOutlineColor #ffffff\n" +
        "DisabledBackgroundColor #ffffff\n" +
        "DisabledForegroundColor #273344\n" +
        "DisabledFrameColor #ccd5ff\n" +
        "DisabledLabelColor #404575\n" +
        "DisabledSecondaryFrameColor #8a99e6\n" +
        "DisabledShadowColor Pink\n" +
        "DisabledTextColor #405065\n" +
        "DisabledTextOutlineColor #ffffff\n" +
        "FocusedBackgroundColor #071e4d\n" +
        "FocusedForegroundColor #ffffff\n" +
        "FocusedFrameColor #305080\n" +
        "FocusedLabelColor #ffffff\n" +
        "FocusedSecondaryFrameColor #153060\n" +
        "FocusedShadowColor Green\n" +
        "FocusedTextColor #ffffff\n" +
        "FocusedTextOutlineColor #000000\n" +
        "LightTextColor #404575\n" +
        "LightSelectedTextColor #bbbbbb\n" +
        "CaretColor #000000\n" +
        "DividerColor #9aa9f0\n" +
        "PaneColor #ccd5ff\n" +
        "ScrollBarThumbColor #354585\n" +
        "SelectionBackgroundColor #071e4d\n" +
        // dialog colors
        "DialogTitleTextColor #000000\n" +
        "DialogTitleOutlineColor #ffffff\n" +
        "DialogTitleFrameColor #959fd3\n" +
        "DialogTitleFont SystemBoldOutline9\n" +
        "DialogFrameColor #333399\n" +
        "AppDialogTitleFrameColor #00ffff\n" +
        "SystemDialogTitleTextColor #000000\n" +
        "SystemDialogTitleOutlineColor #ffffff\n" +
        "SystemDialogTitleFrameColor #8FBCFF\n" +
        "SystemDialogTitleFont SystemBoldOutline9\n" +
        "SystemDialogFrameColor #333399\n" +
        "SystemErrorTitleTextColor #000000\n" +
        "SystemErrorTitleOutlineColor #ffffff\n" +
        "SystemErrorTitleFrameColor #8FBCFF\n" +
        "SystemErrorTitleFont SystemBoldOutline9\n" +
        "SystemErrorFrameColor #990000\n" +
        // other color stuff
        "WindowShadowColor #8898E0\n" +
        "WindowShadowFrameColor #5968b3\n" +
        "SplashScreenTextColor #071e4d\n" +
        "SplashScreenTextOutlineColor #ffffff\n" +
        "Foreground25Color Yellow\n" +
        "Foreground50Color Magenta\n" +
        "Foreground75Color Pink\n" +
        "ChooserRingColor #ccd1eb\n" +
        "ChooserSelectedRingColor #5968b3\n" +
        "TitleBarBackgroundColor #ffffff\n" +
        "TitleBarOverChooserBackgroundColor #777777\n" +
        "TitleBarPillColor #5968b3\n" +
        "TitleBarOverChooserPillColor #5968b3\n" +
        "TitleBarTextColor #ffffff\n" +
        "TitleBarTextOutlineColor #202060\n" +
        "TitleBarOverChooserTextColor #ffffff\n" +
        "TitleBarOverChooserTextOutlineColor #000000\n" +
        "TitleBarClockColor #151570\n" +
        "TitleBarClockOutlineColor #ffffff\n" +
        "TitleBarOverChooserClockColor #ffffff\n" +
        "TitleBarOverChooserClockOutlineColor #202060\n" +
        "MenuFrameColor #5868b0\n" +
        "MenuShadowColor #001c48\n" +
        "MenuShortcutColor #404575\n" +
        // Fonts
        "LabelFont SystemBold9\n" +
        "DisabledLabelFont System9\n" +
        "MenuFont SystemBold9\n" +
        "DisabledMenuFont System9\n" +
    "");

    /**
     * Same names as the color sheet but with named gray values; Color.fromString turns each value
     * into the stored int.
     */
    private static final String DEFAULT_GRAY_STYLE = new String("" +
       /// COLORS ///
        "BackgroundColor Gray15\n" +
        "ForegroundColor Black\n" +
        "FrameColor Gray10\n" +
        "LabelColor Black\n" +
        "SecondaryFrameColor Gray3\n" +
        "ShadowColor Gray5\n" +
        "TextColor #000000\n" +
        "TextOutlineColor #ffffff\n" +
        "DisabledBackgroundColor Gray15\n" +
        "DisabledForegroundColor Gray12\n" +
        "DisabledFrameColor Gray11\n" +
        "DisabledLabelColor Gray5\n" +
        "DisabledSecondaryFrameColor Gray9\n" +
        "DisabledShadowColor Gray9\n" +
        "DisabledTextColor #405065\n" +
        "DisabledTextOutlineColor #ffffff\n" +
        "FocusedBackgroundColor Black\n" +
        "FocusedForegroundColor Gray15\n" +
        "FocusedFrameColor Gray6\n" +
        "FocusedLabelColor Gray15\n" +
        "FocusedSecondaryFrameColor Black\n" +
        "FocusedShadowColor Black\n" +
        "FocusedTextColor #ffffff\n" +
        "FocusedTextOutlineColor #000000\n" +
        "LightTextColor Gray5\n" +
        "LightSelectedTextColor Gray11\n" +
        "CaretColor Black\n" +
        "DividerColor Gray11\n" +
        "PaneColor Gray12\n" +
        "ScrollBarThumbColor Gray6\n" +
        "SelectionBackgroundColor Black\n" +
        // dialog colors
        "DialogTitleTextColor Gray15\n" +
        "DialogTitleOutlineColor Gray4\n" +
        "DialogTitleFrameColor Gray9\n" +
        "DialogTitleFont SystemBoldOutline9\n" +
        "DialogFrameColor Gray9\n" +
        "AppDialogTitleFrameColor Gray13\n" +
        "SystemDialogTitleTextColor Gray15\n" +
        "SystemDialogTitleOutlineColor Gray2\n" +
        "SystemDialogTitleFrameColor Gray6\n" +
        "SystemDialogTitleFont SystemBoldOutline9\n" +
        "SystemDialogFrameColor Gray6\n" +
        "SystemErrorTitleTextColor Gray15\n" +
        "SystemErrorTitleOutlineColor Gray2\n" +
        "SystemErrorTitleFrameColor Gray6\n" +
        "SystemErrorTitleFont SystemBoldOutline9\n" +
        "SystemErrorFrameColor Gray6\n" +
        // other color stuff
        "WindowShadowColor Black\n" +
        "WindowShadowFrameColor Gray7\n" +
        "SplashScreenTextColor Gray7\n" +
        "SplashScreenTextOutlineColor Gray15\n" +
        "Foreground25Color Gray13\n" +
        "Foreground50Color Gray11\n" +
        "Foreground75Color Gray7\n" +
        "ChooserRingColor Gray12\n" +
        "ChooserSelectedRingColor Gray7\n" +
        "TitleBarBackgroundColor Gray15\n" +
        "TitleBarOverChooserBackgroundColor Gray7\n" +
        "TitleBarPillColor Gray7\n" +
        "TitleBarOverChooserPillColor Gray7\n" +
        "TitleBarTextColor Gray15\n" +
        "TitleBarTextOutlineColor Black\n" +
        "TitleBarOverChooserTextColor Gray15\n" +
        "TitleBarOverChooserTextOutlineColor Black\n" +
        "TitleBarClockColor Black\n" +
        "TitleBarClockOutlineColor Gray15\n" +
        "TitleBarOverChooserClockColor Gray15\n" +
        "TitleBarOverChooserClockOutlineColor Black\n" +
        "MenuFrameColor Gray9\n" +
        "MenuShadowColor Gray4\n" +
        "MenuShortcutColor Gray9\n" +
        // Fonts
        "LabelFont SystemBold9\n" +
        "DisabledLabelFont System9\n" +
        "MenuFont SystemBold9\n" +
        "DisabledMenuFont System9\n" +
    "");

    /**
     * Runs once during class initialization, so the choice between color and gray depends on
     * Screen.isColor() at that moment; the result is made immutable so setColor and setFont reject
     * it.
     */
    private static final Style newDefaultStyle() {
        Style style = new Style( Screen.isColor() ? DEFAULT_COLOR_STYLE : DEFAULT_GRAY_STYLE );
        style.setImmutable();
        return style;
    }

    /**
     * Holds one Event per registration, not the listeners themselves; registering the same
     * listener twice stores two events and sends both.
     */
    private static final Vector sChangedListeners = new Vector();

    public static final void registerForChanges(Listener listener) {
        synchronized( sChangedListeners )
        {
            // The Event is built once here and reused on every change notification rather than
            // created per change.
            Event listenerEntry = new Event(Event.EVENT_SYSTEM_STYLE_CHANGED);
            listenerEntry.setListener(listener);
            sChangedListeners.addElement(listenerEntry);
        }
    }

    // listeners are currently never removed
    public static final void unRegisterForChanges( Listener listener ) {
        synchronized (sChangedListeners) {
        }
    }

    /**
     * Sends each stored event while holding the Vector lock, so a concurrent registerForChanges
     * waits until the whole pass finishes.
     */
    private static final void notifyThemeChanged() {
        synchronized( sChangedListeners ) {
            int listenerCount = sChangedListeners.size();
            for(int i=0;i<listenerCount;++i) {
                Event e = (Event)sChangedListeners.elementAt(i);
                e.sendToTarget();
            }
        }
    }

    /**
     * Attribute indexes. Each value is also the position of its name in ATTRIBUTE_NAMES and the
     * pair number in mAttributes, so index n lives in slots 2n and 2n+1.
     */
    public static final int BACKGROUND_COLOR = 0;
    public static final int FOREGROUND_COLOR = 1;
    public static final int FRAME_COLOR = 2;
    public static final int LABEL_COLOR = 3;
    public static final int SECONDARY_FRAME_COLOR = 4;
    public static final int SHADOW_COLOR = 5;
    public static final int TEXT_COLOR = 6;
    public static final int TEXT_OUTLINE_COLOR = 7;
    public static final int DISABLED_BACKGROUND_COLOR = 8;
    public static final int DISABLED_FOREGROUND_COLOR = 9;
    public static final int DISABLED_FRAME_COLOR = 10;
    public static final int DISABLED_LABEL_COLOR = 11;
    public static final int DISABLED_SECONDARY_FRAME_COLOR = 12;
    public static final int DISABLED_SHADOW_COLOR = 13;
    public static final int DISABLED_TEXT_COLOR = 14;
    public static final int DISABLED_TEXT_OUTLINE_COLOR = 15;
    public static final int FOCUSED_BACKGROUND_COLOR = 16;
    public static final int FOCUSED_FOREGROUND_COLOR = 17;
    public static final int FOCUSED_FRAME_COLOR = 18;
    public static final int FOCUSED_LABEL_COLOR = 19;
    public static final int FOCUSED_SECONDARY_FRAME_COLOR = 20;
    public static final int FOCUSED_SHADOW_COLOR = 21;
    public static final int FOCUSED_TEXT_COLOR = 22;
    public static final int FOCUSED_TEXT_OUTLINE_COLOR = 23;
    public static final int LIGHT_TEXT_COLOR = 24;
    public static final int LIGHT_SELECTED_TEXT_COLOR = 25;
    public static final int CARET_COLOR = 26;
    public static final int DIVIDER_COLOR = 27;
    public static final int PANE_COLOR = 28;
    public static final int SCROLL_BAR_THUMB_COLOR = 29;
    public static final int SELECTION_BACKGROUND_COLOR = 30;
    public static final int DIALOG_TITLE_TEXT_COLOR = 31;
    public static final int DIALOG_TITLE_FRAME_COLOR = 32;
    public static final int DIALOG_TITLE_OUTLINE_COLOR = 33;
    /**
     * A font attribute placed inside the run of colors; its type is font because its name ends in
     * "Font", not because of where it falls in the numbering.
     */
    public static final int DIALOG_TITLE_FONT = 34;
    public static final int DIALOG_FRAME_COLOR = 35;
    public static final int APP_DIALOG_TITLE_FRAME_COLOR = 36;
    public static final int SYSTEM_DIALOG_TITLE_TEXT_COLOR = 37;
    public static final int SYSTEM_DIALOG_TITLE_FRAME_COLOR = 38;
    public static final int SYSTEM_DIALOG_TITLE_OUTLINE_COLOR = 39;
    public static final int SYSTEM_DIALOG_TITLE_FONT = 40;
    public static final int SYSTEM_DIALOG_FRAME_COLOR = 41;
    public static final int SYSTEM_ERROR_TITLE_TEXT_COLOR = 42;
    public static final int SYSTEM_ERROR_TITLE_FRAME_COLOR = 43;
    public static final int SYSTEM_ERROR_TITLE_OUTLINE_COLOR = 44;
    public static final int SYSTEM_ERROR_TITLE_FONT = 45;
    public static final int SYSTEM_ERROR_FRAME_COLOR = 46;
    public static final int WINDOW_SHADOW_COLOR = 47;
    public static final int WINDOW_SHADOW_FRAME_COLOR = 48;
    public static final int SPLASH_SCREEN_TEXT_COLOR = 49;
    public static final int SPLASH_SCREEN_TEXT_OUTLINE_COLOR = 50;
    public static final int FOREGROUND25_COLOR = 51;
    public static final int FOREGROUND50_COLOR = 52;
    public static final int FOREGROUND75_COLOR = 53;
    public static final int CHOOSER_RING_COLOR = 54;
    public static final int CHOOSER_SELECTED_RING_COLOR = 55;
    /**
     * Each over-chooser constant must stay exactly one above its base constant, because the
     * title-bar getters compute it as base+1.
     */
    public static final int TITLE_BAR_BACKGROUND_COLOR = 56;
    public static final int TITLE_BAR_OVER_CHOOSER_BACKGROUND_COLOR = 57;
    public static final int TITLE_BAR_PILL_COLOR = 58;
    public static final int TITLE_BAR_OVER_CHOOSER_PILL_COLOR = 59;
    public static final int TITLE_BAR_TEXT_COLOR = 60;
    public static final int TITLE_BAR_OVER_CHOOSER_TEXT_COLOR = 61;
    public static final int TITLE_BAR_TEXT_OUTLINE_COLOR = 62;
    public static final int TITLE_BAR_OVER_CHOOSER_TEXT_OUTLINE_COLOR = 63;
    public static final int TITLE_BAR_CLOCK_COLOR = 64;
    public static final int TITLE_BAR_OVER_CHOOSER_CLOCK_COLOR = 65;
    public static final int TITLE_BAR_CLOCK_OUTLINE_COLOR = 66;
    public static final int TITLE_BAR_OVER_CHOOSER_CLOCK_OUTLINE_COLOR = 67;
    public static final int MENU_FRAME_COLOR = 68;
    public static final int MENU_SHADOW_COLOR = 69;
    public static final int MENU_SHORTCUT_COLOR = 70;

    public static final int LABEL_FONT = 71;
    public static final int DISABLED_LABEL_FONT = 72;
    public static final int MENU_FONT = 73;
    public static final int DISABLED_MENU_FONT = 74;

    /**
     * Must name the highest attribute constant; adding an attribute after it without updating this
     * leaves the array too short for the new index.
     */
    private static final int LAST_ATTRIBUTE = DISABLED_MENU_FONT;
    /**
     * 75 attributes, so mAttributes holds 150 ints.
     */
    private static final int NUM_ATTRIBUTES = LAST_ATTRIBUTE+1;

    private static final String ATTRIBUTE_NAMES[] = {
        // must match constants above in order!
        "BackgroundColor",
        "ForegroundColor",
        "FrameColor",
        "LabelColor",
        "SecondaryFrameColor",
        "ShadowColor",
        "TextColor",
        "TextOutlineColor",
        "DisabledBackgroundColor",
        "DisabledForegroundColor",
        "DisabledFrameColor",
        "DisabledLabelColor",
        "DisabledSecondaryFrameColor",
        "DisabledShadowColor",
        "DisabledTextColor",
        "DisabledTextOutlineColor",
        "FocusedBackgroundColor",
        "FocusedForegroundColor",
        "FocusedFrameColor",
        "FocusedLabelColor",
        "FocusedSecondaryFrameColor",
        "FocusedShadowColor",
        "FocusedTextColor",
        "FocusedTextOutlineColor",
        "LightTextColor",
        "LightSelectedTextColor",
        "CaretColor",
        "DividerColor",
        "PaneColor",
        "ScrollBarThumbColor",
        "SelectionBackgroundColor",
        "DialogTitleTextColor",
        "DialogTitleFrameColor",
        "DialogTitleOutlineColor",
        "DialogTitleFont",
        "DialogFrameColor",
        "AppDialogTitleFrameColor",
        "SystemDialogTitleTextColor",
        "SystemDialogTitleFrameColor",
        "SystemDialogTitleOutlineColor",
        "SystemDialogTitleFont",
        "SystemDialogFrameColor",
        "SystemErrorTitleTextColor",
        "SystemErrorTitleFrameColor",
        "SystemErrorTitleOutlineColor",
        "SystemErrorTitleFont",
        "SystemErrorFrameColor",
        "WindowShadowColor",
        "WindowShadowFrameColor",
        "SplashScreenTextColor",
        "SplashScreenTextOutlineColor",
        "Foreground25Color",
        "Foreground50Color",
        "Foreground75Color",
        "ChooserRingColor",
        "ChooserSelectedRingColor",
        "TitleBarBackgroundColor",
        "TitleBarOverChooserBackgroundColor",
        "TitleBarPillColor",
        "TitleBarOverChooserPillColor",
        "TitleBarTextColor",
        "TitleBarOverChooserTextColor",
        "TitleBarTextOutlineColor",
        "TitleBarOverChooserTextOutlineColor",
        "TitleBarClockColor",
        "TitleBarOverChooserClockColor",
        "TitleBarClockOutlineColor",
        "TitleBarOverChooserClockOutlineColor",
        "MenuFrameColor",
        "MenuShadowColor",
        "MenuShortcutColor",
        "LabelFont",
        "DisabledLabelFont",
        "MenuFont",
        "DisabledMenuFont" };

    /**
     * Static fields initialize in textual order, so this must follow ATTRIBUTE_NAMES, the font
     * name arrays and both stylesheet strings, which the stylesheet constructor reads while
     * building the default.
     */
    private static final Style DEFAULT_STYLE = newDefaultStyle();

    /**
     * Even slots hold the type code (0 unset, 1 color, 2 font); odd slots hold the color int or
     * the FONT_NAMES position.
     */
    private int[] mAttributes;
    private boolean mImmutable;

    /**
     * A separate mutable copy of the immutable default, placed after DEFAULT_STYLE so that style
     * exists when this copy is made; setSystemStyle overwrites this instance in place.
     */
    private static Style sSystemStyle = new Style(DEFAULT_STYLE);
    
    /**
     * Public names for the type codes returned by getAttributeType.
     */
    public static final int ATTRIBUTE_COLOR = TYPE_COLOR;
    public static final int ATTRIBUTE_FONT = TYPE_FONT;

    public static final int BUTTON_CORNER_SIZE = 5;
    public static final int PICKER_CORNER_SIZE = 3;

    /**
     * Consecutive values 0 to 3 selecting the cases of the arrow drawing switches; any other value
     * makes them throw UIException.
     */
    public final static int DIRECTION_UP        = 0;
    public final static int DIRECTION_DOWN      = DIRECTION_UP+1;
    public final static int DIRECTION_LEFT      = DIRECTION_DOWN+1;
    public final static int DIRECTION_RIGHT     = DIRECTION_LEFT+1;

    public final static int SCROLL_ARROW_WIDTH = 5;
    public final static int SCROLL_ARROW_HEIGHT = 3;

    /**
     * One slot per FONT_NAMES entry, left null until first use. Its late position in
     * initialization order is harmless because parsing a stylesheet stores only font positions and
     * never reads this cache.
     */
    private static Font sFonts[] = new Font[FONT_NAMES.length];

    /**
     * Every slot starts at zero, so until assigned each attribute has type 0 and getColor or
     * getFont on it throws UIException.
     */
    private final void initAttributes() {
        // each attribute takes two slots: type, then value
        mAttributes = new int[NUM_ATTRIBUTES*2];
        mImmutable = false;
    }

    /**
     * Copies the prototype's slots but not its immutable flag, so a copy of the immutable default
     * is mutable.
     */
    public Style (Style proto) {
        initAttributes();
        assign(proto);
    }

    /**
     * Takes a snapshot of the current system style; later setSystemStyle calls do not change a
     * style made this way.
     */
    public Style(){
        initAttributes();
        assign(sSystemStyle);
    }

    /**
     * Parses "Name Value" pairs separated by spaces or newlines. A null sheet throws
     * NullPointerException, and other whitespace such as tabs or carriage returns is kept as part
     * of a token.
     */
    public Style(String styleSheet) {
        initAttributes();
        // now, parse the stylesheet...

        // For stylesheets, the spec looks at tokens in pairs,
        // at least in theory. So, write a localized parser
        int len = styleSheet.length();
        StringBuffer buf = new StringBuffer(50);
        char c;
        boolean lastSpace = true;
        // odd alternates between key (1) and value (0), and entryNum holds the key's attribute
        // index until its value arrives, or -1 when there is none.
        for (int i = 0, odd = 0, entryNum = -1; i < len; ++i) {
            c = styleSheet.charAt(i);
            if ((c == ' ') || (c == '\n')) {
                // lastSpace collapses runs of separators, so "A  B" yields two tokens instead of
                // an empty one between the spaces.
                if (!lastSpace) {
                    // OK, if we're here, we've found the end of a key or value.
                    // Based on whether or not we're parsing even or odd tokens,
                    // determine what to do.
                    ++odd;  // increment odd!
                    // Trace for "LabelColor #000000\n": the space gives odd=1, so "LabelColor"
                    // becomes entryNum 3; the newline gives odd=0, so "#000000" is stored as the
                    // value of attribute 3.
                    odd = odd % 2;
                    String innerStr = buf.toString();
                    int type = 0;
                    switch(odd) {
                        case 0:
                            // this is an even token, so update the attribute
                            if (entryNum!= -1) {  // paired attributes!
                                String n = attributeToString(entryNum);
                                // The type comes from the name's suffix, so a new attribute name
                                // must end in "Color" or "Font" to parse.
                                if (n.endsWith("Color")) {
                                    type = ATTRIBUTE_COLOR;
                                } else if (n.endsWith("Font")) {
                                    type = ATTRIBUTE_FONT;
                                } else {
                                    type = -1;
                                }
                                // entryNum is reset after use so that a value can only be applied
                                // once, to the key read just before it.
                                updateAttribute(entryNum, type, innerStr);
                                entryNum = -1;
                            }
                            break;
                        case 1:
                            // this is an odd token, so it's the key.
                            entryNum = stringToAttribute(innerStr);
                            // An unknown key leaves entryNum at -1, so its value token is still
                            // read and then discarded, and the pairing of later entries stays in
                            // step.
                            if (entryNum == -1) {
                                DEBUG.p("Invalid attribute '"+buf+"'");
                            }
                            break;
                        default:
                            break;
                    }
                    // Clearing happens only after the token has been used, which is why the debug
                    // message above can still print it from buf.
                    buf.setLength(0);
                    lastSpace = true;
                }
            } else {
                // Any character that is not a space or a newline extends the current token,
                // including '#' and digits of color values.
                buf.append(c);
                lastSpace = false;
            }
        }
    }

};
