/*
 * Breaks a TextBuffer or a String into lines that fit a pixel width, measuring characters with a
 * Font and keeping a current offset that each nextLineBreak call moves forward. Line measuring is
 * handed to TextBuffer.findLineBreak or Font.findLineBreak along with bit vectors that mark line
 * breaks (CR, LF), word breaks (space, tab) and the hyphen character. The measured width comes
 * back through the one-element mWidthRef array and is kept for lineWidth. nextWord and breakWord
 * measure a single word into a WordRun from the current offset, and breakWord cuts it down to a
 * width. setText swaps the source and resets the offset to 0.
 */
package danger.util;

import danger.ui.Font;

/**
 * Calculates line breaks in text.
 */
public class LineBreaker
{
  /**
   * A fromIndex of -1 continues from the offset stored by the previous call. leftMargin is clamped
   * to mWidth so the width handed on is never negative: with mWidth 100 and leftMargin 130 the
   * width passed is 0.
   */
  public int nextLineBreak (int fromIndex, int leftMargin) {

    // String text is measured by the Font instead of the TextBuffer, so it takes the String path.
    if (isString) {
      return nextLineBreakString (fromIndex, leftMargin);
    }

    // Lazily build the hyphen break bit vector for the current hyphen char.
    if (mHyphenBreaks == null) {
      // mHyphenBreaks is null only after setHyphenChar was given a character other than '-' or
      // '/'. In that case a vector sized to that character's code plus one is built with just its
      // bit set.
      mHyphenBreaks = BitUtils.newBitVector (mHyphenChar + 1);
      mHyphenBreaks = BitUtils.stretchSet (mHyphenBreaks, (int)mHyphenChar, true);
    }

    if (fromIndex != -1) {
      mTextOffset = fromIndex;
    }

    if (leftMargin > mWidth) {
      leftMargin = mWidth;
    }

    int breakOffset = mText.findLineBreak
      (mFont, mTextOffset, mWidth - leftMargin,
       sWordBreaks, mHyphenBreaks, sLineBreaks,
       mWidthRef);

    // The returned offset becomes the start for the next call made with fromIndex -1.
    mLineWidth = mWidthRef[0];
    mTextOffset = breakOffset;

    return breakOffset;
  }

  /**
   * Follows the same steps as nextLineBreak but measures mString through Font.findLineBreak.
   */
  public int nextLineBreakString (int fromIndex, int leftMargin) {
    if (mHyphenBreaks == null) {
      mHyphenBreaks = BitUtils.newBitVector (mHyphenChar + 1);
      mHyphenBreaks = BitUtils.stretchSet (mHyphenBreaks, (int)mHyphenChar, true);
    }

    if (fromIndex != -1) {
      mTextOffset = fromIndex;
    }

    if (leftMargin > mWidth) {
      leftMargin = mWidth;
    }

    int breakOffset = mFont.findLineBreak
      (mString, mTextOffset, mWidth - leftMargin,
       sWordBreaks, mHyphenBreaks, sLineBreaks,
       mWidthRef);

    mLineWidth = mWidthRef[0];
    mTextOffset = breakOffset;

    return breakOffset;
  }

  public int nextLineBreak (int fromIndex) {
    return nextLineBreak (fromIndex, 0);
  }

  public int nextLineBreak () {
    return nextLineBreak (-1, 0);
  }

  /**
   * Fills run from mTextOffset without moving mTextOffset. It returns -1 at the end of the text, 1
   * when a CR or LF ends the word, and 0 otherwise. For "ab  c" the run counts 4 chars, its width
   * without whitespace is width(a)+width(b), and mWidth adds the two spaces. The call returns 0.
   */
  public int nextWord (WordRun run) {

    run.reset();

    if (mTextOffset == mTextLength) {
      return -1;
    }

    // Measure the word up to the first whitespace or line break.

    int endOffset = mTextOffset;

    while (true) {
      if (endOffset >= mTextLength) {
        break;
      }

      char c;
      if (isString) {
        c = mString.charAt (endOffset);
      } else {
        c = mText.charAt (endOffset);
      }

      switch (c) {

      // A line break right after the word counts as a character but adds no width.
      case 0x0A:
      case 0x0D:
        run.mWidth = run.mWidthWithoutWhiteSpace;
        run.mNumChars++;
        return 1;

      case 0x09:
      case 0x20:
        break;

      default:
        if (c == mHyphenChar) {
          run.mHasHyphen = true;
        }
        run.mWidthWithoutWhiteSpace += mFont.charWidth (c);
        run.mNumChars++;
        endOffset++;
        continue;
      }

      // Reached only for a tab or space, which ends the word scan. Other characters continue the
      // loop.
      break;
    }

    run.mWidth = run.mWidthWithoutWhiteSpace;

    // Add the trailing whitespace.

    while (true) {
      if (endOffset >= mTextLength) {
        break;
      }

      char c;
      if (isString) {
        c = mString.charAt (endOffset);
      } else {
        c = mText.charAt (endOffset);
      }
      switch (c)
      {
      case '\t':
      case ' ':
        run.mWidth += mFont.charWidth (c);
        run.mNumChars++;
        endOffset++;
        continue;

      // A line break after trailing whitespace is counted as a character, adds no width, and ends
      // the run.
      case '\r':
      case '\n':
        run.mNumChars++;
        return 1;

      default:
        break;
      }

      break;
    }

    return 0;
  }

  /**
   * The loop stops before the character that would bring the total to maxWidth or more. With char
   * widths of 5 and maxWidth 12, chars ends at 2 (10 < 12). With maxWidth 10 it ends at 1.
   */
  public void breakWord (WordRun run, int maxWidth) {

    int chars = -1;
    int width = 0;
    int newWidth = 0;

    while (width + newWidth < maxWidth)
    {
      width += newWidth;
      chars++;

      char c;
      if (isString) {
        c = mString.charAt (mTextOffset + chars);
      } else {
        c = mText.charAt (mTextOffset + chars);
      }
      newWidth = mFont.charWidth (c);
    }

    // Number of chars that fit within maxWidth.

    run.mNumChars = chars;

    // Fix up the hyphen position.

    if (run.mHasHyphen) {
      // Scans back from index chars-1 and stops at index 2. If a hyphen is found, the cut falls
      // just after it, so hyphens at index 0 or 1 are ignored. Example: chars 6 with a hyphen at
      // index 3 gives mNumChars 4.
      int i = chars;
      do {
        if (--i <= 1) {
          break;
        }
          
        char c;
        if (isString) {
          c = mString.charAt (mTextOffset + i);
        } else {
          c = mText.charAt (mTextOffset + i);
        }
        if (mHyphenChar == c) {
          run.mNumChars = i + 1;
          break;
        }
      } while (true);
    }

    // Fix up the char widths.

    width = 0;
    // The width is summed again because the hyphen cut may have dropped characters. Both widths
    // match because no trailing whitespace is kept.
    for (int i = 0; i < run.mNumChars; i++) {
      char c;
      if (isString) {
        c = mString.charAt (mTextOffset + i);
      } else {
        c = mText.charAt (mTextOffset + i);
      }
      width += mFont.charWidth (c);
    }

    // Fix up the word width.

    run.mWidth = width;
    run.mWidthWithoutWhiteSpace = width;
  }

  public int lineWidth () {
    return mLineWidth;
  }

  /**
   * '/' and '-' share the static vectors. Any other character clears mHyphenBreaks so the next
   * line break builds a vector for it.
   */
  public void setHyphenChar (char hyphen) {
    mHyphenChar = hyphen;
    if (hyphen == '/') {
      mHyphenBreaks = sHyphenBreaksWithSlash;
    } else if (hyphen == '-') {
      mHyphenBreaks = sHyphenBreaksWithHyphen;
    } else {
      mHyphenBreaks = null;
    }
  }

  public void setText (TextBuffer text) {
    mText = text;
    mTextLength = mText.length();
    isString = false;
    mString = null;
    mTextOffset = 0;
  }

  public void setText (String string) {
    mText = null;
    mString = string;
    mTextLength = mString.length();
    isString = true;
    mTextOffset = 0;
  }
  
  /**
   * Each constructor sets exactly one of mText or mString first, and isString is derived from
   * which one is non-null.
   */
  void constructorCommon (Font font, int width, int textOffset) {
    mWidth = width;

    mTextOffset = textOffset;
    if (mText != null) {
      mTextLength = mText.length();
      isString = false; // Just making sure.
    } else {
      mTextLength = mString.length();
      isString = true;
    }

    mFont = font;

    mWordRun = new WordRun();
  }

  public LineBreaker (TextBuffer text, Font font, int width) {
    this_ ();
    mText = text;
    constructorCommon (font, width, 0 /*textOffset*/);
  }

  public LineBreaker (TextBuffer text, Font font, int width, int textOffset) {
    this_ ();
    mText = text;
    constructorCommon (font, width, textOffset);
  }

  public LineBreaker (String string, Font font, int width) {
    this_ ();
    mString = string;
    constructorCommon (font, width, 0 /*textOffset*/);
  }

  public LineBreaker (String string, Font font, int width, int textOffset) {
    this_ ();
    mString = string;
    constructorCommon (font, width, textOffset);
  }
  
  private final void this_ () {
    mWidthRef = new int[1];
    mHyphenChar = '-';
    mHyphenBreaks = sHyphenBreaksWithHyphen;
  }
 
  /**
   * Bit vectors are indexed by character code and sized to the highest marked code plus one.
   */
  private static final byte sLineBreaks[];
  static {
    sLineBreaks = BitUtils.newBitVector (13 + 1);
    BitUtils.set (sLineBreaks, 13, true); // carriage return
    BitUtils.set (sLineBreaks, 10, true); // line feed
  }
  
  private static final byte sWordBreaks[];
  static {
    sWordBreaks = BitUtils.newBitVector (32 + 1);
    BitUtils.set (sWordBreaks, 32, true); // space
    BitUtils.set (sWordBreaks, 9, true); // tab
  }
  
  private static final byte sHyphenBreaksWithHyphen[];
  static {
    sHyphenBreaksWithHyphen = BitUtils.newBitVector ('-' + 1);
    BitUtils.set (sHyphenBreaksWithHyphen, '-', true);
  }
  
  private static final byte sHyphenBreaksWithSlash[];
  static {
    sHyphenBreaksWithSlash = BitUtils.newBitVector ('/' + 1);
    BitUtils.set (sHyphenBreaksWithSlash, '/', true);
  }
  
  private int mTextOffset;
  private int mTextLength;
  char mHyphenChar;
  private int mWidth;
  private int mLineWidth;
  private byte[] mHyphenBreaks;
  private Font mFont;
  private TextBuffer mText;
  private String mString;
  private boolean isString;
  private WordRun mWordRun;
  /**
   * Serves as an out parameter: findLineBreak stores the measured line width in element 0.
   */
  private int[] mWidthRef;
  
}
