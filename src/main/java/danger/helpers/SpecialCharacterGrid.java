/*
 * A character picker popup that shows rows of characters from a string array resource and moves a
 * row and column selection over them. Wheel and arrow widgets call deltaSet or deltaColumn, which
 * clamp the selection and repaint. Enter, newline or widget -2 passes the selected character to
 * acceptKey and hides. Shortcut 'n' stores it among the favorites. Painting shows eight rows
 * around the selection, and the title shows the code page name and hex of the selected character,
 * taken from CodePage ranges loaded once into a static array that all instances share.
 */
package danger.helpers;

import danger.app.Event;
import danger.system.Settings;
import danger.system.Strings;
import danger.ui.EditText;
import danger.ui.Font;
import danger.ui.Pen;
import danger.ui.Rect;
import danger.ui.Scrollbar;

public class SpecialCharacterGrid
    extends SpecialCharacterHelper
{
    /**
     * Horizontal step between characters in a row; drawTitle also uses it as the height of the hex
     * box.
     */
    private static final int CELL_WIDTH = 14;

    private char[][] mRows;
    private int mFirstDisplayLine; // first line being displayed
    // (sometimes scrolling happens)
    private Scrollbar mScrollbar;
    /**
     * Static, so the ranges are parsed on the first construction and reused by later instances.
     */
    private static CodePage[] sCodePages;

    /**
     * paint draws exactly this many rows, starting at mFirstDisplayLine.
     */
    private static final int NUM_DISPLAY_LINES = 8;

    protected final void adjustHeight()
    {
        setHeight(142);
    }

    /**
     * Clamps the new row to 0..rows-1; mSet 3 with v -5 gives row 0. Rows can differ in length, so
     * the column is then clamped to the new row: column 15 on a 10-character row becomes 9. mRow
     * is refreshed here because addFavorite reads it.
     */
    protected final void deltaSet(int v)
    {
        v += mSet;
        if (v < 0)
            v = 0;
        if (v >= mRows.length)
            v = mRows.length - 1;
        mRow = mRows[v];
        if (mColumn >= mRow.length)
            mColumn = mRow.length - 1;
        mSet = v;
        invalidate();
    }

    /**
     * Clamps within the current row only; it never wraps to a neighbouring row.
     */
    protected final void deltaColumn(int v)
    {
        mColumn += v;
        if (mColumn < 0)
            mColumn = 0;
        if (mColumn >= mRows[mSet].length)
            mColumn = mRows[mSet].length - 1;
        invalidate();
    }

    /**
     * Acting on key release pairs with eventKeyDown, which consumes every press.
     */
    public final boolean eventKeyUp(char id, Event event)
    {
        switch (id)
        {
            case '\r':
            case '\n':
                acceptKey(mRows[mSet][mColumn]);
                hide();
                return (true);
        }
        return (false);
    }

    public final boolean eventKeyDown(char id, Event event)
    {
        return (true);
    }

    public final boolean eventShortcut(char id, Event event)
    {
        switch (id)
        {
            case 'n':
                if (addFavorite())
                    hide();
                return (true);
        }
        return (super.eventShortcut( id, event));
    }

    /**
     * For ids -10 and -1 the wheel count moves the selection, by column when modifier 2 is active
     * and by row otherwise; -5 and -7 step the column by -1 and +1, -6 and -8 step the row.
     */
    public boolean eventWidgetDown( int id, Event event)
    {
        switch ( id )
        {
            case -10:
            case -1:

                if (event.modifierIsActive(2))
                    deltaColumn( event.getWheelCount());
                else
                    deltaSet( event.getWheelCount());
            return (true);

            case -5:
                deltaColumn(-1);
            return(true);

            case -7:
                deltaColumn(1);
            return(true);
            case -6:
                deltaSet(-1);
            return(true);
            case -8:
                deltaSet(1);
            return(true);
        }
        return (super.eventWidgetDown( id, event));
    }

    /**
     * -2 accepts the selection and hides, while -3 hides without accepting anything.
     */
    public boolean eventWidgetUp( int id, Event event)
    {
        switch (id)
        {
            case -2:
                acceptKey(mRows[mSet][mColumn]);
                hide();
            return (true);

            case -3:
                hide();
            return (true);

            case -10:
            case -1:
                if (event.modifierIsActive(2))
                    deltaColumn( -event.getWheelCount());
                else
                    deltaSet( -event.getWheelCount());
            return (true);
        }
        return (super.eventWidgetUp( id, event));
    }

    public final void paint(Pen pen)
    {
        int x, y;
        Font font = Font.findSystemFont();

        // ============ Draw the frame
        pen.push();
        drawFrame(pen);
        pen.pop();

        // ============ Draw the rows
        Rect rect = getBounds(mWorkRect2);
        rect.top += 18;
        rect.left += 3;
        rect.right = rect.left + mRowWidth;
        rect.bottom = rect.top + 15;
        int l = rect.left;
        int r = rect.right - 1;

        // mWorkRect starts as one cell copied from mWorkRect2 and moves down 15 pixels per row,
        // while rect is reset from it and steps CELL_WIDTH per column.
        mWorkRect.setTo(mWorkRect2);
        mWorkRect.right = mWorkRect.left + CELL_WIDTH;
        int len;

        pen.setFont(font);
        // Recomputed before drawing so that the selected row is within the eight painted rows.
        calcFirstDisplayLine();
        int limit = mFirstDisplayLine + NUM_DISPLAY_LINES;
        for (int set = mFirstDisplayLine; set < limit; set++)
        {
            rect.setTo(mWorkRect);
            // The baseline sits 12 pixels below the cell top, and a rule is drawn along it across
            // the row width.
            y = rect.top + 12;
            pen.setColor(mStyle.getColor(27));
            pen.drawLine(l, y, r, y);
            len = mRows[set].length;
            for (int col = 0; col < len; col++)
            {
                if (set == mSet && col == mColumn)
                {
                    pen.setColor(mStyle.getColor(30));
                    --rect.left;
                    pen.fillRect(rect);
                    ++rect.left;
                    pen.setColor(mStyle.getLabelColor(true));
                } else
                    pen.setColor(mStyle.getLabelColor(false));

                int width = font.charWidth(mRows[set][col]);
                // Centres the glyph in its cell: a 6-pixel glyph in a 14-pixel cell starts 4
                // pixels in.
                x = rect.left + ((rect.right - rect.left - width) >> 1);
                pen.drawChar(x, y, mRows[set][col]);
                rect.translate(CELL_WIDTH, 0);
            }
            mWorkRect.translate(0, 15);
        }

        paintChildren(pen);
    }

    /**
     * Draws the page name at the left, then a 40-pixel box at the right edge holding the first
     * four characters of mHex, which makeHex fills from the selected character.
     */
    protected final void drawTitle(Pen pen, Font font, Rect rect)
    {
        char ch = mRows[mSet][mColumn];
        // push
        pen.push();
        // 2nd text size
        pen.setSize(1, 1);
        Font.findBoldSystemFont();
        pen.drawText(rect.left + 3, rect.top + font.getAscent(),
                pageNameFromChar(ch));
        makeHex(ch);
        rect.top++;
        rect.bottom = rect.top + CELL_WIDTH;
        rect.right -= 4;
        rect.left = rect.right - 40;
        // paint the interior
        pen.setColor(mStyle.getBackgroundColor(false));
        pen.fillRect(rect);
        // paint the edge
        pen.setColor(mStyle.getFrameColor(true));
        pen.drawRect(rect);
        pen.setColor(mStyle.getLabelColor(false));
        pen.setFont(mStyle.getMenuFont(false));
        pen.drawText(rect.left + ((rect.right - rect.left - font.getWidth(
                mHex, 0, 4)) >> 1), rect.top + font.getAscent() + 1,
                mHex, 0, 4);
        // pop
        pen.pop();
    }

    /**
     * Returns false for an empty '\0' cell, a character already among the ten favorites, or a full
     * list. Otherwise it writes into the first zero slot and saves the list, so the 'n' shortcut
     * hides the popup only on success.
     */
    protected final boolean addFavorite()
    {
        char ch;
        int i;

        // empty space?
        ch = mRow[mColumn];
        if (ch == '\0')
            return (false);
        // already a favorite?
        for (i = 0; i < 10; i++)
        {
            if (sFavorites[i] == ch)
                return (false);
        }
        // find the position of insertion
        for (i = 0; i < 10; i++)
        {
            if (sFavorites[i] == 0)
                break;
        }
        if (i == 10)
            return (false);
        // insert it
        sFavorites[i] = ch;
        Settings.setInputMethodFavorites(sFavorites);
        return (true);
    }

    /**
     * Each string becomes one row's char array, so row lengths follow the resource strings.
     */
    private final void loadRows()
    {
        String[] s;
        int i;

        s = Strings.getArray(-11001);
        mRows = new char[s.length][];
        for (i = 0; i < s.length; i++)
        {
            mRows[i] = new char[s[i].length()];
            s[i].getChars(0, s[i].length(), mRows[i], 0);
        }
    }

    private final void loadCodePageNames()
    {
        String[] s;
        int i;

        s = Strings.getArray(-11002);
        // A missing array becomes an empty one, so pageNameFromChar returns "" and sCodePages is
        // no longer null for later constructions.
        if (s == null)
        {
            sCodePages = new CodePage[0];
            return;
        }
        sCodePages = new CodePage[s.length];
        for (i = 0; i < s.length; i++)
            sCodePages[i] = new CodePage(s[i]);
    }

    /**
     * Bounds are inclusive and the first matching range wins; an entry "0000007F..." gives 0 to
     * 0x7F, which holds 'A' (0x41).
     */
    private final String pageNameFromChar(char ch)
    {
        int n;

        n = ch;
        for (int i = 0; i < sCodePages.length; i++)
        {
            if (n >= sCodePages[i].mStart && n <= sCodePages[i].mEnd)
                return (sCodePages[i].mPageName);
        }
        return ("");
    }

    private final void calcFirstDisplayLine()
    {
        int firstLine, maxLine;

        maxLine = mRows.length;
        // top line
        if (mSet <= 2)
            firstLine = 0;
        // bottom line
        else if (mSet + 2 >= maxLine)
            firstLine = maxLine - NUM_DISPLAY_LINES;
        else if (mSet < mFirstDisplayLine)
            firstLine = mSet;
        else if (mSet >= mFirstDisplayLine + NUM_DISPLAY_LINES)
            firstLine = mSet - NUM_DISPLAY_LINES + 1;
        else
            firstLine = mFirstDisplayLine; // no change

        mFirstDisplayLine = firstLine;
        if (mFirstDisplayLine < 0)
            mFirstDisplayLine = 0;
        mScrollbar.setData(mFirstDisplayLine, NUM_DISPLAY_LINES, maxLine);
    }

    /**
     * Leaves the rows, scrollbar and code pages unloaded.
     */
    protected SpecialCharacterGrid()
    {
    }

    public SpecialCharacterGrid(EditText et)
    {
        // Rows are loaded before the size is computed and before any paint, since paint and
        // drawTitle index mRows.
        super();
        // default
        mSet = 0;
        mColumn = 0;
        // load rows
        loadRows();
        // line width
        mRowWidth = 32 * 7;
        // calculate ideal width
        setWidth(3 + mRowWidth + 1 + 2 + 2 + 4);
        adjustHeight();
        // position us
        centerHorizontal();
        centerVertical();
        mText = et;
        // load favorites once
        if (sRecent == null)
            loadFavorites();
        // load code page names
        if (sCodePages == null)
            loadCodePageNames();
        // Add the scrollbar

        mScrollbar = new Scrollbar();
        mScrollbar.setSize(0, getBounds().getHeight() - 1);
        mScrollbar.setPosition((getBounds().getWidth()
                - mScrollbar.getWidth()) - 4 - 2 - 2, 0);
        mScrollbar.show();
        addChild(mScrollbar);
    }
}
