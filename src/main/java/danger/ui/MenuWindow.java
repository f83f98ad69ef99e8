/*
 * Sizes, draws and repaints a popup menu window with rounded corners, an optional title box and a
 * scrolling item list. The constructor runs calcMenuSize, which walks every item to set the column
 * offsets, the truncation flag and the window size. It then calls updateFirstVisibleEntry, which
 * decides whether the top and bottom edges are drawn flat because items are hidden past them.
 * drawOpenMenuFrame draws the frame from those flags. invalidateEdges compares them with static
 * copies kept from the previous call, so neighbouring screen areas repaint when an edge turns
 * rounded. The four corner bitmaps are cached in static state that every menu window shares.
 */
package danger.ui;

import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.util.StringUtils;

/**
 * A class used to display a menu.
 *
 */
public class MenuWindow extends BaseMenuWindow
{
    /**
     * Lazily filled by getMenuCornersBitmap on the first frame drawn, then reused by every menu
     * window; indexed by the NW, NE, SE and SW constants.
     */
    private static Bitmap []MENU_CORNERS = new Bitmap[4];

    private static final int NW = 0;
    private static final int NE = 1;
    private static final int SE = 2;
    private static final int SW = 3;

    /**
     * Serves both as the width of the submenu arrow column and as the height reserved for the up
     * arrow at the top of calcMenuSize.
     */
    private static final int SUBMENU_ARROW_WIDTH = 10;

    /**
     * Set by calcMenuSize when the natural width exceeds the available width; drawMenuText then
     * truncates every label to its right margin, and mTruncateOKToEllipsize selects which
     * truncation style is passed.
     */
    boolean mCheckForTruncation;
    boolean mTruncateOKToEllipsize;

    //Keeps track of the state of the top edge and bottom edge
    private boolean mTopIsFlat;
    private boolean mBottomIsFlat;

    /**
     * Static, so a newly shown menu compares its edges with those left by whichever menu last ran
     * invalidateEdges.
     */
    private static boolean sLastTopIsFlat;
    private static boolean sLastBottomIsFlat;

    /**
     * Only the NW slot is tested, because all four slots are filled together. On a colour screen
     * each bitmap is wrapped in a new Bitmap and recoloured with the style of the window that
     * first draws a frame; those colours then stay for every later window.
     */
    private final Bitmap[] getMenuCornersBitmap ()
    {
        if (MENU_CORNERS[NW] == null)
        {
            if (Screen.isColor())
            {
                MENU_CORNERS[NW] = new Bitmap(Bitmaps.get(BitmapIDs.ID_MENU_CORNER_NW));
                MENU_CORNERS[NE] = new Bitmap(Bitmaps.get(BitmapIDs.ID_MENU_CORNER_NE));
                MENU_CORNERS[SE] = new Bitmap(Bitmaps.get(BitmapIDs.ID_MENU_CORNER_SE));
                MENU_CORNERS[SW] = new Bitmap(Bitmaps.get(BitmapIDs.ID_MENU_CORNER_SW));

                // Read in pairs: each source palette colour is followed by the style colour that
                // replaces it.
                int []map = new int[] {0xFFFFFF, mStyle.getColor(0),
                                       0x999999, mStyle.getColor(68),
                                       0x444444, mStyle.getColor(69)};
                MENU_CORNERS[NW].replacePaletteColors(map);
                MENU_CORNERS[NE].replacePaletteColors(map);
                MENU_CORNERS[SE].replacePaletteColors(map);
                MENU_CORNERS[SW].replacePaletteColors(map);

            } else
            {
                MENU_CORNERS[NW] = Bitmaps.get(BitmapIDs.ID_MENU_CORNER_NW);
                MENU_CORNERS[NE] = Bitmaps.get(BitmapIDs.ID_MENU_CORNER_NE);
                MENU_CORNERS[SE] = Bitmaps.get(BitmapIDs.ID_MENU_CORNER_SE);
                MENU_CORNERS[SW] = Bitmaps.get(BitmapIDs.ID_MENU_CORNER_SW);
            }
        }


        return MENU_CORNERS;
    }

    /**
     * Chooses one of four layouts: both edges rounded, both flat, only the top flat, or only the
     * bottom flat. Corners are 8 pixel bitmaps. A flat edge gets no corners and no horizontal
     * band, and its side bands run to that edge. The left band is 2 pixels wide and the right band
     * 4, with two shade lines on the right and bottom for depth.
     */
    private final void drawMenuFrame(Pen pen, int left, int top, int right, int bottom, boolean topIsFlat, boolean bottomIsFlat, int titleHeight)
    {
        Bitmap []corners = getMenuCornersBitmap();

        int cornerSize = 8;

        if (!topIsFlat && !bottomIsFlat)
        {
            pen.setColor(mStyle.getColor(0));
            // The fill stops 4 pixels short of the right and bottom so the border bands drawn
            // afterwards cover that strip.
            pen.fillRect(left+2, top+2, right-(cornerSize >> 1), bottom-(cornerSize >> 1));

            pen.drawBitmap(left, top, corners[NW]);
            pen.drawBitmap(right-cornerSize, top, corners[NE]);
            pen.drawBitmap(right-cornerSize, bottom-cornerSize, corners[SE]);
            pen.drawBitmap(left, bottom-cornerSize, corners[SW]);

            //If we had a title get the size of it, and draw the box
            if (titleHeight > 0)
            {
                // Example with top 0 and titleHeight 14: titleTop = 4 and titleBottom = 0 + 14 + 4
                // + 2 = 20; the box is inset 4 pixels on the left and 6 on the right.
                final int side_border = cornerSize >> 1;

                final int top_border =  4;

                final int bottom_border =  cornerSize >> 2;

                int titleTop = top + top_border;
                int titleBottom = top + titleHeight + top_border + bottom_border;
                int titleLeft = left + side_border;
                int titleRight = right - (side_border + 2);
                pen.setColor(mStyle.getColor(32));
                pen.fillRoundRect(titleLeft, titleTop, titleRight, titleBottom, 3, 3);
                //Square off the bottom corners of the box
                pen.fillRect(titleLeft, titleBottom - 2, titleLeft + 2, titleBottom);
                pen.fillRect(titleRight - 2, titleBottom - 2, titleRight, titleBottom);
            }

            // Paints the border bands between the corner bitmaps, which is why each band starts
            // and ends cornerSize from the ends.
            pen.setColor(mStyle.getColor(68));
            pen.fillRect(left+cornerSize, top, right-cornerSize, top+2);
            pen.fillRect(left+cornerSize, bottom-(cornerSize >> 1), right-cornerSize, bottom-2);
            pen.fillRect(left, top+cornerSize, left+2, bottom-cornerSize);
            pen.fillRect(right-(cornerSize >> 1), top+cornerSize, right-2, bottom-cornerSize);

            pen.setColor(mStyle.getColor(69));
            pen.drawLine(left+cornerSize, bottom-2, right-cornerSize-1, bottom-2);
            pen.drawLine(right-2, top+cornerSize, right-2, bottom-cornerSize-1);


            pen.setColor(mStyle.getColor(0));
            pen.drawLine(left+cornerSize, bottom-1, right-cornerSize-1, bottom-1);
            pen.drawLine(right-1, top+cornerSize, right-1, bottom-cornerSize-1);
        }
        else if (topIsFlat && bottomIsFlat)
        {
            pen.setColor(mStyle.getColor(0));
            pen.fillRect(left+2, top, right-(cornerSize >> 1), bottom);

            pen.setColor(mStyle.getColor(68));
            pen.fillRect(left, top, left+2, bottom);
            pen.fillRect(right-(cornerSize >> 1), top, right-2, bottom);

            pen.setColor(mStyle.getColor(69));
            pen.drawLine(right-2, top, right-2, bottom-1);

            pen.setColor(mStyle.getColor(0));
            pen.drawLine(right-1, top, right-1, bottom-1);
        }
        else if (topIsFlat)
        {
            pen.setColor(mStyle.getColor(0));
            pen.fillRect(left+2, top, right-(cornerSize >> 1), bottom-(cornerSize >> 1));

            pen.drawBitmap(right-cornerSize, bottom-cornerSize, corners[SE]);
            pen.drawBitmap(left, bottom-cornerSize, corners[SW]);

            pen.setColor(mStyle.getColor(68));
            pen.fillRect(left+cornerSize, bottom-(cornerSize >> 1), right-cornerSize, bottom-2);
            pen.fillRect(left, top, left+2, bottom-cornerSize);
            pen.fillRect(right-(cornerSize >> 1), top, right-2, bottom-cornerSize);

            pen.setColor(mStyle.getColor(69));
            pen.drawLine(left+cornerSize, bottom-2, right-cornerSize-1, bottom-2);
            pen.drawLine(right-2, top, right-2, bottom-cornerSize-1);

            pen.setColor(mStyle.getColor(0));
            pen.drawLine(left+cornerSize, bottom-1, right-cornerSize-1, bottom-1);
            pen.drawLine(right-1, top, right-1, bottom-cornerSize-1);
        }
        else if (bottomIsFlat)
        {
            pen.setColor(mStyle.getColor(0));
            pen.fillRect(left+2, top+2, right-(cornerSize >> 1), bottom);

            pen.drawBitmap(left, top, corners[NW]);
            pen.drawBitmap(right-cornerSize, top, corners[NE]);

            pen.setColor(mStyle.getColor(68));
            pen.fillRect(left+cornerSize, top, right-cornerSize, top+2);
            pen.fillRect(left, top+cornerSize, left+2, bottom);
            pen.fillRect(right-(cornerSize >> 1), top+cornerSize, right-2, bottom);

            pen.setColor(mStyle.getColor(69));
            pen.drawLine(right-2, top+cornerSize, right-2, bottom-1);

            pen.setColor(mStyle.getColor(0));
            pen.drawLine(right-1, top+cornerSize, right-1, bottom-1);
        }
    }

    /**
     * The title height is counted only when the menu shows a title and style font 34 exists. The
     * frame is drawn first so the title text lands on top of the title box. The text is centred on
     * the window width, with its baseline at ascent + 5, just inside the box that starts 4 pixels
     * down.
     */
    public void drawOpenMenuFrame(Pen pen, int w, int h)
    {
        boolean showTitle = mBaseMenu.getShowTitle();

        final Font titleFont = showTitle ? mStyle.getFont(34) : null;
        int titleHeight = 0;
        if (titleFont != null)
            titleHeight = titleFont.getAscent() + titleFont.getDescent();

        drawMenuFrame(pen, 0, 0, w, h, mTopIsFlat, mBottomIsFlat, titleHeight);

        if (titleFont != null)
        {
            final String title = mBaseMenu.getTitle();

            pen.setColor(mStyle.getColor(31));
            pen.setTextOutlineColor(mStyle.getColor(33));
            pen.setFont(titleFont);
            pen.drawText((this.getWidth() -  titleFont.getWidth(title))/2, titleFont.getAscent() + 2 + 3,  title);
        }
    }

    /**
     * The size must be known before calcShortMenuHeight runs. Style fonts 73 and 74 are registered
     * as the selected and unselected menu fonts.
     */
    public MenuWindow(Menu m)
    {
        super( m );

        Rect r = new Rect();
        calcMenuSize(r);
        setSize(r.getWidth(), r.getHeight());

        calcShortMenuHeight();

        setStyleFont( 73, m.getStyle().getMenuFont(true) );
        setStyleFont( 74, m.getStyle().getMenuFont(false) );
    }

    private static final int MAX_SHORTCUT_WIDTH = 20;


    /**
     * Truncation happens only when calcMenuSize found the menu too wide. The selected flag picks
     * both the measuring font and the drawing font, so the truncated width matches the drawn text.
     */
    protected void drawMenuText(Pen pen, int x, int y, String menuText, int rightMargin, boolean selected)
    {
        Font font = mStyle.getMenuFont(selected);

        if (mCheckForTruncation)
        {
            int truncateStyle = mTruncateOKToEllipsize ? 2 : 10;
            menuText = StringUtils.truncate(menuText, rightMargin, font, truncateStyle);
        }

        pen.setFont(font);
        pen.drawText(x, y, menuText);
    }


    /**
     * Moves the up arrow down by the title height so it sits below the title box.
     */
    void drawUpArrow(Pen pen, int x, int y)
    {
        super.drawUpArrow(pen, x, y + getTitleHeight());
    }


    /*
     * Invalidates screen edges: the title bar when the top edge becomes
     * rounded, and the active app window when the bottom edge does.
     *
     * Returns true if both top and bottom edges were invalidated.
     */
    private final boolean invalidateEdges()
    {
        boolean dirtyTop = false;
        boolean dirtyBottom = false;

        // Only a change to rounded marks an edge dirty; an edge going flat leaves it clean.
        if (!mTopIsFlat && sLastTopIsFlat != mTopIsFlat)
            dirtyTop = true;

        if (!mBottomIsFlat && sLastBottomIsFlat != mBottomIsFlat)
            dirtyBottom = true;

        if (dirtyTop)
        {
            TitleBar titleBar = TitleBar.getInstance();

            // If the title bar is hidden, the active app window is repainted instead.
            if (titleBar.isVisible())
                titleBar.invalidate();
            else
                dirtyBottom = true;
        }

        if (dirtyBottom)
        {
            Window activeWin = Screen.getActiveAppWindow();
            activeWin.invalidate();
        }

        // Recorded on every call, whether or not anything was invalidated, so the next call
        // compares with this state.
        sLastTopIsFlat = mTopIsFlat;
        sLastBottomIsFlat = mBottomIsFlat;

        return dirtyBottom && dirtyTop;
    }


    /**
     * Edges are repainted before listeners hear of the new selection.
     */
    protected void onSelectionChanged()
    {
        invalidateEdges();
        mBaseMenu.sendSelectionChangedEvent();
        return;
    }

    /**
     * Calculate the size of the menu
     *
     * @param r Return parameter -- r's size & position are computed
     */
    void calcMenuSize(Rect r)
    {
        // The selected font measures every title, so widths fit the wider of the two fonts only if
        // the selected font is the wider one. Width, icon and flag totals cover every item, but
        // only the leading items that fit in maxHeight are counted in mNumDisplayLines.
        Font rightFont = mStyle.getMenuFont(true);
        Font leftFont = mStyle.getMenuFont(false);

        int maxIconWidth = 0;
        Menu m = (Menu) mBaseMenu;
        boolean menuTooHigh = false;

        // -- Track width

        // maxIntrinsicDisplayWidth: size needed to keep title and menu items on the same line
        int maxIntrinsicDisplayWidth = 0;
        int maxShortcutWidth = 0;

        // -- State flags
        boolean menuHasCheckableItems = false;
        boolean menuHasMarkableItems = false;
        boolean menuHasSubMenuItems = false;
        boolean menuHasShortcuts = false;

        int maxWidth;
        int maxHeight;

        // The limits come from the parent window when the menu is centred in it and has one;
        // otherwise they come from the screen.
        boolean centeredInParent = m.isCenteredInParent();
        Window centerWindow = centeredInParent ? m.getWindow() : null;

        if ( centerWindow != null )
        {
            maxWidth = centerWindow.getWidth();
            maxHeight = centerWindow.getHeight();
        }
        else
        {
            maxWidth = Screen.getWidth();
            maxHeight = Screen.getHeight();
        }
        // Reset because calcMenuSize may run more than once on the same window.
        mIndicatorWidth = 0;
        mShortcutMargin = 0;

        int x = 0;
        int y = 0;

        // -- Place the title first, even though it may be shorter than the menu items
        r.left = x;
        r.top = y;
        r.right = x;
        r.bottom = SUBMENU_ARROW_WIDTH; // give some room to draw up arrow

        m.mNumDisplayLines = 0;

        if (m.getShowTitle())
        {
            int w = rightFont.getWidth(m.getTitle());

            if (w > maxIntrinsicDisplayWidth) maxIntrinsicDisplayWidth = w;

            r.bottom += getTitleHeight();
        }

        int checkedWidth = m.getCheckedIcon().getWidth()+2;
        int markedWidth  = m.getMarkedIcon().getWidth()+2;

        MenuItem item;
        int itemCount = m.itemCount();

        for(int i = 0; i < itemCount; i++)
        {
            item = m.getItem(i);
            int flags = item.getFlags();

            if ((flags & 2) != 0)
            {
                menuHasCheckableItems = true;
            }

            if ((flags & 8) != 0)
            {
                menuHasMarkableItems = true;
           }

            if ((flags & 0x10) != 0)
            {
                menuHasSubMenuItems = true;
            }

            if ((flags & 0x20) != 0)
            {
                menuHasShortcuts = true;
                int shortcutWidth = item.getShortcutWidth(leftFont);
                if (shortcutWidth > maxShortcutWidth) maxShortcutWidth = shortcutWidth;
            }

            int lineHeight = 0;

            if ((flags & 4) != 0)
            {
                // Just add in the size of the divider
                lineHeight = m.mDividerHeight;
            }
            else
            {
                int w = rightFont.getWidth(item.getTitle());
                if (w > maxIntrinsicDisplayWidth) maxIntrinsicDisplayWidth = w;

                lineHeight = m.mLineHeight;

                Bitmap b = item.getIcon();
                if (b != null)
                {
                    int width = b.getWidth();
                    if (width > maxIconWidth) maxIconWidth = width;
                }
            }

            // Once one line overflows, menuTooHigh latches and later lines are neither added nor
            // counted. Example: maxHeight 160, start 10 and 16 pixel lines gives bottom 154 after
            // nine items; the tenth would reach 170, so nine lines are displayed.
            if (!menuTooHigh)
            {
                if (r.bottom + lineHeight <= maxHeight)
                {
                    r.bottom += lineHeight;
                    m.mNumDisplayLines++;
                }
                else
                    menuTooHigh = true;
            }
        }

        // The indicator column is as wide as the wider of the checked and marked icons, each plus
        // 2 pixels.
        if (menuHasCheckableItems)
        {
            mIndicatorWidth = checkedWidth;
        }

        if (menuHasMarkableItems)
        {
            if (markedWidth > mIndicatorWidth) mIndicatorWidth = markedWidth;
        }

        if (menuHasSubMenuItems)
        {
            mSubMenuArrowWidth = SUBMENU_ARROW_WIDTH;
            maxIntrinsicDisplayWidth += SUBMENU_ARROW_WIDTH;
        }
        else
        {
            mSubMenuArrowWidth = 0;
        }

        // Text starts 6 pixels in, then moves past the indicator column and the widest icon, each
        // plus 2 pixels.
        mTextOffset = 6;

        if (mIndicatorWidth > 0)
            mTextOffset += mIndicatorWidth + 2;

        if (maxIconWidth != 0)
        {
            int width = maxIconWidth + 2;

            mTextOffset += width;
            maxIntrinsicDisplayWidth += width;
        }

        // First let the text see how big it wants to be
        maxIntrinsicDisplayWidth += 9; // Allow some margin on the right
        if (mIndicatorWidth > 0) maxIntrinsicDisplayWidth += mIndicatorWidth + 2;

        // And then when we need shortcuts add some room
        if (menuHasShortcuts)
        {
            maxIntrinsicDisplayWidth += MAX_SHORTCUT_WIDTH;
            // mShortcutMargin is the left edge of the shortcut column
            mShortcutMargin = maxIntrinsicDisplayWidth;
            // Now space out for the actual shortcut to happen.
            maxIntrinsicDisplayWidth += maxShortcutWidth + 2;
        }

        // The left side is going to start at 3
        // The right side is going to end at right - 3
        // That means there's a total of maxIntrinsicDisplayWidth + 6 pixels total
        maxIntrinsicDisplayWidth += 3 /* to move to right margin */ + 3; /* to move left margin of text to right margin */

        // Example: widest title 80, submenus +10 = 90, 16 pixel icon +18 = 108, right margin +9 =
        // 117, 12 pixel indicator +14 = 131, shortcuts +20 = 151 (mShortcutMargin), widest
        // shortcut 30 +32 = 183, side margins +6 = 189.
        r.right = r.left + maxIntrinsicDisplayWidth;

        // Filter away menu items that are too wide, or too high.
        // 10, tries to allow room for Up and Down arrows
        int wcalc = maxWidth - 10;
        // The width is capped at maxWidth − 10 and the height at maxHeight. Any excess width is
        // subtracted from mShortcutMargin to keep the shortcut column inside the window. Example:
        // 189 wide against maxWidth 176 gives width 166 and excess 23, so the margin moves from
        // 151 to 128 and truncation turns on.
        int w = r.getWidth();
        int width = Math.min(w, wcalc);

        int h = Math.min(r.getHeight(), maxHeight);

        // Check whether the menu needs to do truncation
        int needWidth = w - width;
        if (needWidth < 0) needWidth = 0;
        mCheckForTruncation = needWidth > 0;

        mShortcutMargin -= needWidth;
        r.right = r.left + width;
        r.bottom = r.top + h;

        // A menu that does not fit fills the whole available height from the top.
        if (menuTooHigh)
        {
            r.top = 0;
            r.bottom = maxHeight;
        }

        mMenuTooHigh = menuTooHigh;

        // Called last because the flat-edge flags depend on the display line count set above.
        updateFirstVisibleEntry();
    }


    /**
     * The top is flat when entries are scrolled off above, and the bottom is flat when entries
     * remain after the last visible one.
     */
    protected void updateFirstVisibleEntry()
    {
        super.updateFirstVisibleEntry();
        mTopIsFlat = (mFirstVisibleEntry > 0);
        mBottomIsFlat = ((mLastVisibleEntry + 1) < (mBaseMenu.itemCount()));
    }


    /**
     * Negative coordinates are clamped to 0; positions past the right or bottom edge are passed
     * through unchanged.
     */
    public void setPosition(int x, int y)
    {
        if (x < 0) x = 0;
        if (y < 0) y = 0;

        super.setPosition(x, y);
    }


    /**
     * The superclass shows the window first, then the auto-select item is scrolled into view; the
     * select itself happens later in onSelectionRectChanged.
     */
    public void show()
    {
        super.show();

        // -- Scroll to the item that should be selected automatically
        if (mAutoSelectItem != null)
        {
            setSelection(mBaseMenu.indexOfItem(mAutoSelectItem));
        }
    }

    /**
     * Calls select() once for the pending auto-select item and clears it, so later
     * selection-rectangle changes do not repeat it.
     */
    protected void onSelectionRectChanged()
    {
        if (mAutoSelectItem != null)
        {
            select();
            mAutoSelectItem = null;
        }
    }
}
