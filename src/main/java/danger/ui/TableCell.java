package danger.ui;

/**
 * The TableCell is base class for the different kind of Table entries.
 * @see Table
 */
public class TableCell {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_STRING = 2;
    public static final int TYPE_DRAWABLE = 3;

    int mWidth;
    int mHeight;
    /**
     * Spans start at one cell; the setters store any value, including zero or negatives, without
     * checks.
     */
    int mColSpan = 0x1;
    int mRowSpan = 0x1;
    int mForegroundColor;
    /**
     * -1 means no background: paint() skips the fill and the parent shows through, so a real
     * colour whose int value is -1 can never be drawn.
     */
    int mBackgroundColor = -1;
    int mAlignFlag;
    int mElementType;
    int mIntValue;
    String mStringValue;
    Table mParent;
    Font mFont;

    public void setParent(Table table) {
        mParent = table;
    }

    /**
     * Only size changes tell the parent table; span, font and colour setters change fields
     * silently.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        if (mParent != null) {
            mParent.sizeChanged();
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Set the number of columns this cell spans.
     * 
     * @param c
     *            directly influences the horizontal size of the cell.
     */
    public void setColSpan(int c) {
        mColSpan = c;
    }

    /**
     * Get the number of columns this cell spans.
     * 
     * @return the horizontal size factor of the cell
     */
    public int getColSpan() {
        return mColSpan;
    }

    /**
     * Set the number of rows this cell spans.
     * 
     * @param r
     *            directly influences the vertical size of the cell.
     */
    public void setRowSpan(int r) {
        mRowSpan = r;
    }

    /**
     * Get the number of rows this cell spans.
     * 
     * @return the vertical size factor of the cell
     */
    public int getRowSpan() {
        return mRowSpan;
    }

    public void setAlignment(int a) {
        mAlignFlag = a;
    }

    public int getAlignment() {
        return mAlignFlag;
    }

    /**
     * A null font is ignored, so once a font is set it cannot be reset to the pen's or system
     * font.
     */
    public void setFont(Font f) {
        if (f != null) {
            mFont = f;
        }
    }

    /**
     * Use this method to set the color used for drawing the cell's contents.
     * 
     * @param c
     *            the color to use
     */
    public final void setForegroundColor(int c) {
        mForegroundColor = c;
    }

    /**
     * This method returns the color used for drawing the cell's contents.
     * 
     * @return the foreground color
     */
    public final int getForegroundColor() {
        return mForegroundColor;
    }

    /**
     * Set the background color. The default color is transparent. Therefore if
     * not specified otherwise, the background of the parent widget will shine
     * through.
     * 
     * @param c
     *            the background color
     */
    public final void setBackgroundColor(int c) {
        mBackgroundColor = c;
    }

    /**
     * Returns the background color.
     * 
     * @return backgroundColor value
     */
    public final int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Returns the type of value this cell contains.
     * 
     * @return one of TYPE_NONE, TYPE_INT, TYPE_STRING, TYPE_DRAWABLE
     */
    public int getElementType() {
        return mElementType;
    }

    /**
     * Returns the value of the cell's element as an int.
     * 
     * @return the int value
     */
    public int getElementAsInt() {
        return mIntValue;
    }

    /**
     * This method sets the element to the given int value for this cell.
     * 
     * @param i
     *            the value to set for this cell.
     */
    public void setElementToInt(int i) {
        mIntValue = i;
        mElementType = TYPE_INT;
    }

    /**
     * Returns the value of the cell's element as a String. This
     * function returns null if the element is empty.
     * 
     * @return the String value.
     */
    public String getElementAsString() {
        return mStringValue;
    }

    /**
     * Set's the value of the cells element to the contents of the given String.
     * 
     * @param aString
     *            the String to set the elements value to.
     */
    public void setElementToString(String aString) {
        mStringValue = aString;
        mElementType = TYPE_STRING;
    }

    /**
     * Returns the element as a View. The base class always returns null.
     * 
     * @return null
     */
    public View getElementAsDrawable() {
        return null;
    }

    /**
     * Marks the cell's element as being of TYPE_DRAWABLE. The given view
     * is not stored.
     * 
     * @param theView
     *            the view
     */
    public void setElementToDrawable(View theView) {
        mElementType = TYPE_DRAWABLE;
    }

    /**
     * This routine is called by the Table when it needs to clear this
     * TableCell's background and draw its contents into the given rect.
     * 
     * @param pen
     *            the pen to draw with.
     * @param currentCell
     *            the rect of the cell we have to draw.
     */
    public void paint(Pen pen, Rect currentCell) {

        if (mBackgroundColor != -1) {
            pen.setColor(mBackgroundColor);
            // The fill's right and bottom come from this cell's width and height, not from the
            // rect's own edges.
            pen
                    .fillRect(currentCell.left, currentCell.top, currentCell.left + getWidth(),
                            currentCell.top + getHeight());
        }
        pen.setColor(mForegroundColor);
        Font font = null;
        if (mFont != null)
            font = mFont;
        else {
            font = pen.getFont();
            if (font == null) {
                font = Font.findSystemFont();
            }
        }
        int offset = 0;
        int ascent = font.getAscent();
        int offsetX = 0;
        switch (mElementType) {
        case TYPE_NONE:
            break;
        case TYPE_INT:
            // An int cell overwrites mStringValue with its decimal text every paint, so a string
            // set earlier is lost.
            mStringValue = "" + mIntValue;
            // fall through
        case TYPE_STRING:
            if (mStringValue == null) {
                break;
            }
            // Alignment 0 is left with a one pixel inset, 1 is right with one pixel spare, any
            // other value centres.
            if (mAlignFlag == 0) {
                // we have left alignment
                offset = 1;
                offsetX = currentCell.left + offset;
            } else if (mAlignFlag == 1) {
                // Right edge uses this cell's stored width, not the rect's right, so the rect and
                // size must agree.
                offset = font.getWidth(mStringValue);
                offsetX = currentCell.left + getWidth() - offset - 1;
            } else {
                offset = font.getWidth(mStringValue);
                // Example: width 40, text 10 wide puts text 15 px in; text wider than the cell
                // gives a negative offset and it spills left.
                offsetX = currentCell.left + (getWidth() - offset) / 2;
            }
            pen.setFont(font);
            // The baseline is the cell top plus ascent, so text sits at the top of tall cells.
            pen.drawText(offsetX, currentCell.top + ascent, mStringValue);
            break;
        // Drawable cells draw nothing here, since the base class never keeps the view.
        case TYPE_DRAWABLE:
            break;
        }
    }

    public TableCell() {
        mForegroundColor = 0;
    }

    public TableCell(Table parent) {
        this();
        mParent = parent;
    }
}
