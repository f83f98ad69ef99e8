package danger.util;

/* ** A growable table of ints, stored row after row in one flat array. */

public final class PackedIntVector {

	/**
	 * Row r, column c lives at mData[r * mNumColumns + c]. Capacity is mMaxRows rows, of which the
	 * first mNumRows are in use.
	 */
	private int[]  mData;
	/**
	 * This is an all-zero row used to fill inserted and cleared rows. It is only ever read from,
	 * so it stays zero.
	 */
	private int[]  mZeroData;
	private int    mMaxRows;
	private int    mNumRows;
	private int    mNumColumns;

/** Returns a copy of one row. The returned array is always sized mNumColumns,
	regardless of the space reserved by the underlying vector. */

public final int[] valueAt(int row) {
	return valueAt(row, null);
	}
	
/** Copies one row into "out", allocating it when null. No array allocation
	is performed when "out" is supplied by the caller; if "out" is undersized,
	an arrayoutofbounds exception is thrown (see arraycopy). */

public final int[] valueAt(int row, int[] out) {

/* ** Check that row is in range before allocating 'out' and copying data */

if (row < 0 || row >= mNumRows) throw new ArrayIndexOutOfBoundsException();

if (out == null) out = new int[mNumColumns];

System.arraycopy(mData, (row * mNumColumns), out, 0, mNumColumns);

return out;
}

public final int valueAt(int row, int column) {
	
/* ** (row | column) is negative if the sign bit of either of them is set,
	so one comparison catches both negative indices. */

if ((row | column) < 0 || row >= mNumRows || column >= mNumColumns)
	throw new ArrayIndexOutOfBoundsException();

return mData[(row * mNumColumns) + column];
}

/* ** Grows the storage so that minSize more rows fit. */

public final void ensureCapacity(int minSize) {


// minSize counts extra rows on top of mNumRows, not a total.
if (minSize + mNumRows <= mMaxRows) return;

// This asks for 1.5 times the needed rows plus 10. For example, 5 rows needed gives (7 + 10) *
// mNumColumns ints. Dividing the rounded length by mNumColumns keeps the array a whole number of
// rows.
mMaxRows = ArrayUtils.idealIntArrayLength (
						(((minSize + mNumRows) * 3 / 2) + 10) * mNumColumns)
							/ mNumColumns;
int[] newData = new int[mMaxRows * mNumColumns];

System.arraycopy(mData, 0, newData, 0, mNumRows * mNumColumns);

mData = newData;

}

public final int newRow() {

ensureCapacity(1);
return mNumRows++;
}
	
public final int newRow(int[] data) {
	
ensureCapacity(1);

System.arraycopy (data, 0, mData, mNumRows * mNumColumns, mNumColumns);
	
return mNumRows++;
}

public final void newRowAt(int row) {
	newRowAt(row, mZeroData);
	}
	
/* ** The table is shoved right to accomodate the new value */

public final void newRowAt(int row, int[] data) {
	
// row must name an existing row, so this cannot append, and it always throws on an empty table.
// Use newRow to append.
if (row < 0 || row >= mNumRows) throw new ArrayIndexOutOfBoundsException();

ensureCapacity(1);

// System.arraycopy copies overlapping ranges as if through a temporary buffer, so shifting right
// within mData is sound.
System.arraycopy (
				mData, (row * mNumColumns), 
				mData, (row + 1) * mNumColumns,
				(mNumRows - row) * mNumColumns);

// setValue still accepts row here because mNumRows is only incremented afterwards.
setValue(row, data);

mNumRows++;

}

public final void removeRowAt(int row) {

if (row < 0 || row >= mNumRows) throw new ArrayIndexOutOfBoundsException();

// Removing the last row needs no shift.
if (row < (mNumRows - 1)) System.arraycopy (
				mData, ((row + 1) * mNumColumns),
				mData, (row * mNumColumns),
				(mNumRows - row - 1) * mNumColumns);
	
/* ** The now unused last row is cleared */

setValue((mNumRows - 1), mZeroData);

mNumRows--;
}

public final void setValue(int row, int column, int value) {

if ((row | column) < 0 || row >= mNumRows || column >= mNumColumns)
	throw new ArrayIndexOutOfBoundsException();

mData[(row * mNumColumns) + column] = value;
}
	
public final void setValue(int row, int[] data) {

if (row < 0 || row >= mNumRows) throw new ArrayIndexOutOfBoundsException();

System.arraycopy(data, 0, mData, (row * mNumColumns), mNumColumns);
}

/** Applies a delta to the values of a column, over a range of rows. */

public final void applyColumnDelta(int column, int delta) {
	applyColumnDelta(column, 0, mNumRows, delta);
	}

public final void applyColumnDelta(int column, int start, int delta) {
	// Covers rows from start to the end of the used rows.
	applyColumnDelta(column, start, mNumRows - start, delta);
	}
	
public final void applyColumnDelta(int column, int start, int numRows, int delta) {

	int rowSize 	= mNumColumns;
	int addr 		= start * rowSize;

// The range is checked against capacity, so it may reach into reserved rows beyond mNumRows. A
// negative numRows makes the loop run zero times.
if ((start | column) < 0 || 
		(start + numRows) > mMaxRows ||
		column >= rowSize)
		throw new ArrayIndexOutOfBoundsException();
	
	addr += column;

	int[] data = mData;

	int delPointer  = addr + (numRows * rowSize);

	while (addr < delPointer) {
		data[addr] += delta;
		addr += rowSize;
		}
}

public final void removeAllRows() {

// Capacity drops back to 4 rows, without rounding through ArrayUtils.
mMaxRows = 4;
mNumRows = 0;

mData = new int[mNumColumns * mMaxRows];
}

public final int numColumns() {
	return mNumColumns;
	}

public final int numRows() {
	return mNumRows;
	}

public PackedIntVector() {
	this(4, 1);
	}

public PackedIntVector(int numColumns) {
	this(4, numColumns);
	}

public PackedIntVector(int initialRows, int numColumns) {

/* ** Clamp the arguments to sane minimums so that small or bogus sizes
	still give a usable vector. */

if (initialRows < 4) initialRows = 4;						// so it shouldn't reshuffle perhaps gotta tune that
if (numColumns < 1) numColumns = 1;					// these numbers might need brains

// The capacity is rounded by ArrayUtils, then cut back to whole rows.
mMaxRows = initialRows = ArrayUtils.idealIntArrayLength(initialRows * numColumns) / numColumns;
mData = new int[numColumns * initialRows];

mZeroData = new int[numColumns];

mNumRows = 0;
mNumColumns = numColumns;
}
}
