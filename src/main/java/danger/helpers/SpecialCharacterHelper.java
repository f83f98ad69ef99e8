/*
 * Pops up a window listing alternative characters for a base key in a single row, one row per set,
 * plus a recent row and a favorites row that all instances share. Keys, digit shortcuts and widget
 * events move the selection between rows and sets. Accepting a character sends it to the target
 * EditText as a key-down event and moves it to the front of the recent list. switchBaseCharacter
 * is the hub: it picks the set, points mRow and mTitle at it and resizes the window. A hover timer
 * turns on a hex code display for the selected character after a pause, and any movement resets
 * it.
 */
package danger.helpers;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.ResourceIDs;
import danger.app.Timer;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.system.Settings;
import danger.system.Strings;
import danger.ui.Bitmap;
import danger.ui.EditText;
import danger.ui.Font;
import danger.ui.Pen;
import danger.ui.Rect;
import danger.ui.Screen;
import danger.ui.Window;

public class SpecialCharacterHelper extends Window
    implements SystemStrings, BitmapIDs, ResourceIDs
{
    /**
     * Shared by every instance and never null once loadFavorites has run. Each array has
     * NUM_FAVORITES slots, and '\0' marks an empty slot that paints as '-'. Only sFavorites is
     * written back through Settings.
     */
    protected static char[] sRecent;
    protected static char[] sFavorites;

    protected static String sRecentTitle;
    protected static String sFavoriteTitle;

    protected static Bitmap sLeftArrow;
    protected static Bitmap sRightArrow;

    /**
     * Lookup for makeHex: a nibble value 0 to 15 indexes its uppercase hex digit.
     */
    private static final char sHexChars[] = { '0', '1', '2', '3', '4', '5',
                                              '6', '7', '8', '9', 'A', 'B',
                                              'C', 'D', 'E', 'F' };

    private static final String ALL_SHORTCUT = "\uf007A";

    protected static final int NUM_FAVORITES = 10;

    protected static final int OVERHANG = 4;
    protected static final int CORNER_RADIUS = 3;

    /**
     * Indexed by set number so deltaSet can turn a set index back into a key for
     * switchBaseCharacter; entry k is a key that maps to set k there.
     */
    private static final char ROW_KEYS[] = {
        'a', 'e', 'i', 'o', 'u', 'y', 'c', 'n',
        'A', 'E', 'I', 'O', 'U', 'Y', 'C', 'N',
        '$', ',', '*', '@', ' ', '|'
    };

    /**
     * Set indices into mCharacterTables; rows 0 to 19 come from the loaded tables, while
     * FAVORITES_ROW and RECENT_ROW point mRow at the static arrays instead.
     */
    private static final int ROW_a = 0;
    private static final int ROW_e = 1;
    private static final int ROW_i = 2;
    private static final int ROW_o = 3;
    private static final int ROW_u = 4;
    private static final int ROW_y = 5;
    private static final int ROW_c = 6;
    private static final int ROW_n = 7;
    private static final int ROW_A = 8;
    private static final int ROW_E = 9;
    private static final int ROW_I = 10;
    private static final int ROW_O = 11;
    private static final int ROW_U = 12;
    private static final int ROW_Y = 13;
    private static final int ROW_C = 14;
    private static final int ROW_N = 15;
    private static final int CURRENCY_ROW = 16;
    private static final int PUNCTUATION_ROW = 17;
    private static final int MATH_ROW = 18;
    private static final int MISC_ROW = 19;
    private static final int FAVORITES_ROW = 20;
    private static final int RECENT_ROW = 21;
    private static final int NUM_SETS = 22;

    protected static final int HOVER_TIMER_DELAY = 2 * 1000;	// 2 seconds

    protected static final int BORDER_THICKNESS = 2;
    protected static final int INSET_THICKNESS = 1;
    protected static final int SHADOW_THICKNESS = 2;

    protected static final int HEADER_HEIGHT = 16;
    protected static final int FOOTER_HEIGHT = 15;
    protected static final int LINE_HEIGHT = 15;
    protected static final int DIVIDER_HEIGHT = 5;

    /**
     * Pixel width of the character column, used for window width, highlight bounds and title
     * centering.
     */
    protected int mRowWidth;
    protected EditText mText;
    protected String mTitle;
    private char mBaseChar;	// The base key (a, n, etc.) depressed
    protected char mRow[];	// A single row of chars - the following set.
    protected int mSet;		// The row set showing
    /**
     * Selected entry, from 0 to mRow.length; the value mRow.length selects the "All" footer
     * instead of a character.
     */
    protected int mColumn;
    /**
     * Four-char buffer filled by makeHex and drawn while the code is shown, reused across paints
     * to avoid allocation.
     */
    protected char mHex[];

    /**
     * Scratch rectangles reused by paint and drawFrame; drawFrame also uses mWorkRect to save and
     * restore its rectangle around drawTitle.
     */
    protected Rect mWorkRect;
    protected Rect mWorkRect2;

    /**
     * mShowCode is the timed display set by the hover timer; mAlwaysShowCode is the sticky toggle
     * from the 'i' shortcut and wins over mShowCode when painting.
     */
    protected boolean mShowCode;
    protected boolean mAlwaysShowCode;
    protected Timer mHoverTimer;

    /**
     * One char array per set, loaded from a resource string array; the row index of each string
     * lines up with the ROW_ constants.
     */
    protected char mCharacterTables[][];

    /**
     * Order matters: the tables, the recent and favorites rows and their titles must exist and the
     * hover timer must be running before switchBaseCharacter, since it indexes mCharacterTables,
     * may show the recent or favorites row, and adjustHeight resets the timer.
     */
    private final void initCommon(EditText text, char baseChar)
    {
        // -1 means no set yet, which lets switchBaseCharacter fall back to searching the tables
        // for an unknown starting character.
        mSet = -1;
        mColumn = -1;
        mRowWidth = 50;

        loadCharacterTable();

	// The static lists and bitmaps load once per process; later instances reuse them.
	if (sRecent == null) {
            loadFavorites();
        }
        if (sLeftArrow == null) {
            sLeftArrow = Bitmaps.get(ID_NAV_ARROW_LEFT);
            sRightArrow = Bitmaps.get(ID_NAV_ARROW_RIGHT);
            sFavoriteTitle = Strings.get(-9372);
            sRecentTitle = Strings.get(-9373);
        }

        mHoverTimer = new Timer(HOVER_TIMER_DELAY, true, this);
        mHoverTimer.start();
        switchBaseCharacter(baseChar);
        // Width sums the border, insets, character column, shadows and overhang: 2 + 1 + 50 + 1 +
        // 2 + 2 + 4 = 62 pixels.
        setWidth(BORDER_THICKNESS + INSET_THICKNESS + mRowWidth + INSET_THICKNESS +
                 SHADOW_THICKNESS + SHADOW_THICKNESS + OVERHANG);
        centerHorizontal();

        mText = text;
    }

    /**
     * Shortcut keys: 'i' toggles the sticky code display, 'n' adds the selected character to
     * favorites and closes only if it was added, 'a' swaps this popup for the full character grid.
     */
    public boolean eventShortcut(char key, Event event)
    {
        if (key == 'i') {
            mAlwaysShowCode = !mAlwaysShowCode;
            mShowCode = mAlwaysShowCode;
            mHoverTimer.resetDelay(HOVER_TIMER_DELAY);
            invalidate();
            return true;
        }

        if (key == 'n') {
            if (addFavorite()) {
                hide();
            }
            return true;
        }

        if (key == 'a') {
            (new SpecialCharacterGrid(mText)).show();
            hide();
            return true;
        }

        return super.eventShortcut(key, event);
    }

    public boolean eventKeyDown(char key, Event event)
    {
        // Digits map straight to a row: '1' selects index 0, '0' selects index 9.
        int column = shortcutToIndex(key);

        if (key == ' ' && mSet == FAVORITES_ROW) {
            key = '|';	// show recent
        }

        // Backspace is consumed on every set, but deleteFavorite only changes anything on the
        // favorites row.
        if (key == '\b') {
            deleteFavorite();
            return true;
        }

        if (column != -1) {
            // A digit past the end of a short row picks nothing, yet the popup still closes.
            if (column < mRow.length) {
                acceptKey(mRow[column]);
            }
            hide();
        } else {
            // Any other key may switch sets; keys that leave the set unchanged return false so the
            // event goes on unhandled.
            if (switchBaseCharacter(key)) {
                invalidate();
                return true;
            }
        }

        return false;
    }

    public boolean eventKeyUp(char key, Event event) {
        // Enter accepts the selected character, or opens the full grid when the footer is
        // selected.
        if (key == '\r' || key == '\n') {
            if (mColumn < mRow.length) {
                acceptKey(mRow[mColumn]);
            } else {
                (new SpecialCharacterGrid(mText)).show();
            }
            hide();
            return true;
        }

        return false;
    }

    public boolean eventWidgetDown(int type, Event event) {
        // Codes -10 and -1 move the selection by the event's wheel count, -6 and -8 move it by one
        // row, and -5 and -7 step to the previous or next set.
        switch (type) {
            case -10:
            case -1:
                deltaColumn(event.getWheelCount());
                return true;
            case -6:
                deltaColumn(-1);
                return true;
            case -5:
                deltaSet(-1);
                return true;
            case -8:
                deltaColumn(1);
                return true;
            case -7:
                deltaSet(1);
                return true;
        }

        return super.eventWidgetDown(type, event);
    }

    /**
     * The wheel count is applied here with its sign negated, unlike in eventWidgetDown; -2 accepts
     * the selection or opens the grid, -3 just closes.
     */
    public boolean eventWidgetUp(int type, Event event) {
        switch (type) {
            case -2:
                if (mColumn < mRow.length) {
                    acceptKey(mRow[mColumn]);
                } else {
                    (new SpecialCharacterGrid(mText)).show();
                }
                hide();
                return true;

            case -10:
            case -1:
                deltaColumn(-event.getWheelCount());
                return true;

            case -3:
                hide();
                return true;
        }

        return super.eventWidgetUp(type, event);
    }

    public final void hide() {
        // Stopping the timer keeps it from firing into a hidden window.
        if (mHoverTimer != null) {
            mHoverTimer.stop();
        }
        super.hide();
    }

    /**
     * Wraps around the sets: from set 21 with delta 1, index 22 becomes 0 and ROW_KEYS[0] = 'a'
     * selects the first table.
     */
    protected void deltaSet(int delta) {
        int column = mSet + delta;
        while (column >= NUM_SETS) {
            column -= NUM_SETS;
        }
        while (column < 0) {
            column += NUM_SETS;
        }
        mColumn = 0;
        switchBaseCharacter(ROW_KEYS[column]);

        adjustPosition();

        invalidate();
    }

    /**
     * Clamps to 0 through mRow.length, so scrolling past the last character lands on the footer
     * rather than wrapping.
     */
    protected void deltaColumn(int delta) {
        mColumn += delta;

        if (mColumn < 0) {
            mColumn = 0;
        }
        if (mColumn >= mRow.length) {
            mColumn = mRow.length;
        }

        adjustPosition();

        invalidate();
    }

    /**
     * Maps a key to a set and, if the set changes, points mRow and mTitle at it, resets the
     * selection and resizes; returns false when the set stays the same, so callers skip the
     * repaint.
     */
    private final boolean switchBaseCharacter(char baseChar) {
        int row = mSet;

        switch (baseChar) {
        case 'a':
            row = ROW_a;
            break;
        case 'A':
            row = ROW_A;
            break;
        case 'e':
            row = ROW_e;
            break;
        case 'E':
            row = ROW_E;
            break;
        case 'i':
            row = ROW_i;
            break;
        case 'I':
            row = ROW_I;
            break;
        case 'o':
            row = ROW_o;
            break;
        case 'O':
            row = ROW_O;
            break;
        case 'u':
            row = ROW_u;
            break;
        case 'U':
            row = ROW_U;
            break;
        case 'y':
            row = ROW_y;
            break;
        case 'Y':
            row = ROW_Y;
            break;
        case 'c':
            row = ROW_c;
            break;
        case 'C':
            row = ROW_C;
            break;
        case 'n':
            row = ROW_n;
            break;
        case 'N':
            row = ROW_N;
            break;
        case '$':
            row = CURRENCY_ROW;
            break;
        case ',':
        case '.':
        case '!':
        case '?':
            row = PUNCTUATION_ROW;
            break;
        case '#':
        case '%':
            row = MATH_ROW;
            break;
        case '@':
            row = MISC_ROW;
            break;
        // Space goes to the favorites row only from the recent row; from any other set it goes to
        // recent.
        case ' ':
            // Toggle favorites
            if (mSet  == RECENT_ROW) {
                row = FAVORITES_ROW;
            } else {
                row = RECENT_ROW;
            }
            break;
        case '*':
            row = MATH_ROW;
            break;
        case '/':
            row = MATH_ROW;
            break;
        case '|':
            row = RECENT_ROW;
            break;
        default:
            // Unknown keys are ignored after the first set is chosen. On first use the tables are
            // searched for the character, and if it is absent the popup opens on the 'a' row.
            if (mSet == -1) {
                row = rowFromSpecialChar(baseChar);
                if (row == -1) {
                    row = 0;
                    baseChar = 'a';
                }
            }
        }

        if (row == mSet) {
            return false;
        }

        mColumn = 0;
        mSet = row;
        mBaseChar = baseChar;

        // The recent and favorites rows alias the static arrays, so deleteFavorite's edits show at
        // once without reassigning mRow.
        if (mSet == RECENT_ROW) {
            mTitle = sRecentTitle;
            mRow = sRecent;
        } else if (mSet == FAVORITES_ROW) {
            mTitle = sFavoriteTitle;
            mRow = sFavorites;
        } else {
            mTitle = String.valueOf(mBaseChar);
            mRow = mCharacterTables[mSet];
        }

        adjustHeight();

        return true;
    }

    /**
     * Returns the index of the first table containing key, or -1; within a table it scans from the
     * end, which does not affect the result.
     */
    private final int rowFromSpecialChar(char key)
    {
        char set[];
        int count = mCharacterTables.length;

        for (int i = 0; i < count; i++) {
            set = mCharacterTables[i];
            for (int j = set.length; --j >= 0; ) {
                char c = set[j];
                if (key == c) {
                    return i;
                }
            }
        }

        return -1;
    }

    protected void adjustHeight() {
        // Header, one line per entry, footer, divider and shadows: with 10 entries the height is 2
        // + 16 + 150 + 15 + 5 + 2 + 2 = 192.
        int height = BORDER_THICKNESS + HEADER_HEIGHT +

                     mRow.length * LINE_HEIGHT + FOOTER_HEIGHT +

                     DIVIDER_HEIGHT + SHADOW_THICKNESS + SHADOW_THICKNESS;

        mShowCode = false;
        mHoverTimer.resetDelay(HOVER_TIMER_DELAY);
        setHeight(height);
    }

    /**
     * Windows that fit are pinned to the top. Taller ones show the top edge while the selection is
     * in the first half of the row and align their bottom with the screen otherwise. For 30 rows,
     * column 15 keeps top 0 and column 16 moves the window up.
     */
    private final void adjustPosition() {
        int screenHeight = Screen.getHeight();

        mShowCode = false;
        mHoverTimer.resetDelay(HOVER_TIMER_DELAY);

        if (getHeight() <= screenHeight) {
            setTop(0);
            return;
        }

        // A right shift by one halves the row length, so a row of 7 keeps the top position through
        // column 3.
        if (mColumn <= (mRow.length >> 1)) {
            setTop(0);
        } else {
            setTop(screenHeight - getHeight());
        }
    }

    /**
     * Respond to hover timer by showing the code of the selected character.
     */
    public final boolean receiveEvent(Event event) {
        // The first tick stops the timer and repaints with the code shown; later movement clears
        // mShowCode again through adjustHeight or adjustPosition.
        if (event.type == Event.EVENT_TIMER) {
            if (!mShowCode) {
                mHoverTimer.stop();
                mShowCode = true;
                invalidate();
            } else {
                mShowCode = true;
            }
            return true;
        }
        return super.receiveEvent(event);
    }

    public void paint(Pen pen) {
        Font font = Font.findBoldSystemFont();
        int count = mRow.length;

        pen.push();
            drawFrame(pen);
        pen.pop();

        Rect bounds = getBounds(mWorkRect);

        // The character column starts below the border and header and inside the inset; bounds
        // then moves down one LINE_HEIGHT per entry.
        bounds.top += BORDER_THICKNESS + HEADER_HEIGHT;
        bounds.left += BORDER_THICKNESS + INSET_THICKNESS;
        bounds.right = bounds.left + mRowWidth;
        bounds.bottom = bounds.top + LINE_HEIGHT;

        pen.setFont(font);
        int i;
        for (i = 0; i < count; i++) {
            char c = mRow[i];
            if (i == mColumn) {
                pen.setColor(mStyle.getColor(30));
                // With no code to show, or on an empty slot, the highlight fits the column;
                // otherwise it extends past the right edge to make room for the hex text.
                if (!mShowCode && !mAlwaysShowCode || c == '\0') {
                    pen.fillRoundRect(bounds, CORNER_RADIUS, CORNER_RADIUS);
                } else {
                    pen.fillRoundRect(bounds.left, bounds.top,
                            bounds.right + CORNER_RADIUS + SHADOW_THICKNESS + SHADOW_THICKNESS + OVERHANG, bounds.bottom, CORNER_RADIUS, CORNER_RADIUS);
                    pen.setColor(16777215);
                    pen.setSize(2, 1);
                    pen.drawLine(bounds.left + 26, bounds.top, bounds
                            .left + 19, bounds.top + 7);
                    pen.drawLine(bounds.left + 27, bounds.top + 15,
                            bounds.left + 19, bounds.top + 7);
                    pen.setSize(1, 1);
                }
                pen.setColor(mStyle.getLabelColor(true));
            } else {
                pen.setColor(mStyle.getColor(27));
                // Unselected rows get a short separator line under the glyph instead of a
                // highlight.
                pen.drawLine(bounds.left + SHADOW_THICKNESS + SHADOW_THICKNESS, bounds.top + LINE_HEIGHT,
                        bounds.left + 22, bounds.top + LINE_HEIGHT);
                pen.setColor(mStyle.getLabelColor(false));
            }
            if (c == '\0') {
                c = '-';
            }

            pen.drawChar(bounds.left + 7, bounds.top + 13, c);

            // The code replaces the digit shortcut on the selected row; only the first ten rows
            // have digit shortcuts.
            if (i == mColumn && c != '\0' && (mShowCode || mAlwaysShowCode)) {
                makeHex(c);
                pen.drawText(bounds.left + 28, bounds.top + 12, mHex, 0,
                        4);
            } else if (i <= 9) {
                pen.setColor(mStyle.getLightTextColor(i == mColumn));
                pen.drawChar(bounds.left + (50 - 10), bounds.top + 13, indexToShortcut(i));
            }

            bounds.translate(0, LINE_HEIGHT);
        }

        // After the loop i equals mRow.length, so the footer is highlighted exactly when mColumn
        // selects it.
        drawFooter(pen, bounds, i == mColumn);
    }

    private final char indexToShortcut(int index)
    {
        // Inverse of shortcutToIndex: index 0 gives '1' and index 9 gives '0'.
        return (char) ((((index + 1) % 10) + '0'));
    }

    private final int shortcutToIndex(char c)
    {
        // char is unsigned, so a key below '0' wraps to a large value and fails the c > 9 test
        // rather than c < 0.
        c -= '0';
        if (c < 0 || c > 9) {
            return -1;
        }

        return (c + 9) % 10;
    }

    protected void drawFrame(Pen pen) {
        // Draws nested rounded rectangles from the outside in: a thick outer ring, a border ring,
        // the filled header panel with its title, then the body background below HEADER_HEIGHT.
        Rect r = getBounds(mWorkRect2);
        r.right -= OVERHANG;

        pen.setColor(mStyle.getColor(47));
        r.inset(BORDER_THICKNESS + INSET_THICKNESS);
        pen.setSize(BORDER_THICKNESS + INSET_THICKNESS,
                    BORDER_THICKNESS + INSET_THICKNESS);
        pen.drawRoundRect(r, CORNER_RADIUS, CORNER_RADIUS);

        r.left -= BORDER_THICKNESS;
        r.top -= BORDER_THICKNESS;
        r.right -= INSET_THICKNESS;
        r.bottom -= INSET_THICKNESS;

        pen.setSize(BORDER_THICKNESS, BORDER_THICKNESS);

        pen.setColor(mStyle.getColor(35));
        pen.drawRoundRect(r, CORNER_RADIUS, CORNER_RADIUS);
        pen.setSize(1, 1);

        r.left += BORDER_THICKNESS;
        r.top += BORDER_THICKNESS;
        r.right -= INSET_THICKNESS;
        r.bottom -= INSET_THICKNESS;

        pen.setColor(mStyle.getColor(32));
        pen.fillRoundRect(r, CORNER_RADIUS, CORNER_RADIUS);

        pen.setColor(mStyle.getColor(31));
        pen.setTextOutlineColor(mStyle.getColor(33));
        // Saving r in mWorkRect keeps the body rectangle intact whatever drawTitle does to r.
        mWorkRect.setTo(r);
        drawTitle(pen, mStyle.getFont(34), r);
        r.setTo(mWorkRect);

        r.left += INSET_THICKNESS;
        r.right -= INSET_THICKNESS;
        r.top += HEADER_HEIGHT;

        pen.setColor(mStyle.getBackgroundColor(false));
        pen.fillRoundRect(r, CORNER_RADIUS, CORNER_RADIUS);
    }

    protected void drawTitle(Pen pen, Font font, Rect r) {
        pen.drawBitmap(3, 6, sLeftArrow);
        // The arrows sit at the two ends of the title bar, with the right one placed by its own
        // width inside the character column.
        pen.drawBitmap(4 + mRowWidth - 3 - sRightArrow.getWidth(), 6, sRightArrow);

        pen.drawText(2 + r.left + ((mRowWidth - font.getWidth(mTitle)) >> 1),
                     r.top + font.getAscent() + 2, mTitle);
    }

    /**
     * Draws the divider line, then the "All" entry with its shortcut label aligned right,
     * highlighted when inFocus.
     */
    private final void drawFooter(Pen pen, Rect r, boolean inFocus) {
        r.left += INSET_THICKNESS;
        r.right -= INSET_THICKNESS;

        pen.setColor(mStyle.getColor(27));
        pen.drawLine(r.left, r.top + CORNER_RADIUS, r.right, r.top + CORNER_RADIUS);
	r.translate(0, DIVIDER_HEIGHT);

        if (inFocus) {
            pen.setColor(mStyle.getColor(30));
            pen.fillRoundRect(r.left, r.top, r.right, r.bottom - CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS);
            pen.setColor(mStyle.getLabelColor(true));
        } else {
            pen.setColor(mStyle.getLabelColor(false));
        }

        pen.drawText(r.left + 2, r.bottom - 4, "All");
        pen.setColor(mStyle.getLightTextColor(inFocus));
        pen.drawText(r.right - pen.getFont().getWidth(ALL_SHORTCUT) - 1,
                     r.bottom - 4, ALL_SHORTCUT);
    }

    protected final void acceptKey(char key) {
        // Builds a fresh recent list with key first, followed by the old entries minus any copy of
        // key, cut to NUM_FAVORITES. For example, accepting y on [x, y, z] gives [y, x, z].
        char recent[] = new char[NUM_FAVORITES];

        recent[0] = key;
        int toSet = 1;

        for (int i = 0; i < NUM_FAVORITES && toSet < recent.length; i++) {
            if (sRecent[i] != key) {
                recent[toSet++] = sRecent[i];
            }
        }

        sRecent = recent;
	mText.sendEvent(new Event(Event.EVENT_KEY_DOWN, key));
    }

    /**
     * Returns true only when a new character was stored and saved; the footer, empty slots,
     * duplicates and a full list all return false.
     */
    protected boolean addFavorite() {
        // Can't add from favorites row
        if (mSet == FAVORITES_ROW) {
            return false;
        }

        // Nothing to add when the footer is selected
        if (mColumn >= mRow.length) {
            return false;
        }

        char key = mRow[mColumn];
        if (key == '\0') {
            return false;
        }

        for (int i = 0; i < NUM_FAVORITES; i++) {
            if (sFavorites[i] == key) {
                return false;
            }
        }

        // The first '\0' slot is filled, so a hole left by deleteFavorite is reused before later
        // slots.
        int slot = 0;
        for (slot = 0; slot < NUM_FAVORITES; slot++) {
            if (sFavorites[slot] == '\0') {
                break;
            }
        }

        if (slot == NUM_FAVORITES) {
            return false;
        }

        sFavorites[slot] = key;

        Settings.setInputMethodFavorites(sFavorites);

        return true;
    }

    /**
     * Clears the slot in place instead of compacting, so other favorites keep their digit
     * shortcuts.
     */
    public final void deleteFavorite() {
        if (mSet != FAVORITES_ROW || mColumn >= sFavorites.length) {
            return;
        }

        sFavorites[mColumn] = '\0';

        Settings.setInputMethodFavorites(sFavorites);

        invalidate();
    }

    protected final void makeHex(char c) {
        // Four nibbles from the most significant down: 'A' (0x0041) gives "0041".
        mHex[0] = sHexChars[(c >> 12) & 15];
        mHex[1] = sHexChars[(c >> 8) & 15];
        mHex[2] = sHexChars[(c >> 4) & 15];
        mHex[3] = sHexChars[(c) & 15];
    }

    private final void loadCharacterTable()
    {
        // Each resource string becomes one set's char array.
        String[] sets = Strings.getArray(-11000);
        mCharacterTables = new char[sets.length][];
        for (int i = 0; i < sets.length; i++) {
            mCharacterTables[i] = new char[sets[i].length()];
            sets[i].getChars(0, sets[i].length(), mCharacterTables[i], 0);
        }
    }

    protected final void loadFavorites() {

        String chars = Settings.getInputMethodFavorites();

        // recent starts empty on every load; favorites take at most the first NUM_FAVORITES saved
        // characters, and the rest stay '\0'.
        sRecent = new char[NUM_FAVORITES];
        sFavorites = new char[NUM_FAVORITES];

        int len = Math.min(NUM_FAVORITES, chars.length());
        chars.getChars(0, len, sFavorites, 0);
    }

    public static final int getMaxFavorites()
    {
        return NUM_FAVORITES;
    }

    // Allocates the title and the work buffers used while painting.
    private final void initFields()
    {
        mTitle = "";
        mHex = new char[4];
        mWorkRect = new Rect();
        mWorkRect2 = new Rect();
    }

    /**
     * Sets up only the title and buffers; initCommon is not run, so the tables, mRow, mHoverTimer
     * and mText stay null.
     */
    protected SpecialCharacterHelper () {
        initFields();
    }

    /**
     * Opens on the 'a' row.
     */
    public SpecialCharacterHelper (EditText text) {
        initFields();
        initCommon(text, 'a');
    }

    /**
     * c picks the starting set through switchBaseCharacter, including a search of the tables for a
     * character that is not a set key.
     */
    public SpecialCharacterHelper (EditText text, char c) {
        initFields();
        initCommon(text, c);
    }
}
