/*
 * Holds editable text in a gap buffer: one char array whose unused slots form a single gap, with
 * text before the gap at the front of the array and text after it at the back. Editing methods
 * first call moveGapToPoint so the gap begins at the point, then insert by filling the gap's front
 * or delete by widening it, and growBuffer enlarges the array when the gap runs out. Reading
 * methods such as charAt, getChars, substring and drawText take text positions and add mGapLength
 * to any position at or past mGapStart. An optional TextInputFilter can rewrite or drop each
 * inserted char.
 */
package danger.util;

import danger.ui.Font;
import danger.ui.Pen;
import danger.ui.Rect;
import danger.ui.View;

/**
 * A text buffer.
 *
 * This class uses a gap buffer implementation
 */
public class TextBuffer implements CharSequence {

    /**
     * Draws count chars starting at text position start, using two pen calls when the range
     * straddles the gap; the first call's return value is added to x so the second piece starts
     * where the first ended.
     */
    public final void drawText(Pen pen,
                               int left_x, int baseline_y,
                               int start, int count) {

        // Out-of-range requests draw nothing rather than throwing; count itself is not checked for
        // being negative.
        if (start < 0 || (start + count) > length()) {
            return;
        }

        // The whole range lies after the gap, so its storage index is shifted by the gap length.
        if (mGapStart <= start)
        {
            pen.drawText(left_x, baseline_y, mStorage, start + mGapLength, count);
        }
        else
        {
            if (mGapStart >= (start + count))
            {
                pen.drawText(left_x, baseline_y, mStorage, start, count);
            }
            else
            {
                // break_at is the number of chars before the gap; e.g. gap at 5, start 3, count 6
                // draws storage 3..4, then 4 chars from just past the gap.
                int break_at = mGapStart - start;
                int x = left_x;

                x += pen.drawText(x, baseline_y, mStorage, start, break_at);

                pen.drawText(x, baseline_y, 
                             mStorage, mGapStart + mGapLength, count - break_at);
            }
        }
    }

    /**
     * Moves the gap so it begins at the point and leaves mPoint equal to mGapStart, in text
     * coordinates; every editing method calls this before touching the gap.
     */
    public void moveGapToPoint() {
        if (mPoint == mGapStart) {
            return;
        }

        int point_end = mPoint + mGapLength;

        // With the point before the gap, the chars from the point to the gap start shift right by
        // the gap length, which opens the gap at the point; mPoint already holds a text position.
        if (mPoint < mGapStart) {
            // we have to move the gap from mGapStart to mPoint
            // (e.g. delete, or insert at front)
            int to_move = mGapStart - mPoint;
            System.arraycopy(mStorage, mPoint,
                             mStorage, point_end,
                             to_move);
        } else if (point_end > mStorage.length) {
            // then we have to move gap from point end to the end
            // (e.g. insert at end of buffer)
            int gap_end = (mGapStart + mGapLength);
            // Here mPoint is a storage index past the gap, and only the chars between the gap's
            // end and the point move left.
            int to_move = mPoint - gap_end;
            System.arraycopy(mStorage, gap_end,
                             mStorage, mGapStart,
                             to_move);
            // mGapStart + to_move equals mPoint - mGapLength, the point's text position.
            mPoint = mGapStart + to_move;

        } else {
            // maybe we have to move point_end - mPoint characters forward
            int to_move = mPoint - mGapStart;
            // This copies mPoint - mGapStart chars, which is mGapLength more than lie between the
            // gap and the point; the extra chars land inside the new gap, where they are ignored,
            // and the branch condition keeps the source inside the array. Example: length 10, gap
            // at 2 of length 3, mPoint 7: storage 5..9 goes to 2..6, the new gap is 4..6, and
            // mPoint becomes 4.
            int chunk_start = mGapStart + mGapLength;
            System.arraycopy(mStorage, chunk_start,
                             mStorage, mGapStart,
                             to_move);
            mPoint -= mGapLength;
        }

        // The gap now starts at the point in every branch.
        mGapStart = mPoint;
    }

    /**
     * Grows first when the string does not fit the gap; growBuffer shifts mPoint if it lies past
     * the gap, so moveGapToPoint still sees a consistent point.
     */
    public void insert(String s) {
        int size = s.length();

        if (size > mGapLength) {
            growBuffer(size);
        }

        moveGapToPoint();

        // With a filter, each char goes through processChar one at a time and a '\0' result drops
        // it, so fewer than size chars may be inserted and the point advances only past the kept
        // ones.
        if (mFilter != null) {
            for (int i = 0; i < size; i++) {
                char c = s.charAt(i);

                c = mFilter.processChar(c);
                if (c == '\0') {
                    continue;
                }

                mStorage[mGapStart] = c;
                mPoint += 1;
                mGapStart += 1;
                mGapLength -= 1;
            }
        } else {
            // Without a filter, the string is copied into the front of the gap in one call.
            s.getChars(0, size, mStorage, mGapStart);
            mPoint += size;
            mGapStart += size;
            mGapLength -= size;
        }
    }

    /**
     * Filters before checking space, so a dropped char never causes growth; a full gap grows by
     * half the array plus one.
     */
    public void insert(char c) {
        if (mFilter != null) {
            c = mFilter.processChar(c);
            if (c == '\0') {
                return;
            }
        }

        if (mGapLength == 0) {
            growBuffer();
        }

        moveGapToPoint();

        mStorage[mGapStart] = c;
        mPoint += 1;
        mGapStart += 1;
        mGapLength -= 1;

    }

    /**
     * Overwrites the char at text position pos. A negative pos, or any pos at or past length(),
     * falls outside the array and is ignored by the empty catch.
     */
    public void setChar(int pos, char c) {
        if (pos >= mGapStart) {
            pos += mGapLength;
        }

        try {
            mStorage[pos] = c;
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    /**
     * Discards the text by allocating a fresh DEFAULT_SIZE array that is all gap; the filter and
     * the selection length stay as they are.
     */
    public void clear() {

        mPoint = 0;
        mGapStart = 0;

        mStorage = new char[DEFAULT_SIZE];
        mGapLength = mStorage.length;
    }

    /**
     * Backspace: once the gap is at the point, widening it one slot to the left removes the char
     * before the point.
     */
    public void deleteChar() {
        if (mPoint == 0) {
            return;
        }

        moveGapToPoint();

        mGapStart -= 1;
        mGapLength += 1;
        mPoint -= 1;
    }

    /**
     * Deletes the char after the point by widening the gap to the right; the point stays where it
     * is.
     */
    public void forwardDeleteChar() {
        if (getPoint() == length()) {
            return;
        }

        moveGapToPoint();
        mGapLength += 1;
    }

    /** Deletes always delete to the left */
    public void delete(int num) {

        if (mPoint == 0 || num <= 0) {
            return;
        }

        moveGapToPoint();

        // After moveGapToPoint, mPoint counts the chars before the point, so num is clamped to it;
        // e.g. point 3 and num 10 deletes 3 chars.
        if (num > mPoint) {
            num = mPoint;
        }

        mGapStart -= num;
        mGapLength += num;
        mPoint -= num;
    }

    /**
     * Scans left from the char before the point over letters and digits, then deletes back to the
     * first other char.
     */
    public void deleteLastWord() {
        if (mPoint == 0) {
            return;
        }

        moveGapToPoint();

        int i = mGapStart - 1;
        for (; i >= 0; --i) {
            // Index 0 always stops the scan, so a run that reaches the start of the text is
            // deleted together with the char at 0, whatever it is.
            if (i != 0 && Character.isLetterOrDigit(mStorage[i])) {
                continue;
            }

            // Examples: "foo bar|" stops at the space with amount 4, which becomes 3 and deletes
            // "bar"; "foo |" stops at once with amount 1 and deletes the space; "bar|" stops at 0
            // with amount 3 and deletes everything.
            int amount = mGapStart - i;

            // always delete something
            if (i != 0 && amount > 1) {
                // Keep the delimiter itself, unless it is the char just before the point; then it
                // is what gets deleted.
                --amount;
            }

            mGapStart -= amount;
            mGapLength += amount;
            mPoint -= amount;

            break;
        }
    }

    /** Get the last word, returns a string */
    public String getLastWord(char []delimiters) {
        // Returns the chars from just after the last delimiter up to the point; when there is no
        // delimiter, getLastWordDelimPosition yields -1 and the word starts at 0.
        int start = getLastWordDelimPosition(delimiters) + 1;
        int end = getPoint();
        char []word = new char[end - start];
        int j = 0;
        for (int i = start; i < end; ++i) {
            word[j++] = charAt(i);
        }

        return new String(word);
    }

    /** This doesn't allow for the surrogate pair case...  */
    private final boolean isWordDelimChar(char c, char []delimiters) {
        // Letters, digits and any char listed in delimiters count as word chars here and return
        // false; every other char ends a word.
        if (Character.isLetterOrDigit(c)) {
            return false;
        }

        for (int i = 0; i < delimiters.length; ++i) {
            if (c == delimiters[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the index of the nearest char before the point that isWordDelimChar accepts, or -1
     * when there is none or the point is 0.
     */
    public int getLastWordDelimPosition(char []delimiters) {
        int position = getPoint() - 1;

        while (position >= 0) {
            if (isWordDelimChar(charAt(position), delimiters)) {
                return position;
            }

            --position;
        }

        return position;
    }

    /**
     * Uses the same backward scan and returns the nearest non-whitespace index before the point,
     * or -1.
     */
    public int getLastNonWhiteSpaceCharPosition() {
        int position = getPoint() - 1;
        while (position >= 0) {
            if (!Character.isWhitespace(charAt(position))) {
                return position;
            }

            --position;
        }

        return position;
    }

    /** growBuffer() grows the capacity of the buffer by half */
    public void growBuffer() {
        // add one so we don't waste time at size 1
        growBuffer(mStorage.length / 2 + 1);
    }

    /** growBuffer() uses the minimum growth parameter to compute a new buffer */
    public void growBuffer(int minimiumGrowth) {
        // The gain is taken from the allocated length rather than minimiumGrowth, so the gap
        // widens by exactly what the new array adds.
        int newsize = ArrayUtils.idealCharArrayLength(mStorage.length
                                                + minimiumGrowth);
        char newStorage[] = new char[newsize];

        final int growth = newStorage.length - mStorage.length;

        // Text before the gap keeps its indices.
        System.arraycopy(mStorage, 0, newStorage, 0, mGapStart);

        // Text after the gap moves to the very end of the new array: its destination mGapStart +
        // growth + mGapLength equals newsize minus leftover.
        int leftover = mStorage.length - (mGapStart + mGapLength);
        if (leftover > 0) {
            System.arraycopy(mStorage, mGapStart + mGapLength,
                             newStorage, mGapStart + growth + mGapLength,
                             leftover);
        }

        // we need to update mPoint if mPoint is > mGapStart
        // (the point comes after the gap)
        mStorage = newStorage;
        // we need to bump up point because the gap grew
        if (mPoint > mGapStart) {
            // A point past the gap is a storage index, so it shifts along with the text behind the
            // gap.
            mPoint += growth;
        }
        mGapLength += growth;
    }

    /** getPoint() takes gap length into account */
    public int getPoint() { // gap length ignorant, user view of where the point is
        // Example: a gap at 2 of length 3 and mPoint 7 give text position 4; an mPoint at or
        // before mGapStart is already a text position.
        return mPoint > mGapStart ? mPoint - mGapLength : mPoint;
    }

    // setPoint() sets the point (gap length ignorant)
    public void setPoint(int point) {
        // Clamps to 0..length(), then stores a storage index: positions up to the gap start stay
        // as they are, and later ones skip over the gap.
        if (point < 0) {
            point = 0;
        }

        if (point > mStorage.length - mGapLength) {
            point = mStorage.length - mGapLength;
        }

        if (point <= mGapStart) {
            mPoint = point;
            return;
        }

        mPoint = point + mGapLength;
    }

    // this is gap length ignorant length, e.g. the true size of the buffer
    public int length() {
        return mStorage.length - mGapLength;
    }

    public char charAt(int n) {
        // Throws for any position outside 0..length()-1, as CharSequence expects.
        if (n < 0 || n >= length()) {
            throw new IndexOutOfBoundsException();
        }

        return n < mGapStart ? mStorage[n] : mStorage[n + mGapLength];
    }

    public String toString() {
        int size = length();

        if (size == 0) {
            return "";
        }

        char[] copy = new char[size];

        for (int i = 0; i < size; i++)
        {
            copy[i] = charAt(i);
        }

        return new String(copy);
    }

    public char[] getChars() {
        return getChars(0, length());
    }

    public char[] getChars(int start_pos, int count) {
        // An OR of two ints is negative exactly when either one is, so one test rejects a negative
        // start or count.
        if ((start_pos | count) < 0 || (start_pos + count) > length()) {
            throw new IndexOutOfBoundsException();
        }
        char []copy = new char[count];

        final int end_pos = start_pos + count;

        // There are three cases: the range lies wholly before the gap, wholly after it, or
        // straddles it and is copied in two pieces.
        if (end_pos <= mGapStart) {
            System.arraycopy(mStorage, start_pos, copy, 0, count);
        } else if (start_pos >= mGapStart) {
            System.arraycopy(mStorage, start_pos + mGapLength, copy, 0, count);
        } else {
            // then we must break in the middle
            final int to_copy = mGapStart - start_pos;
            System.arraycopy(mStorage, start_pos, copy, 0, to_copy);
            System.arraycopy(mStorage, mGapStart + mGapLength,
                             copy, to_copy,
                             count - to_copy);
        }

        return copy;
    }

    /**
     * Passing null turns filtering off; a non-null filter, and the chain behind it, receives this
     * buffer through setText.
     */
    public void setInputFilter(TextInputFilter filter) {
        mFilter = filter;
        if (mFilter != null) {
            mFilter.setText(this);
        }
    }

    /*** Draw the buffer, with the gap in, to debug the gap */
    public void dumpBuffer(Pen p, View v) {
        /* Here we paint some boxes to indicate the state of the buffer
         */
        Rect bounds = v.getBounds();
        // Draws a strip one pixel per storage slot near the bottom-left of the view's bounds,
        // fills the gap's span, and marks mPoint, a storage index, with a short line.
        bounds.left += 5;
        bounds.bottom -= 5;
        bounds.top = bounds.bottom - 4;
        bounds.right = bounds.left + 2 + mStorage.length;

        p.setColor(0xFFFFFF);
        p.fillRect(bounds);

        p.setColor(0);
        p.drawRect(bounds);

        bounds.left += 1;
        bounds.right -= 1;
        bounds.top += 1;

        int temp = bounds.left;
        bounds.left = temp + mGapStart;
        bounds.right = bounds.left + mGapLength + 1;
        p.setColor(0xFF0000);
        p.fillRect(bounds);

        p.setColor(0xFF);
        p.drawLine(temp + mPoint, bounds.top,
                   temp + mPoint, bounds.top + 1);
    }

    /** Debugging method to dump buffer */
    public void dumpBuffer() {
        // Prints each storage slot as a two-char cell: '|' before the slot at mPoint or a space
        // otherwise, then the char or '!' for a gap slot; a point at the array's end gets no
        // marker.
        StringBuffer b = new StringBuffer();

        for (int i = 0; i < mStorage.length; ++i) {
            if (i == mPoint) {
                b.append("|");
            } else {
                b.append(" ");
            }

            if (i >= mGapStart && i < mGapStart + mGapLength) {
                b.append("!");
            } else {
                b.append(mStorage[i]);
            }
        }

        DEBUG.p(b.toString());
    }

    /** Used for selection fun */
    public void setSelectionLength(int nchars) {
        // Only stores the value, which getSelectionLength returns.
        mSelectionLength = nchars;
    }

    public int getSelectionLength() {
        return mSelectionLength;
    }

    // CharSequence API

    public String substring(int startIndex, int endIndex) {
        int len = endIndex - startIndex;
        // Uses the same sign test and gap split as getChars; a range wholly on one side of the gap
        // builds the String straight from storage.
        if ((startIndex | len) < 0 || endIndex > length()) {
            throw new IndexOutOfBoundsException();
        }

        if (endIndex <= mGapStart) {
            return new String(mStorage, startIndex, len);
        } else if (startIndex >= mGapStart) {
            return new String(mStorage, startIndex + mGapLength, len);
        } else {
            char[] c = new char[len];
            final int to_copy = mGapStart - startIndex;
            System.arraycopy(mStorage, startIndex, c, 0, to_copy);
            System.arraycopy(mStorage, mGapStart + mGapLength,
                             c, to_copy, len - to_copy);
            return new String(c);
        }
    }

    public CharSequence subSequence(int start, int end) {
        return substring(start, end);
    }

    /**
     * Passes the raw storage with the gap's start and length so the font can step over the gap
     * itself; start_pos and desired_pos go through unchanged.
     */
    public int findLineBreak(Font font, int start_pos, int desired_pos,
                             byte []v_alignment, 
                             byte []h_alignment, 
                             byte []wrap,
                             int []lt_to_gl_map) {
        return font.findLineBreak(mStorage, start_pos, desired_pos,
                                  v_alignment, h_alignment, wrap,
                                  lt_to_gl_map,
                                  mGapStart, mGapLength);
    }

    public TextBuffer() {
        this(DEFAULT_SIZE);
    }

    public TextBuffer(int capacity) {
        // Capacity is rounded by ArrayUtils.idealCharArrayLength, and the whole array starts as
        // gap, so length() is 0.
        capacity = ArrayUtils.idealCharArrayLength(capacity);

        mStorage = new char[capacity];
        mPoint = 0;
        mGapStart = 0;
        mGapLength = capacity;
        mSelectionLength = 0;
    }

    // initial buffer size
    private static final int DEFAULT_SIZE = 32;

    /**
     * Text occupies slots 0..mGapStart-1 and mGapStart+mGapLength to the end; the slots in between
     * hold stale chars.
     */
    private char []mStorage;

    // point is in local coordinate system, e.g. the gap must be taken into account
    int mPoint;

    /**
     * This is both the gap's first slot and the count of chars before the gap.
     */
    int mGapStart;
    /**
     * These slots are free; length() is the array size minus this count.
     */
    int mGapLength;

    int mSelectionLength;

    /**
     * When null, inserts copy chars unchanged.
     */
    TextInputFilter mFilter;
}
