package danger.ui;

import danger.app.Event;
import danger.app.IPCMessage;
import danger.app.Registrar;
import danger.audio.Meta;
import danger.helpers.SpecialCharacterHelper;
import danger.system.Hardware;
import danger.system.Strings;
import danger.util.LineBreaker;
import danger.util.LineInfo;
import danger.util.PackedIntVector;
import danger.util.Pasteboard;
import danger.util.ShortcutDictionary;
import danger.util.ShortcutRules;
import danger.util.StringUtils;
import danger.util.TextBuffer;
import danger.util.TextInputFilter;

/**
 * Exposes its text as a CharSequence: length returns the cached length, and charAt and subSequence
 * are passed straight to the TextBuffer.
 */
public class EditText extends Control implements CharSequence {
	/**
	 * The filter held here is also installed in the buffer by setInputFilter; filters added later
	 * through attachInputFilter are chained onto this one instead of replacing it.
	 */
	TextInputFilter mFilter;

    int mBorderPadding;

    TextBuffer mText;
    /**
     * Cached copy of mText.length(); every mutator refreshes it right after changing the buffer,
     * and selection clamping, wrapping and drawing read this cache rather than the buffer.
     */
    int mTextLength;

    /**
     * Inner rectangle that holds the text, rebuilt by recalcTextArea from the bounds, the border
     * padding and the title.
     */
    Rect mTextArea;
    int mLineHeight;
    protected Font mFont;
    int mAscent;
    int mDescent;

    /**
     * Scratch prefix for the paragraph being wrapped; its mMaxQuoteChars cap is recomputed from
     * the widget width whenever the text area is recalculated.
     */
    QuotePrefix mQuotePrefix;
    int mQuoteCharWidth;
    int mQuoteSpaceWidth;
    /**
     * When set, a paragraph's leading run of '>' characters is measured and the same indent is
     * applied to that paragraph's continuation rows.
     */
    boolean mWantQuoteHack;

    /**
     * Index of the row shown at the top; together with mNumDisplayLines it selects the window of
     * rows drawn by drawScrollingText.
     */
    int mFirstLine;
    int mNumDisplayLines;

    boolean mInSelection;
    /**
     * Anchor of the selection; the moving end is mSelectionStart + mSelectionLength, and a
     * negative length means the selection runs left from the anchor.
     */
    int mSelectionStart;
    int mSelectionLength;

    Rect mWorkRect;

    /**
     * One row per display line; column 0 is the offset of the line's first character (read as
     * lineInfo[0]), and the other fields are read and written through LineInfo after valueAt
     * copies a row into a work array.
     */
    PackedIntVector mLineInfo;
    /**
     * Shared scratch rows reused by many methods; offsetToLine overwrites mWorkLineInfo2, and wrap
     * uses all three arrays, so nothing may be kept in them across those calls.
     */
    int[] mWorkLineInfo;
    int[] mWorkLineInfo2;
    int[] mWorkLineInfo3;
    int mJustification;

    /**
     * 1 draws the cursor in the cursor color and 0 in the background color; eventPeriodicPulse
     * toggles it while blinking is allowed.
     */
    int mCursorBlinkState;
    private boolean mAllowCursorBlink;
    /**
     * False makes key input, cursor moves and cursor drawing inactive; offsetCursorLine then
     * scrolls the view instead of moving the point.
     */
    private boolean mEditable;

    boolean mAutoResize;
    
    boolean mAutoText;
    boolean mAutoTextSkipNextChar;
    /**
     * Word that shortcut replacement removed, with the buffer range its replacement occupies, so
     * deleteChar can restore the word with one backspace.
     */
    String mReplacedShortcut;
    int mReplacedShortcutPosStart;
    int mReplacedShortcutPosEnd;
    
    boolean mAutoCap;
    boolean mLastActionWasAutoText;
    /**
     * Character and point of the most recent auto-capitalization; typing the same lowercase
     * character again at the same point is left lowercase.
     */
    char mLastAutoCappedChar;
    int mLastAutoCapPos;
    /**
     * Offset at which an auto period was last inserted, so a second whitespace at that same offset
     * does not add another period.
     */
    int mLastAutoPeriodPos;
    
    boolean mAdvanceFocusOnReturnKey;
    boolean mAcceptKeyRepeats;

    Rect mImportantRect;

    /**
     * Static, so one active meta key value is shared by every instance; -1 means none, drawCursor
     * draws an indicator for -2 to -5, doShortcut uppercases replacements for -4, and handleKey
     * treats -4 and -5 specially.
     */
    private static int sActiveMetaKey = -1;

    // used when we should warp the cursor to a position while holding
    // one of the "page up/down" keys
    boolean mNeedWarpCursor;
    /**
     * When both flags are set, the next drawResizableText anchors a selection before warping the
     * cursor and extends that selection to the warped point.
     */
    boolean mNeedWarpCursorAndExtendSelection;
    /**
     * Meta key value whose indicator was last drawn, so drawCursor can repaint the whole control
     * once that indicator has to disappear.
     */
    private int mLastDrawnMetaIndicator;

    protected Rect mCursorRect;
    /**
     * Set by widget key -4 so that the cursor, just forced visible, is not blinked off by the very
     * next pulse.
     */
    private boolean mDropNextCursorPulse;

    private Menu mContextMenu;
    InputMethod mInputMethod;

    /**
     * Menu item templates created once by the first constructor and cloned into each context menu,
     * since each clone is given its own listener.
     */
    private static MenuItem sCutItem;
    private static MenuItem sCopyItem;
    private static MenuItem sPasteItem;
    private static MenuItem sDeleteSelectionItem;
    private static MenuItem sSelectAllItem;
    private static final String sEditTextItem = Strings.get(-9325);

    public static final int JUSTIFY_LEFT = 0;
    public static final int JUSTIFY_CENTER = 1;
    public static final int JUSTIFY_RIGHT = 2;

	/**
	 * Typing any of these characters first looks up the word before the point in the shortcut
	 * dictionary; '\r' is among them, so a return key also triggers replacement.
	 */
	static final String SHORTCUT_TRIGGERS = " !?.,\r;:-'\")]}";

	/**
	 * Passed to getLastWord as the exception list when the word before the point is read for
	 * shortcut lookup.
	 */
	static final char[] NON_ALPHA_EXCEPTION_LIST =  { '@', '\'', '-' };
	static final char PERIOD_CHAR = '.';

	static final int FRAME_THICKNESS = 2;

	static final int CURSOR_THICKNESS = 1;

	static final int CMD_DICTIONARY = 1100;
	static final int CMD_WEB_SEARCH = 1101;
	static final int CMD_DIAL_NUMBER = 1102;

	// where the cursor goes when a selection is reset
	static final int CURSOR_STAY = 0;
	/**
	 * Where resetSelection leaves the point: CURSOR_LEFT moves it to the low end of the selection,
	 * CURSOR_RIGHT to the high end, and CURSOR_STAY leaves it unchanged.
	 */
	static final int CURSOR_LEFT = 1;
	static final int CURSOR_RIGHT = 2;
    
    public void setInputFilter( TextInputFilter filter ) {
        // The buffer and this control share one filter; a non-null filter gets a back reference to
        // this control so it can consult it while filtering.
        mText.setInputFilter(filter);
        //If non-null, set the input filter to the current EditText
        if(filter != null)
            filter.setEditText(this);
        
        mFilter = filter;
    }
    
    public TextInputFilter getInputFilter(){
    	return this.mFilter;
    }
    
    public void attachInputFilter( TextInputFilter inputFilter ){
    	// With no filter installed the new one becomes the primary filter; otherwise it is chained
    	// with attach and the buffer keeps the original, and a null argument is then ignored.
    	if( this.mFilter == null ){
    		this.setInputFilter( inputFilter );
    	} else {
    		// attach and update current EditText context
    		if( inputFilter != null ){
    			inputFilter.setEditText(this);
    			this.mFilter.attach(inputFilter);
    		}
    	}
    }
    
    
    /**
     * Allocates and returns a Rect representing the area of the interesting
     * text at the current cursor point. Only one line is reported, even in
     * the case of a selection.
     *
     * @return A Rect representing the interesting text.
     */
    public Rect getInterestingRect() {
        return getInterestingRect(new Rect());
    }

    /**
     * Gets the interesting text at the current cursor point. Only one line is
     * reported, even in the case of a selection.
     * @param rect The Rect to which the interesting region will be copied.
     * @return The parameter passed in, to facilitate method chaining.
     */
    public Rect getInterestingRect(Rect rect) {
        return getInterestingRect(rect, mText.getPoint());
    }
    
    /**
     * Starts from the control bounds and offsets the top by the text area top plus the row
     * distance from mFirstLine, then clamps to the bounds. Example: bounds 0..60, text top 3, line
     * height 13, point on row 5, mFirstLine 2: top = 0 + 3 + 3 * 13 = 42, bottom 55; a row above
     * the first visible one clamps to top 0.
     */
    private final Rect getInterestingRect(Rect rect, int point) {
        getBounds(rect);

        int top = rect.top;
        int bottom = rect.bottom;

        int offsetToLine = offsetToLine(point);
        rect.top += mTextArea.top + (offsetToLine - mFirstLine) * mLineHeight;
        rect.bottom = rect.top + mLineHeight;
        
        if (rect.top < top)
            rect.top = top;
        if (rect.bottom > bottom)
            rect.bottom = bottom;
        
        return rect;
    }

    /**
     * Bordered controls, and focusable read-only ones, are inset by the border padding, and a
     * title pushes the top down 5 more pixels; borderless text gets a 4-pixel left margin instead
     * of 1.
     */
    private final void recalcTextArea() {
        getBounds(mTextArea);
                
        if (getHasBorder() || (getAcceptFocus() == true && mEditable == false)) {
            mTextArea.inset(mBorderPadding, mBorderPadding);
        	if (getTitle().length() != 0)
                mTextArea.top += 5;
        }

        mTextArea.left++;
        
        if (!getHasBorder()) {
            mTextArea.left += 3;
        }
        
        mLineHeight = mAscent;
        mLineHeight += mDescent;

        // Caps the quote prefix at three quarters of the widget width. Example: width 200 and a
        // 5-pixel '>' allow at most 150 / 5 = 30 quote characters.
        mQuotePrefix.mMaxQuoteChars = ((getWidth() * 3) >> 2) / mQuoteCharWidth;
        
        int height = mTextArea.getHeight();
        if (getTitle().length() != 0)
            height += 5;

        if(height < mLineHeight) {
            mNumDisplayLines = 0;
            return;
        }
        
        // The first row needs ascent + descent; each further row needs one extra pixel of gap, so
        // mLineHeight ends as ascent + descent + 1. Example: ascent 10, descent 3, height 40: 1 +
        // (40 - 13) / 14 = 2 rows.
        mNumDisplayLines = 1;
        int remainingHeight = height - mLineHeight;
        mLineHeight++;
        mNumDisplayLines += remainingHeight / mLineHeight;
    }

    private final LineBreaker newLineBreaker() {
        // The breaker measures against the current text area width, so recalcTextArea must run
        // before wrap whenever width, border or font changes.
        return new LineBreaker(mText, mFont, mTextArea.getWidth(), 0);
    }
    
    public void setSize(int width, int height) {
        int oldWidth = getWidth();
        super.setSize(width, height);

        // The text area is always recomputed for the row count, but rewrapping is needed only when
        // the width changes, because a height change moves no line break.
        recalcTextArea();
        if (width != oldWidth)
            wrap();
    }

    public void insert(String s) {
        insert(s, true);
    }

    /**
     * Deletes any selection first so the string replaces it. Wrapping starts one row above the
     * point's row because an edit can move text back onto the previous row; numCharsAdded is the
     * length change. Callers pass wrap false when another edit will wrap afterwards.
     */
    private final void insert(String s, boolean wrap) {
        if (s == null)
            return;
        
        mLastActionWasAutoText = false;

        if (mInSelection)
            deleteSelection();
        
        int textLength = mTextLength;
        int offsetToLine = offsetToLine(mText.getPoint());
        
        mText.insert(s);
        mTextLength = mText.length();

        if (wrap) {
            if (offsetToLine > 0) {
                offsetToLine--;
            }

            wrap(offsetToLine, (mTextLength - textLength));
            bringCursorIntoView();
        }
    }
    
	public void insert(char c) {
	    // Line and length below are captured after the selection is gone and before any shortcut
	    // or auto period edit, so the final wrap call spans all of those changes as a single
	    // length delta.
	    if (mInSelection)
	        deleteSelection();

		// Line and length are taken after any selection is deleted, since that delete has already
		// rewrapped the text.
		int offsetToLine = offsetToLine(mText.getPoint());
	    int textLength = mTextLength;
	    
	    mLastActionWasAutoText = false;
		// Replacement needs both the per-control flag and the global rule; mAutoTextSkipNextChar
		// suppresses one trigger right after deleteChar restored a word, so the restored word is
		// not replaced again immediately.
		if (mAutoText && ShortcutRules.getInstance().getAutoReplace()) {
			if (!mAutoTextSkipNextChar && isShortcutTrigger(c)) {
				doShortcut();
			}
			mAutoTextSkipNextChar = false;
		}

		// Auto period: when whitespace is typed after a letter or digit followed by a space, that
		// space becomes a period. Example: "hi " with point 3 and a second space typed: index 2 is
		// ' ', index 1 is 'i', so index 2 becomes '.', then the typed space gives "hi. ".
		if (Character.isWhitespace(c)) {
			int offset = mText.getPoint();
			if (ShortcutRules.getInstance().getAutoPeriod()
					&& mAutoText
					&& offset != mLastAutoPeriodPos) {
				char replaceWith = PERIOD_CHAR;
			    // The filter may change the period, and a result of 0 cancels the replacement.
			    if (mFilter != null) {
			        replaceWith = mFilter.processChar(replaceWith);
			    }
			    if ((replaceWith != 0) && (offset > 1) && (mText.charAt(offset - 1) == ' ')
						&& Character.isLetterOrDigit(mText.charAt(offset - 2))) {
					mText.setChar( offset - 1, replaceWith);
					// Puts the point back at offset after the character at offset - 1 is
					// overwritten, so the typed whitespace lands after the period;
					// mLastAutoPeriodPos then blocks a repeat at this offset.
					mText.setPoint(offset);
					mLastAutoPeriodPos = offset;
					Meta.play(1879048234);
				}
			}
		} else if (mAutoCap
				&& ShortcutRules.getInstance().getAutoCapitalization()
				&& !mAutoTextSkipNextChar) {
			char capText = doAutoCap(c);
			if (capText != 0) {
				c = capText;
			}
		}
		mText.insert(c);
		mTextLength = mText.length();
		
        // Rewrap from the row before the one the point was on, as in insert(String).
        if (offsetToLine > 0) {
            offsetToLine--;
        }
        wrap(offsetToLine, (mTextLength - textLength));
        bringCursorIntoView();
	}

	// Call back for when user presses "delete" key on keyboard
	public void deleteChar() {
		boolean doDeleteChar = true;
	    int textLength = mTextLength;
		int offsetToLine = offsetToLine(mText.getPoint());
		if (mAutoText || mAutoCap) {
			int leftRight = -1;
			int point = mText.getPoint();
			// One past the replacement counts only if the previous action was the replacement
			// itself, which is when the trigger character followed it.
			if (point == mReplacedShortcutPosEnd + 1
					&& mLastActionWasAutoText) {
				// Cursor is one char past the replacement
				leftRight = 1;
			} else if (point > 0 && point == mReplacedShortcutPosEnd) {
				// Cursor is right at the end of the replacement
				leftRight = 0;
			}

			if (leftRight != -1) {
				// Put the original text back in place of the replacement,
				// then clear data
				moveCursorLeft(leftRight);
				delete( (mReplacedShortcutPosEnd - mReplacedShortcutPosStart),
						false);
				insert(mReplacedShortcut, false);
				moveCursorRight(leftRight);
				clearShortcutData();
				doDeleteChar = false;
				mAutoTextSkipNextChar = true; 
			}
		}
		mLastActionWasAutoText = false;
		if (doDeleteChar) {
			mText.deleteChar();
		}
		mTextLength = mText.length();
		// Wrap from the row before the point's row, but never below row 0.
		if (--offsetToLine < 0)
			offsetToLine = 0;
		wrap(offsetToLine, (mTextLength - textLength));
		bringCursorIntoView();
	}
	
	public void delete(int numChars) {
	    delete(numChars, true, false);
	}

	private final void delete(int numChars, boolean wrapAndScroll) {
	    delete(numChars, wrapAndScroll, false);
	}
	
    /**
     * Deletes numChars characters before the point. With restoreSelection the point returns to the
     * selection anchor and the selection is cleared; the row used for wrapping is taken before
     * that move.
     */
    private final void delete(int numChars, boolean wrapAndScroll,
            boolean restoreSelection) {
        int textLength = mTextLength;
        mText.delete(numChars);
        mTextLength = mText.length();

        int offsetToLine = offsetToLine(mText.getPoint());
        
        if (restoreSelection) {
            mText.setPoint(mSelectionStart);
            resetSelection(CURSOR_STAY);
        }
        
        if (wrapAndScroll) {
            if (--offsetToLine < 0)
                offsetToLine = 0;
            wrap(offsetToLine, (mTextLength - textLength));
            bringCursorIntoView();
        }
    }
	
	public void forwardDeleteChar() {
	    forwardDeleteChar(1);
	}
    
    /**
     * Deletes numChars characters after the point one by one, leaving the point where it is, then
     * rewraps from the row before the point's row.
     */
    public void forwardDeleteChar(int numChars) {
        int textLength = mTextLength;
        for (int i = 0; i < numChars; i++) {
            mText.forwardDeleteChar();
        }
        mTextLength = mText.length();
        int offsetToLine = offsetToLine(mText.getPoint());
        if (offsetToLine > 0)
            offsetToLine--;
        
        wrap(offsetToLine, (mTextLength - textLength));
        bringCursorIntoView();
    }
	
	public void deleteLineAtPoint() {
	    // With more than one row, removes every character of the point's row, including its break,
	    // by moving to the row start and deleting forward; a single row clears the whole text.
	    if (numLines() > 1) {
	        int[] lineInfo = mWorkLineInfo;
	        int offsetToLine = offsetToLine(mText.getPoint());
	        mLineInfo.valueAt(offsetToLine, lineInfo);
	        int chars = LineInfo.numChars(lineInfo);
	        mText.setPoint(lineInfo[0]);
	        forwardDeleteChar(chars);
	        bringCursorIntoView();
	    } else {
	        clear();
	    }
	}
	
	//Checks if word before cursor is part of shortcut library
	//If so, replaces text with replacement word
	private final boolean doShortcut() {
		String key = mText.getLastWord( NON_ALPHA_EXCEPTION_LIST);
		
		// If length of keys is 0, then there are no words before cursor..return false
		if (key.length() == 0)
			return false;

		// See if key is a part of hash map
		String value = (String) ShortcutDictionary.getInstance().get(key);

		if (value != null) {
			//is AIL?
			boolean isAIL = sActiveMetaKey == -4;
			//is key first char capitalized?
			char firstcharOfKey = key.charAt( 0);
			//if AIL --> convert to all upper case
			if( isAIL )
				value = value.toUpperCase();
			else{
				if( Character.isUpperCase( firstcharOfKey) )
					value = StringUtils.toSentenceCase(value);
			}
			
			// Replace!
			mReplacedShortcut = key;

			// Select the word, and replace
			delete(key.length(), false);
			mReplacedShortcutPosStart = mText.getPoint();
			insert(value, false);
			mReplacedShortcutPosEnd = mText.getPoint();
			mLastActionWasAutoText = true;
			Meta.play(1879048234);
			return true;
		}
		return false;
	}
	
	// Capitalize first char of sentence.
	// Return: if char should be capitalized, return capitalized char
	//       otherwise return an illegal char (0)
	private final char doAutoCap(char c) {
		int offset = mText.getPoint();
		
		boolean capitalize = false;
		boolean punctuation = false; 
		int spaceCount = 0;
		char ch;
		
		if (Character.isLowerCase(c)) {
			// Retyping the character that was just capitalized, at the same point, is left as
			// typed.
			if (c == mLastAutoCappedChar && offset == mLastAutoCapPos) {
				capitalize = false;
			} else {
				// Walk backwards over opening quotes and brackets
				int i = offset - 1;
				while (i >= 0) {
					ch = mText.charAt( i);
					if (ch == '"' || ch == '\'' || ch == '('
							|| ch == '[' || ch == '{') {
						i--;
					} else {
						break;
					}
				}
				
				// Count # of spaces
				while (i >= 0) {
					ch = mText.charAt(i);
					if (ch == ' ' || ch == '\t') {
						i--;
						spaceCount++;
					} else {
						break;
					}
				}
				
				// Check for punctuation
				while (i >= 0) {
					ch = mText.charAt(i);
					if (ch == '"' || ch == '\'' || ch == ')'
							|| ch == ']' || ch == '}') {
						punctuation = true;
						i--;
					} else {
						break;
					}
				}
				
				// A negative index means only skipped characters precede the point, so this is the
				// start of the text.
				if (i < 0) {
					// Capitalize first char of text
					capitalize = true;
				} else {
					ch = mText.charAt(i);
					if (ch == '\r') {
						// Capitalize first char of line
						capitalize = true;
					} else if( spaceCount > 0 ){
						if( ch == '.'){
							capitalize = true;
						} else if( spaceCount > 1 || !punctuation){					
							// Example: "ok!) " then 'a' typed: one space and a closing ')' are
							// skipped before '!', so neither condition holds and 'a' stays
							// lowercase; "ok!)  a" with two spaces would capitalize.
							if( ch == '!' || ch == '?' )
								capitalize = true;
						}
					}
				}
			}
		}
		if (capitalize) {
			mLastAutoCappedChar = c;
			mLastAutoCapPos = offset;
			Meta.play(1879048235);
			return Character.toUpperCase(c);
		}
		// 0 tells insert(char) to keep the character as typed.
		return 0;
	}
	
	private final void clearShortcutData() {
		mReplacedShortcut = null;
		mReplacedShortcutPosStart = 0;
		mReplacedShortcutPosEnd = 0;
	}
	
	public void setText(String str) {
		clear();		
		// Long strings first get a line table sized from an estimate so rows are not added one by
		// one during the first wrap.
		if (!StringUtils.isEmpty(str) && str.length() > 2000 ) {
			preflightLineInfo(str);
		}
		insert(str);
	}
	
	public void setFont(Font font) {
		mFont = font;
		mAscent = mFont.getAscent();
		mDescent = mFont.getDescent();
		mQuoteCharWidth = mFont.charWidth('>');
		mQuoteSpaceWidth = mFont.charWidth(' ');
        recalcTextArea();
        wrap();
	}
	
	public Font getFont() {
		return mFont;
	}

	/**
	 * Estimates rows as characters divided by how many 'e' glyphs fit in a row, plus 25 percent.
	 * Example: 4000 characters, width 200, 'e' 6 pixels: 4000 / 33 = 121, times 5 shifted right 2
	 * = 151, so a 151-row table replaces the current one.
	 */
	private final void preflightLineInfo(String str) {
		int max = (str.length() / (mTextArea.getWidth() / mFont
				.charWidth('e'))) * 5 >> 2;
		if (max > 64) {
			mLineInfo.removeAllRows();
			mLineInfo = new PackedIntVector(max, 3);
			// The replacement table gets one empty row, matching what clear and the constructor
			// leave.
			mLineInfo.newRow();
		}
	}

	public void clear() {
		// Resets text, scroll position, auto-cap and shortcut state, leaving the line table with a
		// single empty row so row 0 can be read.
		mText.clear();
		mTextLength = 0;
		mLineInfo.removeAllRows();
		mLineInfo.newRow();
		mFirstLine = 0;
		mLastAutoCappedChar = 0;
		mLastAutoCapPos = 0;
		clearShortcutData();
		wrap();
		bringCursorIntoView();
	}

	public final void setAcceptKeyRepeats( boolean repeat ){
		mAcceptKeyRepeats = repeat;
	}
	
	public final boolean getAcceptKeyRepeats(){
		return mAcceptKeyRepeats;
	}

	/**
	 * Folds a leftward selection into start plus positive length. Example: start 10, length -4
	 * becomes start 6, length 4.
	 */
	final void normalizeSelection() {
        if (mSelectionLength >= 0)
            return;
        mSelectionStart += mSelectionLength;
        mSelectionLength = -mSelectionLength;
    }

	protected final int selectionEnd() { 
	    return mSelectionStart + mSelectionLength;
	}
	
	/**
	 * Returns false on empty text; the anchor set by startSelection is overwritten by
	 * setSelection, so the selection covers 0 to the end.
	 */
	public final boolean selectAll() {
	    if( mTextLength > 0 ){
	        startSelection();
	        setSelection( 0, mTextLength );
	        return true;
	    }
	    return false;
	}

	/**
	 * Clamps both ends into 0 through the text length, keeps start as the anchor with a signed
	 * length, scrolls to the moving end, and clears the selection, leaving the point in place,
	 * when the ends meet.
	 */
	public final void setSelection(int start, int end) {
		mInSelection = true;
		if (start < 0) {
			start = 0;
		}
		if (start > mTextLength) {
			start = mTextLength;
		}
		if (end < 0) {
			end = 0;
		}
		if (end > mTextLength) {
			end = mTextLength;
		}
		mSelectionStart = start;
		if (end > start) {
			mSelectionLength = end - start;
		} else if (end < start) {
			mSelectionLength = end - start;
		} else {
			mSelectionLength = 0;
		}
		bringCursorIntoView();
		if (mSelectionLength == 0) {
			resetSelection(CURSOR_STAY);
		}
	}

	/**
	 * Moves the selection's free end by delta characters; leaving the text clamps to 0 or the
	 * length. Example: anchor 0, length 0, delta -1 gives end -1, so setSelection(0, 0) runs and
	 * the selection is cleared.
	 */
	private final void applySelectionDelta(int delta) {
		startSelection();
		mSelectionLength += delta;
		if (selectionEnd() < 0) {
			setSelection(mSelectionStart, 0);
		} else if (selectionEnd() > mTextLength) {
			setSelection(mSelectionStart, mTextLength);
		} else {
			bringCursorIntoView();
		}
		
		if (mSelectionLength == 0) {
			resetSelection(CURSOR_STAY);
		}
	}

	/**
	 * Does nothing while a selection exists; otherwise anchors a zero-length selection at the
	 * point and stops the cursor blinking.
	 */
	private final void startSelection() {
		if (mInSelection)
			return;

		mInSelection = true;
		mSelectionStart = mText.getPoint();
		mSelectionLength = 0;
		setAllowCursorBlink(false);
	}

	public final void resetSelection() {
		resetSelection(CURSOR_LEFT);
	}

	/**
	 * Normalizes first so CURSOR_LEFT and CURSOR_RIGHT mean the low and high end, then clears the
	 * selection state and repaints so selected text returns to normal colors.
	 */
	private final void resetSelection( int navigation ) {
		if (!mInSelection)
			return;
		
		setAllowCursorBlink(true);
		normalizeSelection();
		
		if (CURSOR_LEFT == navigation)
			mText.setPoint(mSelectionStart);
		else if (CURSOR_RIGHT == navigation)
			mText.setPoint(mSelectionStart + mSelectionLength);
		
		mInSelection = false;
		mSelectionStart = 0;
		mSelectionLength = 0;
		invalidate(); // necessary for unbolding selection..
	}
	
	/**
	 * Moves the selection's free end by offset rows, keeping its column; the column is clamped to
	 * the target row's last character so the end stays before that row's break. Example: column 12
	 * moved onto an 8-character row becomes column 7. Returns true in every case.
	 */
	private final boolean offsetSelectionLine( int offset ) {
	    int[] lineInfo = mWorkLineInfo;
	    int[] lineInfo2 = mWorkLineInfo2;
	    
	    startSelection();
	    int offsetToSelectionEnd = selectionEnd();
	    
	    // At the first or last character a one-row move has nowhere to go; on the first or last
	    // row it snaps to the text start or end instead.
	    if( ( offset == -1 ) && ( offsetToSelectionEnd == 0 ) )
	        return true;
	    if ( ( offset ==  1 ) && ( mTextLength == offsetToSelectionEnd ) )
	        return true;
	    
	    int offsetToLine = offsetToLine( offsetToSelectionEnd );
	    if ( (offsetToLine == 0) && (offset == -1 ) ) {
	        setSelection( mSelectionStart, 0);
	        return true;
	    }
	    if ( ( offsetToLine == (numLines() - 1) ) && (offset == 1 ) ) {
	        setSelection( mSelectionStart, mTextLength);
	        return true;
	    }
	    	    
	    if( ( offsetToLine + offset >= 0 ) && ( offsetToLine + offset <= ( mLineInfo.numRows() - 1 ) ) ) {
	        int newLine = offsetToLine + offset;
	        mLineInfo.valueAt( offsetToLine, lineInfo );
	        mLineInfo.valueAt( newLine, lineInfo2 );
	        
	        int col = offsetToSelectionEnd - lineInfo[0];
            if ( LineInfo.numChars(lineInfo2) == 0 ) {
                col = 0;
            } else if ( col >= LineInfo.numChars( lineInfo2 ) ) {
                col = LineInfo.numChars( lineInfo2 ) - 1;
            }
            setSelection( mSelectionStart, lineInfo2[0] + col);
	    }
	    return true;
	}
	
	private final boolean extendSelectionToCursor() {
	    startSelection();
	    setSelection( mSelectionStart, mText.getPoint());
	    return true;
	}
	
	private final boolean extendSelectionToStartOfLine() {
	    int[] lineInfo = mWorkLineInfo;
	    
	    startSelection();
	    int offset = offsetToLine( selectionEnd() );
	    mLineInfo.valueAt( offset, lineInfo );
	    setSelection( mSelectionStart, lineInfo[0]);
	    return true;
	}
	
	/**
	 * The end of a non-final row is the next row's start minus one, which sits before that row's
	 * last character; on the final row it is the text end.
	 */
	private final boolean extendSelectionToEndOfLine() {
	    startSelection();
	    int offset = offsetToLine( selectionEnd() );
	    int end;
	    if( offset == mLineInfo.numRows() - 1 )
	        end = mTextLength;
	    else {
	        int[] lineInfo = mWorkLineInfo;
	        mLineInfo.valueAt( offset+1, lineInfo );
	        end = lineInfo[0] - 1;
	    }
	    setSelection( mSelectionStart, end);
	    return true;
	}
	
	private final boolean extendSelectionToHome() {
	    startSelection();
	    setSelection( mSelectionStart, 0);
	    return true;
	}
	
	private final boolean extendSelectionToEnd() {
	    startSelection();
	    setSelection( mSelectionStart, mTextLength);
	    return true;
	}
	
	/**
	 * Puts the point at the high end, deletes the selection length backward, and returns the point
	 * to the anchor; shortcut data is cleared so a later backspace does not try to undo a
	 * replacement.
	 */
	void deleteSelection() {
		if (mInSelection) {
			normalizeSelection();
			mText.setPoint( selectionEnd() );
			delete( mSelectionLength, true, true );
			clearShortcutData(); // DONT restore
		}
	}
	
	public final boolean cutSelection() {
	    // The control's event is sent even when nothing was selected to copy.
	    boolean result = copySelection();
	    if( result )
	        deleteSelection();
	    sendEvent();
	    return result;
	}
	
	public final boolean copySelection() {
		String text = grabSelection();
		if (text == null)
		    return false;

		Pasteboard.setString(text);
		return true;
	}
	
	/**
	 * Reads the selection fields without checking mInSelection; resetSelection sets the length to
	 * 0, so no selection yields null.
	 */
	public final String grabSelection() {
	    int start = mSelectionStart;
        int length = mSelectionLength;

        if (length == 0) {
            return null;
        } else if (length > 0) {
            return mText.substring(start, start + length);
        } else {
            return mText.substring(start + length, start);
        }
	}
	
	public final boolean paste() {
		// A successful paste leaves the length equal to the original minus any replaced selection
		// plus the pasted text; a filter that drops or changes characters' count makes the result
		// false.
		String text = Pasteboard.getString();
		int textLen = text.length();
		int origTextLen = mText.length();
		  		 	
		if (textLen == 0) {
			return false;
		}
		if (mInSelection) {
			// insert sees the selection still active and deletes it before inserting, so the
			// pasted text replaces it.
			normalizeSelection();
			origTextLen -= mSelectionLength;
			mText.setPoint(mSelectionStart);
			insert(text);
		} else {
			// Without a selection the point is placed explicitly just after the pasted text.
			int point = mText.getPoint();
			insert( text );					
			mText.setPoint( point + text.length() );	
		}
		resetSelection(CURSOR_STAY);
		
        sendEvent();
        
        boolean successfulPaste = (mText.length() == (origTextLen + textLen));
        return successfulPaste;
	}
	
	/**
	 * Maps menu commands to the clipboard and selection methods; CMD_DICTIONARY sends the selected
	 * text to the "text:dictionary" service.
	 */
	public boolean receiveEvent( Event event ) {
	    switch( event.type ) {
		case Event.EVENT_CUT:{
            cutSelection();
            return true;
        }
        case Event.EVENT_COPY:{
            copySelection();
            return true;
        }
        case Event.EVENT_PASTE:{
            if (!paste()) {
                // A failed paste plays a sound but the event still counts as handled.
                Meta.play(1879048194);
            }
            return true;
        }
        case Event.EVENT_DELETE_SELECTION:{
            deleteSelection();
            return true;
        }
        case Event.EVENT_SELECT_ALL:{
            selectAll();
            return true;
        }
        case CMD_DICTIONARY: {
	        IPCMessage msg = new IPCMessage();
	        msg.addItem("lookup", grabSelection() );
	        Registrar.sendMessage("text:dictionary", msg, null );
	        return true;
	    }
        default:{
	        return super.receiveEvent(event);
	    }
	    }
    }
	
	/**
	 * An active input method receives every widget-up event. Otherwise key -11 schedules a cursor
	 * warp or, with modifier 1, extends the selection by a window of rows; -10 and -1 move back by
	 * the wheel count; -4 opens the context menu; -2 advances focus.
	 */
	public boolean eventWidgetUp( int keyCode, Event event ) {
		
		if( mInputMethod != null ){
			return mInputMethod.eventWidgetUp(keyCode, event);
		}
		
		switch( keyCode ) {
		case -11: {
			mNeedWarpCursor = true;
			if( event.modifierIsActive(1) ){
			    mNeedWarpCursor = false;
			    mNeedWarpCursorAndExtendSelection = false;
			    // The row count is taken from the window height, not this control's, using ascent
			    // + descent + 1 as the row height.
			    int lineHeight = mAscent + mDescent + 1;
			    int numDisplayLines = mWindow.getHeight() / lineHeight;
			    startSelection();
			    // When the selection end is within one window of the top, the selection extends to
			    // the text start rather than by a full window of rows.
			    if ( offsetToLine( selectionEnd() ) < numDisplayLines ) {
			        extendSelectionToHome();
			    } else {
			        offsetSelectionLine( -numDisplayLines );
			    }
				return true;
			}
			mNeedWarpCursorAndExtendSelection = false;
			break;
		}
		case -10:
		case -1: {
  		    // Modifier 1 extends the selection, by characters when modifier 2 is also active and
  		    // by rows otherwise; modifier 2 alone moves the cursor by characters, and no modifier
  		    // moves it by rows.
  		    if (event.modifierIsActive(1)) {
  		    	if( event.modifierIsActive(2) ){          
			        applySelectionDelta(-event.getWheelCount());
			        return true;
			    } else {
			        return offsetSelectionLine( -event.getWheelCount() );
			    }
			} 
			if( event.modifierIsActive(2) ){        
				setAllowCursorBlink(true);
				Hardware.cancelKeyboardActiveMeta();
				return moveCursorLeft(event.getWheelCount() );
			} else {
				setAllowCursorBlink(true);
				return offsetCursorLine(-event.getWheelCount());
			}
		}
		case -4: {
		    Window window = getWindow();
		    // No context menu opens in a ScreenWindow; the key then falls through and returns
		    // false.
		    if (window != null && !(window instanceof ScreenWindow)) {
		        openContextMenu(false);
		        return true;
		    }
		    break;
		}
		case -2:
			return ((Container) getParent()).advanceFocusInWindow();
		default:
			break;
		}
		// Keys not handled above restore blinking unless a selection is showing.
		if (!mInSelection)
	        setAllowCursorBlink(true);
		return false;
	}

	/**
	 * Mirrors eventWidgetUp toward the end of the text: -12 handles the window step down, -10 and
	 * -1 move forward by the wheel count, -8 and -6 move by rows or to the text end or start, and
	 * -7 and -5 move by characters or to the row end or start.
	 */
	public boolean eventWidgetDown(int keyCode, Event event ){
		
		if( mInputMethod != null ){
			return mInputMethod.eventWidgetDown(keyCode, event);
		}
		
		switch (keyCode) {
			case -12:
				mNeedWarpCursor = true;
				if (event.modifierIsActive(1)) {
					mNeedWarpCursor = false;
					mNeedWarpCursorAndExtendSelection = false;
					int lineHeight = mAscent + mDescent + 1;
					int numDisplayLines = mWindow.getHeight() / lineHeight;
					startSelection();
					// When a full window of rows would pass the last row, the selection extends to
					// the end of the text instead.
					if (offsetToLine(selectionEnd()) + numDisplayLines > mLineInfo
							.numRows()) {
						extendSelectionToEnd();
					} else {
						offsetSelectionLine(numDisplayLines);
					}
					return true;
				}
				mNeedWarpCursorAndExtendSelection = false;
				break;
			case -10:
			case -1: {
				if (event.modifierIsActive(1)) {
					if (event.modifierIsActive(2)) {
						applySelectionDelta(event.getWheelCount());
						return true;
					} else {
						return offsetSelectionLine(event.getWheelCount());
					}
				}
				if (event.modifierIsActive(2)) {
					setAllowCursorBlink(false);
					Hardware.cancelKeyboardActiveMeta();
					return moveCursorRight(event.getWheelCount());
				} else {
					return offsetCursorLine(event.getWheelCount());
				}
			}
			case -8: {
				setAllowCursorBlink(false);
				if (event.modifierIsActive(2)) {
					if (event.modifierIsActive(1)) {
						return extendSelectionToEnd();
					} else {
						return moveCursorToEnd();
					}
				} else {
					if (event.modifierIsActive(1)) {
						return offsetSelectionLine(1);
					} else {
						return offsetCursorLine(1);
					}
				}
			}
			case -7: {
				setAllowCursorBlink(false);
				if (event.modifierIsActive(2)) {
					if (event.modifierIsActive(1)) {
						return extendSelectionToEndOfLine();
					} else {
						return moveCursorToEndOfLine();
					}
				} else {
					// Only modifier 1 and nothing else extends the selection by one character;
					// other combinations move the cursor.
					if (1 == event.modifiers) {
						applySelectionDelta(1);
						return true;
					} else {
						int oldPoint = mText.getPoint();
						boolean didFoo = moveCursorRight(1);
						// A reported move that left the point unchanged returns false so the event
						// is treated as unhandled.
						if (didFoo && (oldPoint == mText.getPoint())) {
							return false;
						}
						return didFoo;
					}
				}
			}
			case -6: {
				setAllowCursorBlink(false);
				if (event.modifierIsActive(2)) {
					if (event.modifierIsActive(1)) {
						return extendSelectionToHome();
					} else {
						return moveCursorToHome();
					}
				} else {
					if (event.modifierIsActive(1)) {
						return offsetSelectionLine(-1);
					} else {
						return offsetCursorLine(-1);
					}
				}
			}
			case -5: {
				setAllowCursorBlink(false);
				if (event.modifierIsActive(2)) {
					if (event.modifierIsActive(1)) {
						return extendSelectionToStartOfLine();
					} else {
						return moveCursorToStartOfLine();
					}
				} else {
					if (1 == event.modifiers) {
						applySelectionDelta(-1);
						return true;
					} else {
						int oldPoint = mText.getPoint();
						boolean didFoo = moveCursorLeft(1);
						if (didFoo && (oldPoint == mText.getPoint())) {
							return false;
						}
						return didFoo;
					}
				}
			}
	            
            case -4:
            	// Forces the cursor visible and skips the next pulse so it stays visible for at
            	// least one full period.
            	mDropNextCursorPulse = true;
            	mCursorBlinkState = 1;
            	invalidateCursor();
            	break;
            default:
            	break;
		}
		return false;
	}
	
    /**
     * Shared prototype; each control toggling input on gets its own instance through
     * createInstance.
     */
    static InputMethod sInputMethod = new HexInputMethod(null);
	
	static final boolean WITH_IME = true;
	
	public static void setActiveMetaKey(int type) {
		sActiveMetaKey = type;
	}

	public static int getActiveMetaKey() {
		return sActiveMetaKey;
	}

	protected static boolean isShortcutTrigger(char c) {
		return SHORTCUT_TRIGGERS.indexOf(c) != -1;
	}

	/**
	 * An exception while advancing focus, such as a missing or non-container parent, is swallowed;
	 * the event is passed to the superclass either way.
	 */
	public boolean eventKeyUp(char ch, Event event) {
		// advance focus when the return key is released
		if( mAdvanceFocusOnReturnKey && StringUtils.isActivateChar(ch) ){
			try {
				( (Container) this.getParent() ).advanceFocusInWindow();
			} catch( Exception e ){
				//nothing to do here...just avoid a NPE
			}
			return super.eventKeyUp(ch, event);
		} else {
			return super.eventKeyUp(ch, event);
		}
	}
	
	public boolean eventKeyDown(char ch, Event event) {

		// Read-only controls ignore typed characters, as do 0 and (char) -1.
		if (!mEditable)
			return false;

		if (ch == 0 || ch == (char) -1)
			return false;
		
		// toggles the input method
		if( event.modifierIsActive( 2 ) && 
				ch == ' ' && 
				sInputMethod != null ){
			
			if( this.mInputMethod == null ){
				this.mInputMethod = sInputMethod.createInstance(this);
			} else {
				this.mInputMethod.done();
				this.mInputMethod = null;
			}
			return true;
		}
		
		if( WITH_IME && this.mInputMethod != null ){
			return this.mInputMethod.eventKeyDown(ch, event);
		}

		// Characters with modifier 16 are left unhandled.
		if (event.modifierIsActive(16)) {
			return false;
		}
		 
		// Blinking stops during the edit so the cursor stays visible, then restarts; the control's
		// event is sent after each handled key.
		setAllowCursorBlink(false);
		
		handleKey(ch, event);		
		setAllowCursorBlink(true);		
		sendEvent();
		
		return true;
	}
    
    /**
     * Set if focus should advance to next element in container
     * upon recieving a keyUp representing the return key, or the
     * fire joystick action.
     * 
     * @param advance If focus should advance on return key.  False by default.
     */
    public void setAdvanceFocusOnReturnKey( boolean advance ){
    	mAdvanceFocusOnReturnKey = advance;
    }
	
	/**
	 * A backspace with modifier 1 forward-deletes unless modifier 2 is also active; with modifier
	 * 2 alone it deletes one character when meta key -5 or -4 is active and otherwise the whole
	 * row; without modifiers it deletes the selection or one character. Any other character is
	 * inserted.
	 */
	void handleKey(char ch, Event event) {
		boolean actionHandled = false;
		if ('\b' == ch) {
			if ( event.modifierIsActive( 1 ) ) {
				resetSelection(CURSOR_STAY);
				if( !event.modifierIsActive( 2 ) ) {
				    forwardDeleteChar();
				}
				actionHandled = true;
			} else if ( event.modifierIsActive( 2 ) ) {
				resetSelection(CURSOR_STAY);
				if( -5 == sActiveMetaKey ||
				    -4 == sActiveMetaKey ){
				    deleteChar();
				} else {
				    deleteLineAtPoint();
				}
				actionHandled = true;
			} else {
				if (mInSelection) {
					deleteSelection();
				} else {
					deleteChar();
				}
			}
			// Only the modified deletions cancel the keyboard's active meta state.
			if ( actionHandled ) {
                Hardware.cancelKeyboardActiveMeta();
            }
		} else {
			insert(ch);
		}
    	
	}
	
    public boolean eventKeyRepeat(char ch, Event event) {
        // Repeats are dropped when disabled but are still reported as handled.
        if( mAcceptKeyRepeats == true )
            eventKeyDown( ch, event);
        return true;
    }

	public boolean eventShortcut(char ch, Event event) {
			
         // Shortcuts apply only to an editable, enabled control: space opens the special character
         // picker, and C, V, X and A run copy, paste, cut and select all.
         if(mEditable && this.isEnabled() ) {	
            switch (ch) {
                case ' ' :
                    selectSpecialCharacter();
                    return true;
                case 'C' :
                case 'c' : {
                    return copySelection();
                }
                case 'V' :
                case 'v' : {
                    return paste();
                }
                case 'X' :
                case 'x' : {
                    return cutSelection();
                }
               
                case 'A' :
                case 'a' : {
                    return selectAll();
                }
                default :
                    return false;
            }
		} else {
            return false;
        }
	}

	/**
	 * Toggles the cursor only while focused, editable and allowed to blink; returning true keeps
	 * pulses coming.
	 */
	public boolean eventPeriodicPulse(int lastPulseDuration) {
		if (isFocused() && mEditable && mAllowCursorBlink) {
			if (mDropNextCursorPulse) {
				mDropNextCursorPulse = false;
			} else {
				mCursorBlinkState ^= 1;
				invalidateCursor();
			}
		}
		return true;
	}

	/**
	 * Requires focus and editability; the selection is cleared without moving the point, then the
	 * point jumps to the start.
	 */
	private final boolean moveCursorToHome() {
		boolean retVal = false;
		if ( isFocused() && mEditable ) {
		    resetSelection( CURSOR_STAY );
			mLastActionWasAutoText = false;
			mText.setPoint(0);
			bringCursorIntoView();
			retVal = true;
		}
		return retVal;
	}

	private final boolean moveCursorToEnd() {
		boolean retVal = false;
		if (isFocused() && mEditable) {
            resetSelection( CURSOR_STAY );
			mLastActionWasAutoText = false;
			mText.setPoint(mTextLength);
			bringCursorIntoView();
			retVal = true;
		}
		return retVal;
	}
 
    /**
     * Uses the start of the row holding the point, which falls on a wrap boundary rather than a
     * paragraph start when the row is wrapped.
     */
    private final boolean moveCursorToStartOfLine() {
        boolean retVal = false;
        if ( isFocused() && mEditable ) {
            resetSelection( CURSOR_STAY );
            mLastActionWasAutoText = false;
            int[] lineInfo = mWorkLineInfo;
            mLineInfo.valueAt( offsetToLine( mText.getPoint()), lineInfo );
            mText.setPoint( lineInfo[0] );
            bringCursorIntoView();
            retVal = true;
        }
        return retVal;
    }
    
    /**
     * On a non-final row the point lands one before the next row's start, before the row's last
     * character; on the final row it goes to the text end.
     */
    private final boolean moveCursorToEndOfLine() {
        boolean retVal = false;
        if ( isFocused() && mEditable) {
            resetSelection( CURSOR_STAY );
            
            mLastActionWasAutoText = false;
            int offsetToLine = offsetToLine( mText.getPoint() );
            int end;
            if( offsetToLine == mLineInfo.numRows() - 1 )
                end = mTextLength;
            else {
                int[] lineInfo = mWorkLineInfo;
                mLineInfo.valueAt( offsetToLine+1, lineInfo );
                end = lineInfo[0] - 1;
            }
            mText.setPoint(end);
            bringCursorIntoView();
            retVal = true;
        }
        return retVal;
    }

	/**
	 * The selection collapses to its low end first, then the point moves offset further left.
	 * Example: selection 5 to 9, offset 1: the point goes to 5, then to 4.
	 */
	private final boolean moveCursorLeft( int offset ) {
		boolean retVal = false;
		if ( isFocused() && mEditable) {
		    resetSelection( CURSOR_LEFT );
			mLastActionWasAutoText = false;
			mText.setPoint( mText.getPoint() - offset );
			bringCursorIntoView();
			retVal = true;
		}
		return retVal;
	}

	private final boolean moveCursorRight(int offset) {
		boolean retVal = false;
		if (isFocused() && mEditable) {
		    resetSelection( CURSOR_RIGHT );
			mLastActionWasAutoText = false;
			mText.setPoint(mText.getPoint() + offset);
			bringCursorIntoView();
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Disallowing blinking forces the visible state, so the cursor shows steadily while keys are
	 * handled or a selection is extended.
	 */
	protected void setAllowCursorBlink(boolean allow) {
	    mAllowCursorBlink = allow;
	    if ( !mAllowCursorBlink ) {
	    	mCursorBlinkState = 1;
	    }
	    invalidateCursor();
	}
	
	/**
	 * Nothing is invalidated when loadCursorRect reports no visible cursor; with a meta key active
	 * the rectangle grows vertically by one pixel each way and sideways so the indicator drawn by
	 * drawCursor is repainted too.
	 */
	protected void invalidateCursor() {
	    // need to calculate bounds to invalidate
	    if ( !loadCursorRect(mCursorRect) )
	        return;
	    if ( sActiveMetaKey != -1 ) {
	        // make room for the meta key indicator
	        mCursorRect.top--;
	        mCursorRect.bottom++;
	        mCursorRect.left = Math.max( mCursorRect.left - 2, FRAME_THICKNESS + 1 );
	        mCursorRect.right = Math.max( mCursorRect.right + 2, mWidth - FRAME_THICKNESS - 2 );
	    }
		invalidate(mCursorRect);
	}
	
	/**
	 * True when rows remain below the last visible row.
	 */
	public boolean canScrollUp() {
		if( ( mNumDisplayLines + mFirstLine ) < (mLineInfo.numRows()))
			return true;
		return false;
	}

	/**
	 * True when rows are hidden above the top row.
	 */
	public boolean canScrollDown() {
		if( mFirstLine != 0 )
			return true;
		return false;
	}
	
	/**
	 * Auto-resizing controls show every row, so scrolling is refused there.
	 */
	public boolean scrollDown() {
		if (!mAutoResize) {
			if( mFirstLine == 0 )
				return false;
			mFirstLine--;
			invalidate();
			return true;
		}
		return false;
	}

	public boolean scrollUp() {
		if (!mAutoResize) {
			if ((mNumDisplayLines + mFirstLine) < (mLineInfo.numRows())) {
				mFirstLine++;
				invalidate();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Two passes: the first counts the output length so the array is allocated once, the second
	 * fills it. Each '\r', '\n', "\r\n" or "\n\r" becomes "\r\n". Example: "a\rb\n\rc" counts
	 * 1+2+1+2+1 = 7 and yields "a\r\nb\r\nc".
	 */
	public String getStringCRLF() {
	    int numChars = 0;
	    char ch;
	    for( int i = 0; i < mTextLength; i++ ) {
	        ch = mText.charAt( i );
	        if( ch == '\r' ) {
	            numChars += 2;
	            if( (i+1) < mTextLength && mText.charAt( i+1 ) == '\n' )
	                i++;
	        } else if( ch == '\n' ) {
	            numChars += 2;
                if( (i+1) < mTextLength && mText.charAt( i+1 ) == '\r' )
                    i++;
            } else
                numChars++;
	    }
	    char[] chars = new char[numChars];
	    int pos = 0;
	    for( int i = 0; i < mTextLength; i++ ) {
            ch = mText.charAt( i );
            if( ch == '\r' ) {
                chars[pos++] = '\r';
                chars[pos++] = '\n';
                if( (i+1) < mTextLength && mText.charAt( i+1 ) == '\n' )
                    i++;
            } else if( ch == '\n' ) {
                chars[pos++] = '\r';
                chars[pos++] = '\n';
                if( (i+1) < mTextLength && mText.charAt( i+1 ) == '\r' )
                    i++;
            } else
                chars[pos++] = ch;
        }
	    return new String( chars );
	}
    
    /**
     * Clamps the row index into range and returns the row's full character count, so trailing
     * spaces and the line break are included.
     */
    public String getLine( int line ) {
        int lineInfo[] = mWorkLineInfo;
        
        if( line < 0 )
            line = 0;
        
        int numRows = mLineInfo.numRows();
        if( line >= numRows )
            line = numRows - 1;
        mLineInfo.valueAt( line, lineInfo );
        int lineStart = lineInfo[0];
        
        return mText.substring( lineStart, lineStart + LineInfo.numChars( lineInfo ) );
    }
	
    /**
     * Empty text reports 0 even though the line table keeps one row.
     */
    public int numLines() {
        if( mTextLength == 0 )
            return 0;
        return mLineInfo.numRows();
    }

	/**
	 * Enabled bordered controls get a rounded fill inset one pixel, then a 2-pixel frame in the
	 * focus-dependent color drawn one pixel further up and left; disabled ones get a flat fill and
	 * a thin outline in style color 10.
	 */
	protected void drawFrame(Pen pen, Rect tmp) {

		pen.setColor(getBackgroundColor());
		if (getHasBorder()) {
			if (isEnabled()) {
				tmp.inset(1);
				pen.fillRoundRect(tmp, 3, 3);
				tmp.left--;
				tmp.top--;
				pen.setColor(mStyle.getFrameColor(isFocused()));
				pen.setSize(FRAME_THICKNESS, FRAME_THICKNESS);
				pen.drawRoundRect(tmp, 3, 3);
				pen.setSize(1, 1);
			} else {
			    tmp.inset(1);
				pen.fillRect(tmp);
                tmp.inset(-1);
				pen.setColor(mStyle.getColor(10));
				pen.drawRoundRect(tmp, 2, 2);
			}
		} else {
			pen.fillRect(tmp);
		}

	}
	
	public void paint( Pen pen ) {
		Rect tmp = getBounds();
		
		boolean shouldDrawCursor = loadCursorRect( mCursorRect );
		
		// only the cursor needs repainting
		if( shouldDrawCursor && mCursorRect.equals( pen.getClip() ) ) {
			 drawCursor( pen, mCursorRect );
			 return;
		 }
		 
		// fill text area with BG
		drawFrame( pen, tmp );

		// draw text
		pen.setColor( mStyle.getTextColor(isEnabled(), false));
		pen.setFont( mFont );
		
		if( mTextLength > 0 ) {
		    if (mAutoResize) {
		        drawResizableText(pen);
		    } else {
		    	drawScrollingText(pen);
		    }
		}
		
		if ( shouldDrawCursor ) {
			drawCursor(pen, mCursorRect);
		}
	}

    private final void dumpBuffer(Pen pen) {
        mText.dumpBuffer(pen, this);
    }
    
    /**
     * Moves the point to the first character of the given row.
     */
    private final void warpCursor(int target) {
        int[] lineInfo = mWorkLineInfo;
        mLineInfo.valueAt(target, lineInfo);
        mText.setPoint(lineInfo[0]);
    }
    
	/**
	 * Draws only rows crossing the visible area, computing the first and last row from the clip
	 * and the row height; text uses the pen color and selected characters swap to the background
	 * color over a pen-colored fill. Example: height 14 and clip 30..70 give rows 2 up to 70 / 14
	 * + 1 = 6, capped at the row count.
	 */
	private final void drawResizableText(Pen pen) {
		int height = mAscent + mDescent + 1;
		int left = 0;
		int top = 0;
		int alignmentOffset = 0;
        int selStart, selEnd;
		int selColor, textColor;

		selColor = pen.getColor();
		textColor = getBackgroundColor();
        
        // selEnd is one past the last selected character here, so comparisons with it use < and
        // >=.
        if (mSelectionLength >= 0) {
            selStart = mSelectionStart;
            selEnd = selStart + mSelectionLength;
        } else {
            selEnd = mSelectionStart;
            selStart = selEnd + mSelectionLength;
        }
		
		int cliptop, clipbottom;
		Rect visibleRect = new Rect();
		pen.getVisibleRect(visibleRect);
		mTextArea.intersection(visibleRect, mWorkRect);
		cliptop = mWorkRect.top;
		clipbottom = mWorkRect.bottom;
		int startrow = (cliptop/height);
		int endrow = (clipbottom/height)+1;
		if(endrow > mLineInfo.numRows())
			endrow = mLineInfo.numRows();
		top = startrow*height;
		mWorkRect.top = mTextArea.top + top;
		mWorkRect.bottom = mWorkRect.top + height;
		
		int[] lineInfo;
		for (int i = startrow; i < endrow; i++) {
			lineInfo = mWorkLineInfo;
			
			int baseline = top + mAscent;
			
			mLineInfo.valueAt(i + mFirstLine, lineInfo);
			switch(mJustification) {
			case JUSTIFY_CENTER:
				alignmentOffset = (mTextArea.getWidth() >> 1)
									 - (LineInfo.getWidth(lineInfo) >> 1);
				break;
			case JUSTIFY_RIGHT:
				alignmentOffset = mTextArea.getWidth()
									 - LineInfo.getWidth(lineInfo);
				break;
			case JUSTIFY_LEFT:
			default:
				alignmentOffset = 0;
				break;
			}
			
			// use the positional information and lineInfo[0] to pick out the
			// right characters from the buffer

			int numQuoteChars = LineInfo.quoteChars(lineInfo);
			int numQuoteSpace = LineInfo.quoteSpace(lineInfo);
			int numVisible = LineInfo.numVisible(lineInfo);
			
            // The quote prefix is highlighted only when the row starts strictly after the
            // selection start and not after its end.
            if (mSelectionLength == 0
                    || lineInfo[0] > selEnd
                    || lineInfo[0] <= selStart) {
                // no characters are selected
                pen.setColor(selColor);
            } else {
                // some characters are selected
                if (numQuoteChars > 0) {
                    pen.setColor(selColor);
                    mWorkRect.left = mTextArea.left + alignmentOffset - 1;
                    mWorkRect.right = mWorkRect.left + numQuoteChars*mQuoteCharWidth;
                    if ( numQuoteSpace != 0 ) {
                        mWorkRect.right += mQuoteCharWidth;
                    }
                    pen.fillRect(mWorkRect);
                    mWorkRect.left++;
                }
                pen.setColor( textColor );
            }
			for( int x = 0; x < numQuoteChars; x++ ){
				pen.drawChar(mTextArea.left + left + alignmentOffset, mTextArea.top + baseline, '>');
				left += mQuoteCharWidth;
			}
			if( numQuoteSpace != 0 ) {
				left += mQuoteSpaceWidth;
			}
			
            if (mSelectionLength == 0
                    || (lineInfo[0] >= selEnd)
                    || (lineInfo[0] + numVisible < selStart)) {
                pen.setColor(selColor);
                mText.drawText(pen, left + mTextArea.left + alignmentOffset, mTextArea.top + baseline, lineInfo[0], numVisible);
            } else {
                int fakeChar = 0;
                // A selected row with no visible characters gets a one-pixel vertical mark at its
                // left edge so the selection still shows.
                if (numVisible == 0 && mSelectionLength != 0 && lineInfo[0] >= selStart && lineInfo[0] < selEnd) {
                    pen.setColor( selColor );
                    pen.drawLine( mTextArea.left + alignmentOffset - 1, mWorkRect.top, mTextArea.left + alignmentOffset - 1, mWorkRect.bottom - 1);
                }
                while (fakeChar < numVisible) {
                    char c = mText.charAt( lineInfo[0] + fakeChar );
                    if ( lineInfo[0] + fakeChar >= selStart && lineInfo[0] + fakeChar < selEnd) {
                    	mWorkRect.left = mTextArea.left + left + alignmentOffset;
                    	mWorkRect.right = mWorkRect.left + mFont.charWidth(c);
                        // The first character's fill extends one pixel left so the highlight
                        // covers the leading column.
                        if ( fakeChar == 0 ) {
                            mWorkRect.left--;
                        }
                        pen.setColor( selColor );
                        pen.fillRect(mWorkRect);
                        pen.setColor(textColor);
                        if ( fakeChar == 0 ) {
                            mWorkRect.left++;
                        }
                    } else {
                        pen.setColor( selColor );
                    }
                	left += pen.drawChar(mTextArea.left + left + alignmentOffset, mTextArea.top + baseline, c);
                	fakeChar++;
                }
                // When the selection continues past the row's visible characters, the rest of the
                // row up to the text area's right edge is filled.
                if ( ( lineInfo[0] + numVisible ) < selEnd ) {
                	mWorkRect.left = mTextArea.left + left + alignmentOffset;
                	mWorkRect.right = mTextArea.right;
                    pen.setColor( selColor );
                    pen.fillRect(mWorkRect);
                    pen.setColor(textColor);
                }
            }
			left = 0;
			top += height;
			mWorkRect.top += height;
			mWorkRect.bottom += height;
		}
        
        // ok - with the data that we got from drawing text, can see whether or not
        // we need to mess with the view
        if ( mNeedWarpCursor ) {
            mNeedWarpCursor = false;
            if ( mNeedWarpCursorAndExtendSelection ) {
                startSelection();
            }
            warpCursor( mFirstLine + startrow + ( (endrow - startrow) >> 1) );
            if ( mNeedWarpCursorAndExtendSelection ) {
                mNeedWarpCursorAndExtendSelection = false;
                extendSelectionToCursor();
            }
        }
	}

	/**
	 * Draws at most mNumDisplayLines rows from mFirstLine, skipping rows whose baseline is above
	 * the clip and stopping once past the clip bottom.
	 */
	private final void drawScrollingText(Pen pen) {
		int height = mAscent + mDescent + 1;
		int left = 0;
		int top = 0;
		int alignmentOffset = 0;
        int selStart, selEnd;
		int selColor, textColor;
		
		selColor = pen.getColor();
		textColor = getBackgroundColor();
        
        // Here selEnd is the last selected character itself. Example: anchor 10, length -3 gives
        // selEnd 9 and selStart 7, covering 7, 8 and 9.
        if (mSelectionLength >= 0) {
            selStart = mSelectionStart;
            selEnd = selStart + mSelectionLength - 1;
        } else {
            selEnd = mSelectionStart - 1;
            selStart = selEnd + mSelectionLength + 1;
        }
		
        int numRows = mLineInfo.numRows();
        if (mNumDisplayLines < numRows)
            numRows = mNumDisplayLines;
		
		mWorkRect.top = mTextArea.top + top;
		mWorkRect.bottom = mWorkRect.top + height;
		
		int cliptop = pen.getVisibleTop();
		int clipbottom = pen.getVisibleBottom();
		int[] lineInfo;
		for (int i = 0; i < numRows; i++) {
		    lineInfo = mWorkLineInfo;
		    
			int baseline = top + mAscent;
			if(baseline >= cliptop) {
				mLineInfo.valueAt(i + mFirstLine, lineInfo);
				switch(mJustification) {
				case JUSTIFY_CENTER:
					alignmentOffset = (mTextArea.getWidth() >> 1)
										 - (LineInfo.getWidth(lineInfo) >> 1);
					break;
				case JUSTIFY_RIGHT:
					alignmentOffset = mTextArea.getWidth()
										 - LineInfo.getWidth(lineInfo);
					break;
				case JUSTIFY_LEFT:
				default:
					alignmentOffset = 0;
					break;
				}
				
				// use the positional information and lineInfo[0] to pick out the
				// right characters from the buffer
	
				int numQuoteChars = LineInfo.quoteChars(lineInfo);
				for( int x = 0; x < numQuoteChars; x++ ){
					pen.drawChar(mTextArea.left + left + alignmentOffset, mTextArea.top + baseline, '>');
					left += mQuoteCharWidth;
				}
				if( LineInfo.quoteSpace(lineInfo) != 0 ) {
					left += mQuoteSpaceWidth;
				}
				int numVisible = LineInfo.numVisible(lineInfo);
					
				if (mSelectionLength == 0 || lineInfo[0] > selEnd || lineInfo[0] + numVisible < selStart) {
					pen.setColor( selColor );
					mText.drawText(pen, left + mTextArea.left + alignmentOffset, mTextArea.top + baseline, lineInfo[0], LineInfo.numVisible(lineInfo));
				} else {
					int fakeChar = 0;
					while (fakeChar < numVisible) {
						char c = mText.charAt( lineInfo[0] + fakeChar );

						if ( lineInfo[0] + fakeChar >= selStart && lineInfo[0] + fakeChar <= selEnd) {
		                	mWorkRect.left = mTextArea.left + left + alignmentOffset;
		                	mWorkRect.right = mWorkRect.left + mFont.charWidth(c);
	                        pen.setColor( selColor );
				            pen.fillRect(mWorkRect);
				            pen.setColor(textColor);
		                } else {
		                    pen.setColor( selColor );
		                }
	                	left += pen.drawChar(mTextArea.left + left + alignmentOffset, mTextArea.top + baseline, c);
	                	fakeChar++;
					}

					if ( ( lineInfo[0] + numVisible ) < selEnd ) {
						mWorkRect.left = mTextArea.left + left + alignmentOffset;
	                	mWorkRect.right = mTextArea.right;
						pen.setColor( selColor );
						pen.fillRect(mWorkRect);
						pen.setColor(textColor);
					}
				}
			}
			left = 0;
			top += height;
			mWorkRect.top += height;
			mWorkRect.bottom += height;
			if(top > clipbottom)
				break;
		}
	}
	
	/**
	 * Counts a row's characters up to its last non-whitespace one, clamping to the text end.
	 * Example: "word \r" starting at 0 has 6 characters; '\r' and ' ' are skipped, giving 4. An
	 * all-whitespace row gives 0.
	 */
	private final int visibleCharCount(int[] lineInfo) {
		int start = lineInfo[0];
		int end = start + LineInfo.numChars(lineInfo) - 1;
		if (end >= mTextLength) {
			end = mTextLength - 1;
		}
		while (end >= start) {
			if (!Character.isWhitespace(mText.charAt(end))) {
				break;
			}
			end--;
		}
		return end - start + 1;
	}
	
    /**
     * The line which is currently displayed at the top of the EditText
     * @return the current line number
     */
	public int getCursorLine() {
		// Returns the top visible row, not the row holding the point.
		return mFirstLine;
	}
        
    /**
     * Set the line that should be placed at the top of the EditText, if possible
     * @param line the line number to place at the top
     */
	public void setCursorLine( int line ) {
        // The row is stored as given and repainted; bringCursorIntoView or scrolling later brings
        // it back into range.
        mFirstLine = line;
        invalidate();
	}
	
	/**
	 * Clears the selection toward the move direction. A read-only control scrolls by offset rows,
	 * clamped to the last full window and to 0, and returns false if nothing moved; an editable
	 * one moves the point by rows keeping its column. Unfocused or zero offset returns false.
	 */
	private final boolean offsetCursorLine(int offset) {
	    int[] lineInfo = mWorkLineInfo;
	    int[] lineInfo2 = mWorkLineInfo2;
	    
		resetSelection( offset > 0 ? CURSOR_RIGHT : CURSOR_LEFT );

		if (isFocused() && offset != 0) {
		    if (!mEditable) {		        
		        int newFirstLine = mFirstLine + offset;
		        if (newFirstLine > mLineInfo.numRows() - mNumDisplayLines) {
		            newFirstLine = mLineInfo.numRows() - mNumDisplayLines;
		        }
		        if (newFirstLine < 0) {
		            newFirstLine = 0;
		        }
    		    if( newFirstLine != mFirstLine ) {
    		        mFirstLine = newFirstLine;
    		        invalidate();
    		    } else {
                    return false;
                }
            } else {
                if ( (offset == -1 ) && (mText.getPoint() == 0 ) ) {
                    return false;
                }
                if( ( offset == 1 ) && ( mTextLength == mText.getPoint() ) ){
                    return false;
                }
                int offsetToLine = offsetToLine( mText.getPoint() );
                if ( (offsetToLine == 0) && (offset == -1 ) ) {
                    mText.setPoint(0);
                    bringCursorIntoView();
                    return true;
                }
                if ( ( offsetToLine == (numLines() - 1) ) && (offset == 1 ) ) {
                    mText.setPoint(mTextLength);
                    bringCursorIntoView();
                    return true;
                }
                
                // Moves the point onto the target row at the same column. Example: column 10 moved
                // onto a 6-character row becomes column 5, but 6 on the last row, so the point can
                // reach the end of the text.
                if( ( offsetToLine + offset >= 0 ) && ( offsetToLine + offset <= ( mLineInfo.numRows() - 1 ) ) ) {
                    int newLine = offsetToLine + offset;
                    mLineInfo.valueAt( offsetToLine, lineInfo );
                    mLineInfo.valueAt( newLine, lineInfo2 );
                    
                    int col = mText.getPoint() - lineInfo[0];
                    if ( LineInfo.numChars(lineInfo2) == 0 ) {
                        col = 0;
                    } else if ( col >= LineInfo.numChars( lineInfo2 ) ) {
                        if( offsetToLine + offset == ( numLines() - 1 ) ) {// Prevent bringCursor from going passed last visible char on screen.
                            col = LineInfo.numChars( lineInfo2 );
                        } else {
                            col = LineInfo.numChars( lineInfo2 ) - 1;
                        }
                    }
                    mText.setPoint(lineInfo2[0] + col );
                    bringCursorIntoView();
                }
            }
            return true;
        }
        return false;
	}
	
	/**
	 * Tracks the selection's free end when selecting, else the point. If its row is off screen,
	 * that row becomes the top row when moving up or the bottom row when moving down, then the
	 * window is pulled back so no blank rows show below while rows exist above. Example: 5 rows
	 * shown, point on row 7: top becomes 7 - 5 + 1 = 3.
	 */
	public void bringCursorIntoView() {
	    int lastLine = mFirstLine + mNumDisplayLines - 1;
        int pointInPlay;
        if ( mInSelection ) {
            pointInPlay = selectionEnd();
        } else {
            pointInPlay = mText.getPoint();
        }
        int lineNum = offsetToLine(pointInPlay);
        if( !getAutoResize() ){
        	if ( (lineNum < mFirstLine ) || (lineNum >= mFirstLine + mNumDisplayLines ) ) {
	            if ( mLineInfo.numRows() <= mNumDisplayLines ) {
	                mFirstLine = 0;
	            } else if ( lineNum < mFirstLine ) {
	                mFirstLine = lineNum;
	            } else if ( lineNum > lastLine ) {
	                mFirstLine = lineNum - mNumDisplayLines + 1;
	            }
	        }
	        if ( mFirstLine + mNumDisplayLines > mLineInfo.numRows() ) {
	            mFirstLine = mLineInfo.numRows() - mNumDisplayLines;
	            if ( mFirstLine < 0 ) {
	                mFirstLine = 0;
	            }
	        }
        }
		
        // A focused control also asks its parent to keep the cursor's row in view and repaints
        // itself when the parent reports it did not scroll.
        if( mParent != null && isFocused() ) {
            getInterestingRect( mImportantRect, pointInPlay );
            if ( !mParent.keepRectInView(this, mImportantRect) ) {
                invalidate();
            }
        }
	}

	protected void wrap() {
		wrap(0);
	}

	protected void wrap(int lineNum) {
	    wrap(lineNum, 0);
	}
	
    /**
     * Rebuilds rows from lineNum on. A nonzero numCharsAdded is first added to that row's count,
     * and every later row's first-character offset is shifted by it so stored rows after the edit
     * match the buffer again; rows are then rebroken from row lineNum's start.
     */
    protected void wrap(int lineNum, int numCharsAdded) {
        int[] lineInfo = mWorkLineInfo;
		
		int point = mText.getPoint();

		LineBreaker lineBreaker = newLineBreaker();
		
		mQuotePrefix.clear();
		
		if (mTextLength > 0) {
		    if ( numCharsAdded != 0 ) {
		        mLineInfo.valueAt( lineNum, lineInfo );
		        LineInfo.numChars( lineInfo, LineInfo.numChars( lineInfo ) + numCharsAdded );
		        LineInfo.numVisible( lineInfo, visibleCharCount( lineInfo ) );
		        mLineInfo.setValue( lineNum, lineInfo );
		        mLineInfo.applyColumnDelta( 0, lineNum + 1, numCharsAdded );
		    }
		    
			mLineInfo.valueAt(lineNum, lineInfo);
			int offset = lineInfo[0];
			
			if (mWantQuoteHack)
			    findQuotePrefix(offset, mQuotePrefix);
			int newOffset = 0;
			while (offset < mTextLength) {
			    
			    // At a paragraph start the prefix is cleared so the first row is not indented;
			    // after that row is stored, calcQuotePrefix sets the indent used by the
			    // paragraph's following rows.
			    if ( mWantQuoteHack && (offset == 0 || mText.charAt( offset-1 ) == '\r' ) ) {
			        mQuotePrefix.clear();
			    }
				
				// The breaker is given the prefix width along with the start offset.
				newOffset = lineBreaker.nextLineBreak(offset, mQuotePrefix.mWidth);
				
				int row;
				// Reuses the stored row at this index or appends a new one when the table has run
				// out.
				if ( lineNum < mLineInfo.numRows() ) {
					mLineInfo.valueAt(lineNum, lineInfo);
					row = lineNum;
				} else {
					row = mLineInfo.newRow();
					mLineInfo.valueAt(row, lineInfo);
				}
				
				// check if after adding chars, this line has the same settings as
				// either the current line or the next (overlap)

				if ( (numCharsAdded != 0) && (offset > point ) ) {
					int[] lineInfo2 = mWorkLineInfo2;
					
					LineInfo.firstChar(lineInfo2, offset);
					LineInfo.numChars(lineInfo2, newOffset - offset);
					LineInfo.getWidth(lineInfo2, lineBreaker.lineWidth());
					LineInfo.numVisible(lineInfo2, visibleCharCount(lineInfo2));
					LineInfo.quoteChars(lineInfo2, mQuotePrefix.mChars);
					LineInfo.quoteSpace(lineInfo2, mQuotePrefix.mSpaces);
					
					if (LineInfo.equals(lineInfo2, lineInfo)) {
						lineNum = mLineInfo.numRows();
						break;
					}
					
					if ( lineNum + 1 < mLineInfo.numRows() ) {
						int[] lineInfo3 = mWorkLineInfo3;
						mLineInfo.valueAt(lineNum + 1, lineInfo3);
						if ( LineInfo.equals( lineInfo2, lineInfo3 ) ) {
							mLineInfo.removeRowAt(row);
							lineNum = mLineInfo.numRows();
							break;
						}
					}

					if( lineInfo[0] == newOffset ) {
					    mLineInfo.newRowAt(lineNum);
					    row = lineNum;
					    if (mWantQuoteHack)
					        findQuotePrefix(offset, mQuotePrefix);
					}
				}

				
				LineInfo.firstChar(lineInfo, offset);
				LineInfo.numChars(lineInfo, newOffset - offset);
				LineInfo.getWidth(lineInfo, lineBreaker.lineWidth());
				LineInfo.numVisible(lineInfo, visibleCharCount(lineInfo));
				LineInfo.quoteChars(lineInfo, mQuotePrefix.mChars);
				LineInfo.quoteSpace(lineInfo, mQuotePrefix.mSpaces);

				mLineInfo.setValue( row, lineInfo );
				
				// the first line of a paragraph sets the quote prefix for the lines after it
				if (mWantQuoteHack) {
				    if ( offset == 0 || mText.charAt( offset-1 ) == '\r' ) {
    					calcQuotePrefix( offset, mQuotePrefix );
    				}
				}

				lineNum++;
				offset = newOffset;
			}
		
			// Drops rows beyond the last one rebuilt; after an early stop lineNum equals the row
			// count, so nothing is removed.
			while ( mLineInfo.numRows() > lineNum ) {
				mLineInfo.removeRowAt( lineNum );
			}
			
			// Check if EditText ends in CR or LF. If it does, we need to add blank line to line info.
			if( mLineInfo.numRows() > 0 ) {
			    int lastLineIndex = mLineInfo.numRows() - 1;
			    mLineInfo.valueAt(lastLineIndex, lineInfo);
	            if( LineInfo.numChars(lineInfo) > 0) {  // If current line is zero, just stick with this line.   
	                int lineStart = lineInfo[0] + LineInfo.numChars(lineInfo);
	                char lastLineChar = mText.charAt( lineStart - 1 );
	                if( '\r' == lastLineChar || '\n' == lastLineChar ) {
	                    int newRow = mLineInfo.newRow();
	                    mLineInfo.valueAt(newRow, lineInfo);
	                 	LineInfo.firstChar(lineInfo, lineStart);
	                 	mLineInfo.setValue( newRow, lineInfo );
	                }
	            } 
	        }
		} else {
			// Empty text keeps only row 0.
			while (mLineInfo.numRows() > 1) {
				mLineInfo.removeRowAt(1);
			}
		}
		
		if( mAutoResize == true ) {
            // If autoresize is on, size the widget to show the entire buffer.
            int newHeight = ( mLineInfo.numRows() * (mAscent + mDescent + 1) ) + (mBorderPadding << 1);
            if( newHeight != this.getHeight() ){
                int delta = newHeight - this.getHeight();
                this.setHeight(newHeight);
                if(mParent != null)
                    mParent.reflowChildren(this, delta);
            }
        }
	}
    
    /**
     * At a paragraph start the prefix is empty; mid-paragraph it scans back to the character after
     * the previous '\r' and measures the prefix there.
     */
    private final void findQuotePrefix(int offset, QuotePrefix qp) {
        if ( offset == 0 || mText.charAt( offset-1 ) == '\r' ) {
            qp.clear();
        } else {
            while (offset > 0 && mText.charAt(offset-1) != '\r')
                offset--;
            
            calcQuotePrefix(offset, qp);
        }
    }
	
	/**
	 * Counts leading '>' characters and then one space only if at least one '>' came first, caps
	 * the count, and sets the width. Example: ">> hi" gives 2 characters and 1 space, width 2
	 * times the '>' width plus one space width.
	 */
	private final void calcQuotePrefix(int pos, QuotePrefix qp) {
	    int len = mText.length();
	    
		qp.clear();
		while( pos < len ) {
			if( mText.charAt( pos ) == '>' ) {
				qp.mChars++;
				pos++;
			} else if ( (mText.charAt( pos ) == ' ') && (qp.mChars != 0) ) {
			    qp.mSpaces++;
			    break;
			} else {
			    break;
			}
		}
		if ( qp.mChars > qp.mMaxQuoteChars ) {
		    qp.mChars = qp.mMaxQuoteChars;
		}
		qp.mWidth = (qp.mChars * mQuoteCharWidth) + (qp.mSpaces * mQuoteSpaceWidth);
	}

	/**
	 * The point goes to the start when focus arrives moving forward and to the end when moving
	 * backward; the cursor moves come after super.takeFocus because they do nothing unless
	 * isFocused() is true.
	 */
	public void takeFocus(boolean forward) {
		mCursorBlinkState = 1;
        mNeedWarpCursor = false;
        mNeedWarpCursorAndExtendSelection = false;
		super.takeFocus(forward);
        
		if (forward) {
		    moveCursorToHome();
		} else {
		    moveCursorToEnd();
		}
	}
	
	public void loseFocus() {
	    // A selection is collapsed with the point at its high end, and the cursor is hidden.
	    if( mInSelection ) {
            normalizeSelection();
            mText.setPoint( selectionEnd() ); // don't extend selections when we lose focus
            resetSelection(CURSOR_STAY);
        }
        mCursorBlinkState = 0;

		super.loseFocus();
	}

	
	/**
	 * Fills the cursor rectangle in style color 26 when focused and visible, otherwise in the
	 * background color, then draws the active meta key's indicator around it, keeping strokes
	 * between the frame and the right margin.
	 */
	void drawCursor(Pen pen, Rect invalidRect) {
		boolean state = (isFocused() && mCursorBlinkState != 0);
		pen.setColor(state ? mStyle.getColor( 26 ) : getBackgroundColor() );
		pen.fillRect(invalidRect);
		
		if ( sActiveMetaKey == -1) {
		    // With no meta key, an indicator drawn earlier may lie outside the cursor rectangle,
		    // so the whole control is repainted once when the cursor goes hidden.
		    if ( mCursorBlinkState == 0 && mLastDrawnMetaIndicator != -1 ) {
		        invalidate();
		    }
		    mLastDrawnMetaIndicator = -1;
		    return;
		}
		
		final int minLeft = FRAME_THICKNESS + 1;
		final int maxRight = mWidth - (FRAME_THICKNESS + FRAME_THICKNESS );
		
		int left, right, top;
		
		switch (sActiveMetaKey) {
			case -5:
			    // "up wings", extra bolding
				// left wing
			    left = invalidRect.left;
			    right = invalidRect.left + 2;
				if (invalidRect.left < maxRight) {
				    pen.drawLine(left, invalidRect.top + 1, right, invalidRect.top - 1);
				}
				// right wing
				left = invalidRect.left;
				right = invalidRect.left - 2;
				if (invalidRect.left > minLeft) {
				    pen.drawLine(left, invalidRect.top + 1, right, invalidRect.top - 1);
				}
				// split
				pen.setColor(getBackgroundColor());
				pen.drawPoint( invalidRect.left, invalidRect.top );
				break;
			case -4:
			    // "down wings", extra bolding
				// left wing
				left = invalidRect.left;
				right = invalidRect.left + 2;
				if (invalidRect.left < maxRight) {
				    pen.drawLine(left, invalidRect.bottom - 2, right, invalidRect.bottom);
				}
				// right wing
				left = invalidRect.left;
				right = invalidRect.left - 2;
				if (invalidRect.left > minLeft) {
				    pen.drawLine(left, invalidRect.bottom - 2, right, invalidRect.bottom);
				}
				// split
				pen.setColor(getBackgroundColor());
				pen.drawPoint( invalidRect.left, invalidRect.bottom - 1 );
				break;
			case -3:
				// "up cheveron"
				left = Math.max(invalidRect.left - 1, minLeft);
				right = Math.min(invalidRect.left + 1, maxRight);
				top = invalidRect.top;
				pen.drawLine( left, top, right, top );
				left = Math.max(invalidRect.left - 2, minLeft);
				right = Math.min(invalidRect.left + 2, maxRight);
				top = invalidRect.top - 1;
				pen.drawLine( left, top, right, top );
				break;
			case -2:
				// "down cheveron"
				left = Math.max(invalidRect.left - 1, minLeft);
				right = Math.min(invalidRect.left + 1, maxRight);
				top = invalidRect.bottom - 1;
				pen.drawLine( left, top, right, top );
				left = Math.max(invalidRect.left - 2, minLeft);
				right = Math.min(invalidRect.left + 2, maxRight);
				top = invalidRect.bottom;
				pen.drawLine( left, top, right, top );
				break;
			default:
				break;
		}
		mLastDrawnMetaIndicator = sActiveMetaKey;
	}

	/**
	 * Fills rect and returns true only when the control is enabled and editable and the point's
	 * row is visible. x is the prefix width plus each character width from the row start to the
	 * point, capped at the area width, minus one. Example: three characters 5, 6 and 4 wide give x
	 * 14.
	 */
	protected boolean loadCursorRect(Rect rect) {
		if( this.isEnabled() && mEditable ) {
			int offsetToLine = offsetToLine( mText.getPoint() );
		 	
			if( offsetToLine >= mFirstLine && offsetToLine <= ( mFirstLine + mNumDisplayLines - 1 ) ) {
				int[] lineInfo = mWorkLineInfo;
				int cursorX = -1;
				int cursorY = mAscent;
				int cursorPosition = mText.getPoint();
				
				mLineInfo.valueAt(offsetToLine, lineInfo);
				// At point 0 the row is 0 and x stays -1, putting the cursor one pixel left of the
				// text.
				if (cursorPosition != 0) { 
					int advance = (LineInfo.quoteChars(lineInfo) * mQuoteCharWidth) + (LineInfo.quoteSpace(lineInfo) * mQuoteSpaceWidth);
					for (int i = lineInfo[0]; i < cursorPosition; i++) {
						advance += mFont.charWidth(mText.charAt(i));
					}
					if( advance > mTextArea.getWidth() ) {
						advance = mTextArea.getWidth();
					}
					
					if ( advance > 0 ) {
					    cursorX = advance - 1;
					}
					int lineNum = offsetToLine - mFirstLine;
					cursorY += (mAscent + mDescent + 1) * lineNum;
				}
				rect.left = cursorX + mTextArea.left;
				rect.top = cursorY + mTextArea.top - mAscent;
				rect.right = rect.left + CURSOR_THICKNESS;
				rect.bottom = cursorY + mTextArea.top + mDescent;
	
				// Tell the caller
				return true;
		    }
		 }
		return false;
	}
	
	/**
	 * Binary search for the row whose range, first character to first character plus count, holds
	 * offset; without an exact hit the last probed row is returned. Example: rows at 0 (10 chars),
	 * 10 (8) and 18 (5), offset 23 at the text end: probes 1 then 2, neither holds 23, so row 2 is
	 * returned.
	 */
	private final int offsetToLine(int offset) {
	    int min = -1;
	    int max = mLineInfo.numRows();
	    int i = 0;
	    int[] lineInfo = mWorkLineInfo2;
	    
	    // binary search for the line containing offset
	    while (min + 1 != max) {
	        i = (max + min) >> 1;
	        mLineInfo.valueAt(i, lineInfo);
	        final int minVal = lineInfo[0];
	        final int maxVal = lineInfo[0] + LineInfo.numChars(lineInfo);
	        if ( offset >= minVal && offset < maxVal) {
	            break;
	        } else if ( minVal < offset ) {
	            min = i;
	        } else {
	            max = i;
	        }
	    }
	    return i;
	}	
		
    /**
     * Border padding is 3 with a border and 0 without; the text area width changes, so the text is
     * rewrapped.
     */
    protected void onSetHasBorder(boolean hasBorder) {
        if (hasBorder) {
            mBorderPadding = 3;
        } else {
            mBorderPadding = 0;
        }
        recalcTextArea();
        wrap();
    }

    public EditText() {
        this( null, false, false );
    }
    
    public EditText( String title ) {
    	this( title , false, false );
    }
    
    public EditText( boolean autoText, boolean autoCap ) {
    	this( null, autoText, autoCap );
    }

    /**
     * this_() runs first because setSize, through recalcTextArea and wrap, uses mQuotePrefix and
     * mWorkRect; font metrics, buffer, line table and work arrays are also set up before setSize.
     * The initial height fits one row plus padding on both sides.
     */
    public EditText( String title, boolean autoText, boolean autoCap ) {
        super(title);
        this_();
        setAcceptFocus(true);
        mFont = Font.findSystemFont();
        mAscent = mFont.getAscent();
        mDescent = mFont.getDescent();
        mText = new TextBuffer();
    	mTextLength = mText.length();
        mQuoteCharWidth = mFont.charWidth('>');
        mQuoteSpaceWidth = mFont.charWidth(' ');
        mAutoText = autoText;
        mAutoCap = autoCap;
        mLineInfo = new PackedIntVector( 3 );
        mLineInfo.newRow();
        mWorkLineInfo = LineInfo.newStorage();
        mWorkLineInfo2 = LineInfo.newStorage();
        mWorkLineInfo3 = LineInfo.newStorage();
        mTextArea = new Rect();
        mCursorRect = new Rect();
        mBorderPadding = 3;
		setSize(20, mAscent + mDescent
						+ mBorderPadding * 2 + 1);
        mImportantRect = new Rect();
        mQuotePrefix.mMaxQuoteChars = ((getWidth() * 3) >> 2) / mQuoteCharWidth;
        
        // The first constructed control builds the shared menu templates with their shortcut
        // letters and backspace for delete selection.
        if (sCutItem == null) {
            sCutItem = new MenuItem( Strings.get( -9051 ), -55, 0, null, null );
            sCutItem.setShortcut('X');
            sCopyItem = new MenuItem( Strings.get( -9047 ), -56, 0, null, null );
            sCopyItem.setShortcut('C');
            sPasteItem = new MenuItem( Strings.get( -9182 ), -57, 0, null, null );
            sPasteItem.setShortcut('V');
            sDeleteSelectionItem = new MenuItem( Strings.get( -9057 ), -59, 0, null, null );
            sDeleteSelectionItem.setShortcut( '\b' );
            sSelectAllItem = new MenuItem( Strings.get( -9265 ), -58, 0, null, null );
            sSelectAllItem.setShortcut('A');
        }           
    }
		
	public void setAutoResize(boolean val) {
		// Rewrapping applies the new mode at once, resizing the control to its row count when
		// enabled.
		mAutoResize = val;
		recalcTextArea();
	    wrap();
	}
	
    public boolean getAutoResize() {
        return mAutoResize;
    }
	
	public void setAlignment(int alignment){
	    mJustification = alignment;
	}
	
	public void setInsertionPoint(int offset) {
		// Moves the point without clearing a selection and scrolls it into view.
		this.mText.setPoint(offset);
		bringCursorIntoView();
	}
	
	public int getInsertionPoint() {
		return this.mText.getPoint();
	}

	/**
	 * Tests only vertical overlap between area and this control's top-to-bottom span.
	 */
	public boolean willFocusWithin(Rect area) {
        if( area.top > this.mTop + mHeight ) {
            return false;
        } else if( area.bottom < this.mTop ) {
            return false;
        }
        return true;
    }

	public boolean getAutoText() {
		return this.mAutoText;
	}
	
	public void setAutoText(boolean auto) {
		this.mAutoText = auto;
	}
    
	public boolean getAutoCap() {
        return this.mAutoCap;
	}
    
	public void setAutoCap(boolean auto) {
        this.mAutoCap = auto;
	}
	
	public void setWantQuoteHack(boolean wantQuoteHack) {
	    // Rewraps so quote indents are added or removed.
	    mWantQuoteHack = wantQuoteHack;
	    wrap();
	}
	
	public boolean isEditable() {
	    return mEditable;
	}
	
	public void setEditable(boolean editable) {
	    // Focus acceptance follows editability.
	    mEditable = editable;
	    setAcceptFocus( editable );
	}
    
	/**
	 * Rebuilds the menu from clones: cut needs an editable selection, copy a selection, paste an
	 * editable control and non-empty clipboard, select all non-empty text; look up appears when
	 * the dictionary service exists. Returns how many enabled items were added.
	 */
	public final int addTextEditMenuItems(Menu menu) {
        int numAdded = 0;
        menu.removeAllItems();

		//CUT:
        MenuItem cutItem = menu.addItem( (MenuItem) sCutItem.clone() );
        cutItem.setListener( this );
        cutItem.setEnabled( this.mInSelection && this.mEditable );
        if( !cutItem.isDisabled() )
        	numAdded++;
        
        //COPY:
        MenuItem copyItem = menu.addItem( (MenuItem) sCopyItem.clone() );
        copyItem.setListener( this );
        boolean inSelection = this.mInSelection;
        copyItem.setEnabled( inSelection );
        if( inSelection ) 
        	numAdded++;

        if( Registrar.serviceExists("text:dictionary") ){
	        //LOOK UP
        	MenuItem lookUpItem = menu.addItem( "Look Up..." );
        	lookUpItem.setEvent( this, CMD_DICTIONARY, 0, null );
            if( !lookUpItem.isDisabled() ) 
            	numAdded++;
        }
        
    	//PASTE
        MenuItem pasteItem = menu.addItem( (MenuItem) sPasteItem.clone() );
        pasteItem.setListener( this );
    	boolean canPaste = this.mEditable && Pasteboard.getString().length() > 0; 
    	pasteItem.setEnabled(canPaste);
    	if( canPaste )
    		numAdded++;
        
    	menu.addDivider();

        //SELECT ALL:
        MenuItem selectAllItem = menu.addItem( (MenuItem) sSelectAllItem.clone() );
        selectAllItem.setListener( this );
    	boolean canSelectAll = mTextLength > 0; 
    	selectAllItem.setEnabled(canSelectAll);
    	if( canSelectAll )
    		numAdded++;

        // pick the item selected when the menu opens
        MenuItem defaultItem = null;
        if (this.mInSelection && !canPaste) {
            defaultItem = copyItem;
        } else if (canPaste) {
            defaultItem = pasteItem;
        } else if (canSelectAll) {
            defaultItem = selectAllItem;
        }

        if (defaultItem != null) {
            menu.setValue(menu.indexOfItem(defaultItem));
        }
        return numAdded;
    }
	
	/**
	 * Holding key -2 opens the context menu when there is text or clipboard content to act on in
	 * an editable, enabled control; otherwise a sound plays. Either way the event is handled.
	 */
	public final boolean eventWidgetHeld( int keyCode, Event event ){
        if (keyCode == -2 ) {
            if (mEditable && isEnabled() && (mTextLength > 0 || Pasteboard.getString().length() > 0)) {
                openContextMenu(true);
            } else {
                Meta.play(1879048194);
            }
            return true;
        } 
        return super.eventWidgetHeld(keyCode, event);
	}
	
	/* private methods */

	private final void openContextMenu(boolean enter) {
	    Menu menu = mContextMenu;
	    if (menu == null) {
            mContextMenu = new Menu(sEditTextItem, false);
            menu = mContextMenu;
            menu.setWindow( getWindow() );
            menu.setDefaultSelectionToFirstMenuItem(false);
            menu.setOpenWindowOffset(0, 0);
            menu.setShowTitle(true);
	    }

	    // Add the appropriate subitems
	    this.addTextEditMenuItems(menu);

	    // Position the menu at the line of the cursor
	    menu.setTop(localToGlobal(getInterestingRect(mWorkRect)).top);
	    Layout.centerHorizontal(menu);
		
	    menu.enterMenu(enter);
	}

	private final void selectSpecialCharacter() {
		SpecialCharacterHelper specialCharacterHelper = null;
		// A one-character selection preselects that character: the one at the anchor for length 1,
		// the one before it for length -1.
		if (mInSelection && (mSelectionLength == 1 || mSelectionLength == -1)) {
			// pre-selected character
			char preSelectedChar;
			if (mSelectionLength == 1)
				preSelectedChar = mText.charAt(mSelectionStart);
			else
				preSelectedChar = mText.charAt(mSelectionStart - 1);
			
			specialCharacterHelper = new SpecialCharacterHelper(this, preSelectedChar);
		} else {
			// invoke without preselection
			specialCharacterHelper = new SpecialCharacterHelper(this);
		}
		specialCharacterHelper.show();
	}
    
    public int length() {
        return mTextLength;
    }

    public String toString() {
        // Returns an empty string when no buffer has been created.
        return (mText != null) ? mText.toString() : "";
    }

    /**
     * Returns char with index pos in the editText.
     * @param pos
     */
    public char charAt(int pos){
    	return this.mText.charAt( pos );
    }
    
    public char[] getChars(){
        return mText.getChars();
    }
    
    public char[] getChars( int start, int stop ){
    		return mText.getChars( start, stop );
    }
    
    public CharSequence subSequence(int start, int end) {
        return mText.subSequence(start, end);
    }
    
    /**
     * Defaults set before the rest of construction: editable, cursor visible and allowed to blink,
     * left justified, key repeats accepted, no meta indicator drawn, and a fresh quote prefix.
     */
    private final void this_() {
		this.mCursorBlinkState = 1;
		this.mAllowCursorBlink = true;
		this.mEditable = true;
		this.mWorkRect = new Rect();
        this.mJustification = JUSTIFY_LEFT;
		this.mAdvanceFocusOnReturnKey = false;
		this.mAcceptKeyRepeats = true;
        this.mLastDrawnMetaIndicator = -1;
		this.mQuotePrefix = new QuotePrefix();
    }
}
