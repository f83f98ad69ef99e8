package danger.app;

import danger.ui.Pen;
import danger.util.ByteArray;
import danger.util.DEBUG;
import danger.util.StringUtils;

/**
 * DataRecord stores heterogeneous data in a structured form: a fixed
 * number of rows, each holding a list of int, short or string columns,
 * all kept in a single byte array.
 */

public class DataRecord {

	// data
	public byte[] mData;
	public int mRows;

	// constants
	
		// finder modes
	public static final int FIND_MODE_EXACT = 0;
	public static final int FIND_MODE_CONTAINS = 1;
	public static final int FIND_MODE_STARTS_WITH = 2;
	public static final int FIND_MODE_ALL_RECORDS = 3;
	
		// mask for extracting mode from option flags
	public static final int FIND_MASK_MODE = 0xff;

		// option flags
	public static final int FIND_FLAG_IGNORE_CASE = 1 << 15;
	
	// methods

	/**
	 * Initialize with space for the given number of rows.
	 */
	public void init(int rows) {
		// The layout is a table of rows*2 bytes holding one short offset per row, followed by the
		// row data. Each row is a short column count followed by its columns.
		mRows = rows;
		// Every row starts out pointing at one shared two-byte zero count placed just after the
		// offset table. For example, rows=3 gives a table of 6 bytes, an 8-byte array, and every
		// offset set to 6.
		int offsetsize = rows * 2;
		mData = new byte[offsetsize + 2];
		for(int ii = 0; ii < offsetsize; ii += 2) {
			// Bytes offsetsize and offsetsize+1 stay zero from allocation, so all rows read as
			// having no columns.
			ByteArray.writeShort(mData,ii,offsetsize);
		}
	}

	/**
	 * Return the number of rows in this object
	 */
	public int countRows() {
		return (mRows);
	}

	/**
	 * Return the number of columns in the given row
	 */
	public int countColumns(int row) {
		// The inner read finds the row's offset and the outer read takes the count stored there.
		return (ByteArray.readShort(mData, ByteArray.readShort(mData,row*2)));
	}

	//
	// clear the given row (make it empty)
	// 
	public void clearRowInt(int row) {
		int offset = ByteArray.readShort(mData,row * 2);
		int count = ByteArray.readShort(mData,offset);
		if (count > 0) {
			// Int columns are 4 bytes each with no per-column length, so the row body is count*4
			// bytes.
			resizeRow(row, count * 4, 0);
		}
	}

	public void clearRowShort(int row) {
		int offset = ByteArray.readShort(mData,row * 2);
		int count = ByteArray.readShort(mData,offset);
		if (count > 0) {
			// Short columns are 2 bytes each, so the row body is count*2 bytes.
			resizeRow(row, count * 2, 0);
		}
	}

	public void clearRowString(int row) {
		int ofs = ByteArray.readShort(mData,row * 2);
		int count = ByteArray.readShort(mData,ofs);
		if (count > 0) {
			int ofs2 = ofs + 2;
			// iterate over all of the columns, skipping each one.
			for(int ii = 0; ii < count; ii++) {
				// Each string column is a short length followed by that many bytes, so a step
				// skips length+2 bytes.
				ofs2 += ByteArray.readShort(mData,ofs2) + 2;
			}
			int size = ofs2 - (ofs + 2);
			resizeRow(row, size, 0);
		}
	}

	/**
	 * Return the integer value stored at the given row and column.
	 */
	public int getInt(int row, int col) {
		int ofs = ByteArray.readShort(mData,row * 2);
		// The +2 skips the row's column count. The column index is not checked against the count
		// here.
		return (ByteArray.readInt(mData,ofs + col * 4 + 2));
	}

	/**
	 * Return the short value stored at the given row and column.
	 */
	public int getShort(int row, int col) {
		int ofs = ByteArray.readShort(mData,row * 2);
		return (ByteArray.readShort(mData,ofs + col * 2 + 2));
	}

	/**
	 * Return the string stored at the given row and column.  If out of range, returns null.
	 */
	public String getString(int row, int col) {
		int ofs = ByteArray.readShort(mData,row * 2);
		// An index at or past the count yields null rather than reading into the next row.
		if (col >= ByteArray.readShort(mData,ofs)) {
			return (null);
		}
		ofs += 2;
		for(int ii = 0; ii < col; ii++) {
			ofs += ByteArray.readShort(mData,ofs) + 2;
		}
		int start = ofs + 2;
		int length = ByteArray.readShort(mData,ofs);
		if (length == 0) {
			// A zero length returns "" without building a String from the array.
			return ("");
		}
		return (new String(mData,start,length));
	}

	/**
	 * Return the byte array stored at the given row and column.  If out of range, returns null.
	 */
	public byte[] getByteArray(int row, int col) {
		int ofs = ByteArray.readShort(mData,row * 2);
		if (col >= ByteArray.readShort(mData,ofs)) {
			return (null);
		}
		ofs += 2;
		for(int ii = 0; ii < col; ii++) {
			ofs += ByteArray.readShort(mData,ofs) + 2;
		}
		int start = ofs + 2;
		int length = ByteArray.readShort(mData,ofs);
		byte[] b = new byte[length];
		System.arraycopy(mData,start,b,0,length);
		return (b);
	}

	/**
	 * Look for the given matchdata in the given row/col using the search mode provided.
	 * The search mode is one of FIND_MODE_EXACT, FIND_MODE_CONTAINS or FIND_MODE_STARTS_WITH,
	 * optionally combined with FIND_FLAG_IGNORE_CASE.  On a match, the provided finder (if any)
	 * is updated with the offset and length of the matching string.  Returns false if the
	 * column does not exist, the string does not match, or the mode is not recognized.
	 */
	public boolean findString(DataFinder finder, byte[] matchdata, int row, int col, int mode) {
		int ofs = ByteArray.readShort(mData,row * 2);
		if (col >= ByteArray.readShort(mData,ofs)) {
			return (false);
		}
		ofs += 2;
		for(int ii = 0; ii < col; ii++) {
			ofs += ByteArray.readShort(mData,ofs) + 2;
		}
		int length = ByteArray.readShort(mData,ofs);
		boolean result = false;
		// The mode is matched whole, so it must be exactly one mode, optionally OR'd with
		// FIND_FLAG_IGNORE_CASE. Any other bits fall to the default case. FIND_MASK_MODE is not
		// applied here.
		switch(mode) {
			case (FIND_MODE_CONTAINS):
				result = ByteArray.contains(mData,ofs + 2,length,matchdata);
				break;
			case (FIND_MODE_CONTAINS | FIND_FLAG_IGNORE_CASE):
				result = ByteArray.containsIgnoreCase(mData,ofs + 2,length,matchdata);
				break;
			case (FIND_MODE_STARTS_WITH | FIND_FLAG_IGNORE_CASE):
				result = ByteArray.startsWithIgnoreCase(mData,ofs + 2,length,matchdata);
				break;
			case (FIND_MODE_STARTS_WITH):
				result = ByteArray.startsWith(mData,ofs + 2,length,matchdata);
				break;
			case (FIND_MODE_EXACT | FIND_FLAG_IGNORE_CASE):
				result = false;
				// With the lengths already equal, a "contains" test can only succeed on the whole
				// string, so it acts as an equality test.
				if (length == matchdata.length) {
					result = ByteArray.containsIgnoreCase(mData,ofs + 2,length,matchdata);
				}
				break;
			case (FIND_MODE_EXACT):
				result = false;
				if (length == matchdata.length) {
						result = ByteArray.contains(mData,ofs + 2,length,matchdata);
				}
				break;
			default:
				result = false;
				DEBUG.p("Unrecognized parameter passed to DataRecord.FindString");
		}
		if (result) {
			if (finder != null) {
				// The finder receives the offset of the string bytes, past the length field,
				// within mData.
				finder.mOffset = ofs + 2;
				finder.mLength = length;
			}
			return (true);
		} else {
			return (false);
		}
	}

    /**
     * Like findString but uses FIND_MODE_CONTAINS
     */
	public boolean findStringContains(DataFinder finder, byte[] matchdata, int row, int col) {
		return(findString(finder, matchdata, row, col, FIND_MODE_CONTAINS));
	}
    /**
     * Like findString but uses (FIND_MODE_CONTAINS | FIND_FLAG_IGNORE_CASE)
     */
	public boolean findStringContainsIgnoreCase(DataFinder finder, byte[] matchdata, int row, int col) {
		return(findString(finder, matchdata, row, col, (FIND_MODE_CONTAINS | FIND_FLAG_IGNORE_CASE)));
	}

    /**
     * Like findString but uses FIND_MODE_STARTS_WITH
     */
	public boolean findStringStartsWith(DataFinder finder, byte[] matchdata, int row, int col) {
		return(findString(finder, matchdata, row, col, FIND_MODE_STARTS_WITH));
	}
    /**
     * Like findString but uses (FIND_MODE_STARTS_WITH | FIND_FLAG_IGNORE_CASE)
     */
	public boolean findStringStartsWithIgnoreCase(DataFinder finder, byte[] matchdata, int row, int col) {
		return(findString(finder, matchdata, row, col, (FIND_MODE_STARTS_WITH | FIND_FLAG_IGNORE_CASE)));
	}

    /**
     * Like findString but uses FIND_MODE_EXACT
     */
	public boolean findStringExactMatch(DataFinder finder, byte[] matchdata, int row, int col) {
		return(findString(finder, matchdata, row, col, FIND_MODE_EXACT));
	}
    /**
     * Like findString but uses (FIND_MODE_EXACT | FIND_FLAG_IGNORE_CASE)
     */
	public boolean findStringExactMatchIgnoreCase(DataFinder finder, byte[] matchdata, int row, int col) {
			return(findString(finder, matchdata, row, col, (FIND_MODE_EXACT | FIND_FLAG_IGNORE_CASE)));
	}

	/**
	 * Draw the string stored at the given row/column in the DataRecord at the given x,y location in the drawing context.
	 */
	public void drawString(int row, int col, Pen g, int x, int y) {
		int index = getStringOffset(row, col);
		// getStringOffset returns 0 for a missing column. A real string offset is never 0 because
		// the offset table and count come first.
		if (index > 0) {
			// The length field sits in the two bytes just before the string bytes.
			int length = ByteArray.readShort(mData,index - 2);
			if (length > 0) {
				g.drawText(x, y, mData, index, length);
			}
		}
	}

	/**
	 * Set the integer value at the given row/column.  If column is beyond the current number
	 * of columns, the row is expanded with empty entries.
	 */
	public void putInt(int row, int col, int value) {
		int ofs = ByteArray.readShort(mData,row * 2);
		int length = ByteArray.readShort(mData,ofs);
		if (col >= length) {
			// resizeRow replaces mData, so the old columns must be copied from the old array at
			// their old offset.
			byte[] olddata = mData;
			int newofs = resizeRow(row, length * 4, (col+1) * 4);
			// Columns between the old count and col are left at zero by the fresh allocation.
			ByteArray.writeShort(mData,newofs,col+1);
			System.arraycopy(olddata,ofs+2,mData,newofs+2,length*4);
			// The +2 skips the count field written just above.
			ofs = newofs + col * 4 + 2;
			ByteArray.writeInt(mData,ofs,value);
		} else {
			ofs = ofs + col * 4 + 2;
			ByteArray.writeInt(mData,ofs,value);
		}
	}

	/**
	 * Set the short value at the given row/column.  If column is beyond the current number
	 * of columns, the row is expanded with empty entries.
	 */
	public void putShort(int row, int col, int value) {
		int ofs = ByteArray.readShort(mData,row * 2);
		int length = ByteArray.readShort(mData,ofs);
		if (col >= length) {
			byte[] olddata = mData;
			int newofs = resizeRow(row, length * 2, (col+1) * 2);
			ByteArray.writeShort(mData,newofs,col+1);
			System.arraycopy(olddata,ofs+2,mData,newofs+2,length*2);
			ofs = newofs + col * 2 + 2;
			ByteArray.writeShort(mData,ofs,value);
		} else {
			ofs = ofs + col * 2 + 2;
			ByteArray.writeShort(mData,ofs,value);
		}
	}

	/**
	 * Set the string value at the given row/column.  If column is beyond the current number
	 * of columns, the row is expanded with empty entries.
	 */
	public void putString(int row, int col, String data) {
		if (data == null) {
			putByteArray(row, col, new byte[0]);
		} else {
			// This uses the platform default charset. getString decodes with the same default.
			putByteArray(row, col, data.getBytes());
		}
	}

	/**
	 * Set the byte array value at the given row/column.  If column is beyond the current number
	 * of columns, the row is expanded with empty entries.
	 */
	public void putByteArray(int row, int col, byte[] data) {
		int ofs = ByteArray.readShort(mData,row * 2);
		int length = ByteArray.readShort(mData,ofs);
		ofs += 2;
		int offend = 0;
		int oldl = 0;
		int newl = 0;
		// offend ends up as the byte size of all columns, each including its 2-byte length, and
		// oldl is the current length of column col.
		for(int ii = 0; ii < length; ii++) {
			if (col == ii) {
				oldl = ByteArray.readShort(mData,offend + ofs);
			}
			offend += ByteArray.readShort(mData,ofs + offend) + 2;
		}
		if (col >= length) {
			newl = col + 1;
		} else {
			newl = length;
		}
		byte[] olddata = mData;
		// The new body size is the old size, minus the old column's bytes, plus the new data, with
		// length prefixes recounted for newl columns. For example, columns "ab" and "c" give
		// offend=7. Putting "xyz" at col 3 gives 7-0+3-4+8=14, which is 4+3 for the old columns, 2
		// for the empty col 2, and 5 for the new one.
		int dst = resizeRow(row, offend, offend - oldl + data.length - length * 2 + newl * 2);
    ByteArray.writeShort(mData,dst,newl);
    dst += 2;
		int index = 0;
		for(index = 0; index < length; index++) {
			int ol = ByteArray.readShort(olddata,ofs);
			if (col == index) {
				ByteArray.writeShort(mData,dst,data.length);
				System.arraycopy(data,0,mData,dst + 2,data.length);
				dst = dst + data.length + 2;
			} else {
				System.arraycopy(olddata,ofs,mData,dst,ol + 2);
				dst = dst + ol + 2;
			}
			ofs = ofs + ol + 2;
		}
		// Gap columns before col are written as zero-length entries.
		for(; index < col; index++) {
			ByteArray.writeShort(mData,dst,0);
			dst = dst + 2;
		}
		// This is reached only when col was at or past the old count. Otherwise the data was
		// written inside the copy loop.
		if (index == col) {
			ByteArray.writeShort(mData,dst,data.length);
			System.arraycopy(data,0,mData,dst + 2,data.length);
		}
	}

	/**
	 * Resize the given row of the array.  The row's current bytes (plus its count field) are
	 * removed and, if needed is non-zero, space for needed bytes plus the count field is
	 * appended at the end of the data.  Returns the new offset of the row, or -1 if the row
	 * is now empty.
	 */
	private final int resizeRow(int row, int current, int needed) {
		// A current size of zero means the row has no own bytes, such as a row that still points
		// at the shared empty count. Nothing is removed, and new space is appended at the end.
		if (current == 0) {
			if (needed == 0) {
				return (-1);
			} else {
				// we need to expand the array
				int length = mData.length - current;
				byte[] datas = new byte[length+needed+2];
				System.arraycopy(mData,0,datas,0,length);
				// The row's new body begins where the old array ended, after its own count field.
				ByteArray.writeShort(datas,row * 2,length);
				mData = datas;
				return (length);
			}
		}

		// add 2 bytes to the necessary bytes to account for data size fields.
		if (needed != 0) {
			needed +=2;
		}
		// current now also covers the row's count field, which is removed together with the body.
		current +=2;

		int length = mData.length - current;
		int oldofs = ByteArray.readShort(mData,row * 2);

		byte[] datas = new byte[length+needed];
		System.arraycopy(mData,0,datas,0,oldofs);
		// Everything after the removed block slides down by current bytes.
		System.arraycopy(mData,oldofs+current,datas,oldofs,length-oldofs);
		for(int ii = 0; ii < mRows * 2; ii+=2) {
			int val = ByteArray.readShort(datas,ii);
			// Only offsets past the removed row move. This includes the shared empty slot when it
			// lies beyond the row.
			if (val > oldofs) {
				ByteArray.writeShort(datas,ii,val - current);
			}
		}
		if (needed == 0) {
			// A row emptied this way gets its offset reset to mRows*2.
			ByteArray.writeShort(datas,row * 2,mRows * 2);
			mData = datas;
			return (-1);
		} else {
			// A resized row is always moved to the tail of the array, and the caller writes its
			// count at the returned offset.
			ByteArray.writeShort(datas,row * 2,length);
			mData = datas;
			return (length);
		}
	}

	/**
	 * Dump the contents of the DataRecord for debugging.
	 */
	public void dump(String template) {
		// Each template character gives the type of one row: 'i' for int, 's' for short, '*' for
		// string.
		int lines = template.length();
		for(int ii = 0; ii < lines; ii++) {
			char kind = template.charAt(ii);
			int count = countColumns(ii);
			System.err.println(new StringBuffer("Row #").append(ii).append(
			", Type='").append(kind).append("', Count=").append(count).toString());
			switch (kind) {
				case 'i':
					for(int jj = 0; jj < count; jj++) {
						int val = getInt(ii,jj);
						System.err.println(new StringBuffer(" - ").append(val).toString());
					}
					break;
				case 's':
					for(int jj = 0; jj < count; jj++) {
						int val = getShort(ii,jj);
						System.err.println(new StringBuffer(" - ").append(val).toString());
					}
					break;
				case '*':
					for(int jj = 0; jj < count; jj++) {
						String str = getString(ii,jj);
						System.err.println(new StringBuffer(" - \"").append(str).append('\"').toString());
					}
					break;
				default:
					System.err.println(new StringBuffer(" - DataRecord.Dump - '").append(kind).append("': unrecognized template value").toString());
			}
		}
	}

	/**
	 * Calculate the starting offset into the DataRecord of
	 * the string at the given row and column.
	 */
	private final int getStringOffset(int row, int col) {
		int ofs = ByteArray.readShort(mData,row * 2);
		if (col >= ByteArray.readShort(mData,ofs)) {
			return (0);
		}
		ofs += 2;
		for(int ii = 0; ii < col; ii++) {
			ofs += ByteArray.readShort(mData,ofs) + 2;
		}
		return (ofs + 2);
	}

	/**
	 * Compare the string stored here with the string stored in the other DataRecord,
	 * ignoring case.  Returns 0 if equal.
	 */
	public int stringCompareIgnoreCase(int row, int col, DataRecord other, int otherRow, int otherCol) {
		int offset, otherOffset, len, otherLen;

		offset = getStringOffset(row,col);
		if (offset > 0) {
			len = ByteArray.readShort(mData,offset - 2);
		} else {
			len = 0;
		}
		otherOffset = other.getStringOffset(otherRow, otherCol);
		if (otherOffset > 0) {
			otherLen = ByteArray.readShort(other.mData,otherOffset - 2);
		} else {
			otherLen = 0;
		}
		return (StringUtils.compareToIgnoreCase(mData,offset,len,other.mData,otherOffset,otherLen));
	}

	/**
	 * Compare the string stored here with the string stored in the other DataRecord,
	 * ignoring case.  Returns 0 if equal.  Skips the first skipLen and otherSkipLen
	 * characters of the respective strings before comparing.
	 */
	public int stringCompareIgnoreCase(int row, int col, int skipLen, DataRecord other, int otherRow, int otherCol, int otherSkipLen) {
		int offset, otherOffset, len, otherLen;

		offset = getStringOffset(row,col);
		if (offset > 0) {
			len = ByteArray.readShort(mData,offset - 2);
		} else {
			len = 0;
		}
		otherOffset = other.getStringOffset(otherRow, otherCol);
		if (otherOffset > 0) {
			otherLen = ByteArray.readShort(other.mData,otherOffset - 2);
		} else {
			otherLen = 0;
		}
		// Skip lengths are not checked against the string lengths.
		return (StringUtils.compareToIgnoreCase(mData,offset + skipLen,len-skipLen,other.mData,otherOffset + otherSkipLen,otherLen - otherSkipLen));
	}

	/**
	 * Compare the string stored here with the string stored in the other DataRecord,
	 * ignoring case.  Returns 0 if equal.  Skips the first characters of either
	 * string if they match any of the prefixes in the list.
	 */
	public int stringCompareIgnoreCase(int row, int col, DataRecord other, int otherRow, int otherCol, byte[][] prefixArray, boolean doTrimSpaces) {
		int offset, otherOffset, len, otherLen;

		offset = getStringOffset(row,col);
		if (offset > 0) {
			len = ByteArray.readShort(mData,offset - 2);
		} else {
			len = 0;
		}
		// With a missing column, offset and len are both 0, and prefixMatch returns 0 because no
		// non-empty prefix fits in zero bytes.
		int skipLen = prefixMatch(mData,offset,len,prefixArray,doTrimSpaces);
		offset += skipLen;
		len -= skipLen;

		otherOffset = other.getStringOffset(otherRow, otherCol);
		if (otherOffset > 0) {
			otherLen = ByteArray.readShort(other.mData,otherOffset - 2);
		} else {
			otherLen = 0;
		}
		int otherSkipLen = prefixMatch(other.mData,otherOffset,otherLen,prefixArray,doTrimSpaces);
		otherOffset += otherSkipLen;
		otherLen -= otherSkipLen;

		return (StringUtils.compareToIgnoreCase(mData,offset,len,other.mData,otherOffset,otherLen));
	}

	/**
	 * See if the given data buffer starts with any of the given prefixes, and return the length of the matched prefix.
	 * If no match is made, returns 0 (that is, skip nothing in the match)
	 */
	private final int prefixMatch(byte[] data, int offset, int len, byte[][] prefixes, boolean doTrimSpaces) {
		int index = 0;
		int max = prefixes.length;
		for(; index < max; index++) {
			// A prefix is tried only if the string is at least as long as the prefix. The first
			// matching prefix in array order wins.
			if (len >= prefixes[index].length) {
				int result = StringUtils.compareToIgnoreCase(data,offset,prefixes[index].length,prefixes[index],0,prefixes[index].length);
				if (result == 0) {
					break;
				}
			}
		}
		if (index >= max) {
			return (0);
		}
		// found a match, return the length.
		int skipLen = prefixes[index].length;
		if (doTrimSpaces) {
			// Spaces after the matched prefix are also skipped, up to the end of the string.
			for(int ii = skipLen; ii < len; ii++) {
				if (data[offset + ii] != ' ') {
					break;
				}
				skipLen++;
			}
		}
		return (skipLen);
	}

	/**
	 * Compare the string stored at the given row/column with the given string,
	 * ignoring case.  Returns 0 if equal.
	 */
	public int stringCompareIgnoreCase(int row, int col, String other) {
		int offset, len;

		offset = getStringOffset(row,col);
		if (offset > 0) {
			len = ByteArray.readShort(mData,offset - 2);
		} else {
			len = 0;
		}
		return (StringUtils.compareToIgnoreCase(mData,offset,len,other));
	}

	/**
	 * Return length of the string stored at the given row/column index.  0 if the
	 * column does not exist.
	 */
	public int getStringLength(int row, int col) {
		int offset;

		offset = getStringOffset(row,col);
		if (offset > 0) {
			return (ByteArray.readShort(mData,offset - 2));
		}
		return (0);
	}

	/**
	 * Construct an empty DataRecord.
	 */
	public DataRecord(int rows) {
		init(rows);
	}

	/**
	 * Constructs a DataRecord which uses the given byte array as its data and
	 * has rows rows.
	 */
	public DataRecord(byte[] data, int rows) {
		mData = data;
		mRows = rows;
	}
}
