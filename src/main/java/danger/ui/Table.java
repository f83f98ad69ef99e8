package danger.ui;

import java.util.Vector;

public class Table extends Control {

	// this boolean can be used, by setting it to true, to indicate to the implementation,
	// that the size of all rows and columns is known from the addRow calls, and that
	// they are already set up properly. This will save computational time. The default
	// is false.
	boolean mUseFixedFormat;
	boolean mSizeChanged;
	int mNumCols;
	int mNumRows;
	int mBorderWidth;
	int mCellSpacing;
	int mCellPadding;
	int mBorderColor;
	int mSpacingColor;
	int[] mColWidths;
	int[] mRowHeights;
	Vector mRowList;

	public void setUseFixedColRowSize(boolean bool)
	{
		mUseFixedFormat = bool;
	}

	public boolean getUseFixedColRowSize()
	{
		return mUseFixedFormat;
	}

	public void sizeChanged()
	{
		mSizeChanged = true;
	}

	// for layout renderer
	public int getColumns()
	{
		return mNumCols;
	}

	public int getRows()
	{
		return mNumRows;
	}

	public void setBorderWidth(int bwidth)
	{
		mBorderWidth = bwidth;
		sizeChanged();
	}

	public int getBorderWidth()
	{
		return mBorderWidth;
	}

	public void setCellSpacing(int space)
	{
		sizeChanged();
		mCellSpacing = space;
	}

	public int getCellSpacing()
	{
		return mCellSpacing;
	}

	public void setCellPadding(int pad)
	{
		mCellPadding = pad;
	}

	public int getCellPadding()
	{
		return mCellPadding;
	}

	public void setBorderColor(int win32Color)
	{
		mBorderColor = win32Color;
	}

	public int getBorderColor()
	{
		return mBorderColor;
	}

	public void setSpacingColor(int win32Color)
	{
		mSpacingColor = win32Color;
	}

	public int getSpacingColor()
	{
		return mSpacingColor;
	}

	public TableCell getTableCell(int row, int col)
	{
		if (row >= mNumRows || col >= mNumCols)
			return null;
		Vector v = (Vector) mRowList.elementAt(row);
		int tab = 0;
		TableCell cell = null;
		for (int i = 0, num = v.size(); i < num; ++i) {
			cell = (TableCell) v.elementAt(i);
			// Walks cells by column span; the cell whose span covers col is returned, so a
			// spanning cell is returned for each column it covers.
			if (tab == col || tab + cell.getColSpan() > col)
				return cell;
			tab += cell.getColSpan();
		}
		return null;
	}

	// sets the width of an individual column.
	// implicit in this method is the fact that it sets the size to a specific amount.
	// so the setUseFixedColRowSize() method should be called to true before calling this!
	public void setNthColumnWidth(int n, int width)
	{
		if (n >= mNumCols) {
			return;
		}
		if (mColWidths[n] != width) {
			mColWidths[n] = width;
			sizeChanged();
		}
	}

	// sets the height of an individual row
	public void setNthRowHeight(int n, int height)
	{
		if (n >= mNumRows) {
			return;
		}
		if (mRowHeights[n] != height) {
			mRowHeights[n] = height;
			sizeChanged();
		}
	}

	public boolean addRow(Vector v)
	{
		if (v == null) {
			return false;
		}

		mRowList.addElement(v);
		sizeChanged();
		return true;
	}

	// sets the size of the table from the column widths and row heights
	public void autoSize()
	{
		if (!mSizeChanged)
			return;

		if (!mUseFixedFormat && mRowList.size() > 0) {
			int colNum = 0;
			// determine the number of columns from the column spans of the first row;
			// we'll assume every row's got the same number
			Vector row = (Vector) mRowList.elementAt(0);
			int cols = row.size();
			for (int i = 0; i < cols; i++) {
				TableCell c = (TableCell) row.elementAt(i);
				colNum += c.getColSpan();
			}
			// mColWidths is only reallocated when the count changes, so existing widths are
			// overwritten in place.
			if (colNum != mNumCols) { // or we haven't done this before
				mNumCols = colNum;
				mColWidths = new int[mNumCols];
			}

			// now set the columns widths approximately, splitting spanning cells
			// evenly across their columns.
			int col = 0;
			for (int i = 0; i < cols; i++) {
				TableCell c = (TableCell) row.elementAt(i);
				int span = c.getColSpan();
				int breeth = c.getWidth();
				if (span > 1) {
					// A spanning cell's width, minus the spacing between its columns, is split
					// evenly; for example width 100, span 3, spacing 5 gives (100 - 10) / 3 = 30
					// each.
					breeth = (breeth - (mCellSpacing * (span - 1))) / span;
				}
				for (int j = 0; j < span; ++j) {
					// The last spanned column gets the rounding remainder: 100 - 10 - 30 * 2 = 30,
					// once the spacing is taken out.
					if (j > 0 && j == (span - 1))
						mColWidths[col] = c.getWidth() - (mCellSpacing * (span - 1)) - (breeth * (span - 1));
					else
						mColWidths[col] = breeth;
					col++;
				}
			}

			// and the row heights
			if (mRowList.size() != mNumRows) {
				mNumRows = mRowList.size();
				mRowHeights = new int[mNumRows];
			}
			for (int i = 0; i < mNumRows; ++i) {
				row = (Vector) mRowList.elementAt(i);
				TableCell c = (TableCell) row.elementAt(0);
				// Each row's height is taken from its first cell only.
				mRowHeights[i] = c.getHeight();
			}
		}

		// resize the table
		int oldwidth = mBorderWidth * 2 + (mCellSpacing * (mNumCols - 1));
		int oldheight = mBorderWidth * 2 + (mCellSpacing * (mNumRows - 1));
		for (int i = 0; i < mNumCols; ++i)
			oldwidth += mColWidths[i];
		for (int i = 0; i < mNumRows; i++)
			oldheight += mRowHeights[i];
		setSize(oldwidth, oldheight);

		mSizeChanged = false;
	}

	public void paint(Pen pen)
	{
		super.paint(pen);

		pen.setColor(getBackgroundColor());
		pen.fillRect(0, 0, getWidth(), getHeight());

		pen.setColor(mBorderColor);
		pen.fillRect(0, 0, getWidth(), mBorderWidth); // top
		pen.fillRect(getWidth() - mBorderWidth, 0, getWidth(), getHeight()); // right
		pen.fillRect(0, getHeight() - mBorderWidth, getWidth(), getHeight());// bottom
		pen.fillRect(0, 0, mBorderWidth, getHeight()); // left

		// render the insides
		Rect r = new Rect();
		int xloc;
		int yloc = mBorderWidth;
		for (int i = 0; i < mNumRows; ++i) {
			Vector row = (Vector) mRowList.elementAt(i);
			xloc = mBorderWidth;
			int col = 0;
			int height = ((TableCell) row.elementAt(0)).getHeight();
			for (int j = 0, rows = row.size(); j < rows; ++j) {
				TableCell curCol = (TableCell) row.elementAt(j);
				int width = curCol.getWidth();
				r.left = xloc;
				r.top = yloc;
				r.right = r.left + width;
				r.bottom = r.top + height;
				curCol.paint(pen, r);

				if (j < rows - 1) {
					pen.setColor(mSpacingColor);
					// Gaps between cells and rows are filled with mCellSpacing,
					// so the drawn layout matches autoSize.
					pen.fillRect(r.right, r.top, r.right + mCellSpacing, r.bottom);
				}

				xloc += width + mCellSpacing;
				col += curCol.getColSpan();
			}

			if (i < mNumRows - 1) {
				pen.setColor(mSpacingColor);
				pen.fillRect(mBorderWidth, yloc + height, getWidth() - mBorderWidth, yloc + height + mCellSpacing);
			}

			yloc = yloc + height + mCellSpacing;
		}
	}

	public Table()
	{
		mRowList = new Vector();
		mSizeChanged = true;
		mBorderColor = mStyle.getFrameColor(false);
		mSpacingColor = mStyle.getFrameColor(false);
	}

	public Table(int colNum, int rowNum)
	{
		this();

		mNumCols = colNum;
		mNumRows = rowNum;
		mColWidths = new int[mNumCols];
		mRowHeights = new int[mNumRows];
	}
}
