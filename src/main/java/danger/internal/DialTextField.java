package danger.internal;

import danger.app.Event;
import danger.audio.AudioManager;
import danger.audio.Meta;
import danger.ui.TypeAheadTextField;

/**
 * The DialTextField is the core text entry class for the entire phone UI.
 * 
 * @see DialTextFinder
 * */
public class DialTextField extends TypeAheadTextField
{
	/**
	 * Initial state where no characters have been entered
	 * */
	static final int STATE_INITIAL = 0;
	/**
	 * State of the phone field where a number is being entered
	 * */
	static final int STATE_NUMERIC = 1;
	/**
	 * State of the phone field where non-numeric characters have been entered - the contacts application is searched
	 * for matching entries.
	 * */
	static final int STATE_SEARCH = 2;
	/**
	 * User picked from list
	 */
	static final int CMD_LIST_ITEM_SELECT = 1000;
	/**
	 * Dial text field state can be initial, numeric, or search. For more on these states see the appropriate STATE
	 * documentation
	 * */
	int mFieldState;
	/**
	 * Event to be sent to the window when a list item is selected
	 * */
	private Event mSelectedEvent;
	/**
	 * Contact name
	 * */
	private String mContactName;
	/**
	 * Plays DTMF tones for typed characters while true. setPhoneNumber turns this off temporarily.
	 */
	private boolean mDTMFFeedback = false;
	/**
	 * Should automatically format text as a phone number
	 * */
	private boolean mAutoFormat = true;

	/**
	 * Sets the event to send off to the user window if an event is selected
	 * 
	 * @param e
	 *            Event to be sent
	 * */
	public void setSelectedEvent(Event e)
	{
		mSelectedEvent = e;
	}

	/**
	 * Returns true if nothing has been inserted into the field.
	 * */
	public boolean isEmpty()
	{
		boolean result = false;
		if (super.length() == 0)
		{
			result = true;
		}
		return (result);
	}

	/**
	 * Returns true if there is anything that can be dialed from the current selection. In the search state this is true
	 * when the list has items, otherwise when the field is not empty.
	 * 
	 * @see #isEmpty
	 * */
	public boolean hasDialableSelection()
	{
		boolean result = false;
		if (mFieldState == STATE_SEARCH)
		{
			result = hasItems();
		}
		else
		{
			if (super.length() != 0)
			{
				result = true;
			}
		}
		return (result);
	}

	/**
	 * Returns true if the field is in the state where alphabetic characters are searched for in contacts
	 * 
	 * @see #STATE_SEARCH
	 * */
	public final boolean inSearchState()
	{
		boolean result = false;
		if (mFieldState == STATE_SEARCH)
		{
			result = true;
		}
		return (result);
	}

	/**
	 * Returns the text that was typed before a contact's number was picked from the list.
	 * 
	 * @return Contact name, or null if none was selected
	 * */
	public final String getContactName()
	{
		return (mContactName);
	}

	/**
	 * Sets if a DTMF tone is played when a new number is entered. Default value is set to false.
	 * 
	 * @param tone
	 *            Set true to enable and false to disable DTMF feedback
	 * */
	public final void setDTMFFeedback(boolean tone)
	{
		mDTMFFeedback = tone;
	}

	/**
	 * Sets automatic phone number formatting on (if true)
	 * 
	 * @param format
	 *            Set true to enable and false to disable automatic phone number formatting
	 * */
	public final void setAutoFormat(boolean format)
	{
		mAutoFormat = format;
	}

	/**
	 * Clears whatever has been inserted into the buffer and inserts the "number" specified. If null is passed the field
	 * is just cleared. No DTMF tones are played while inserting.
	 * */
	public void setPhoneNumber(String phoneNumber)
	{
		clear();
		if (phoneNumber != null)
		{
			int len = phoneNumber.length();
			boolean curFeedback = mDTMFFeedback;
			mDTMFFeedback = false;
			for (int i = 0; i < len; i++)
			{
				handleInsertCharacter(phoneNumber.charAt(i));
			}
			mDTMFFeedback = curFeedback;
		}
	}

	/**
	 * Returns the entered phone number, or null if the field is in the search state.
	 */
	public final String getPhoneNumber()
	{
		if (mFieldState == STATE_SEARCH)
		{
			return (null);
		}
		return (this.toString());
	}

	// Event Handlers
	// Called when user selects item from context menu
	public boolean receiveEvent(Event e)
	{
		switch (e.type)
		{
			case CMD_LIST_ITEM_SELECT :
				mContactName = this.toString();
				// When the chosen item's number equals the typed text, the pick was the fast path
				// item, so no contact name is kept.
				if (mContactName.equals((String)e.argument))
				{
					// Did the user select the no-match case ?
					mContactName = null;
				}
				// super.setText bypasses the state machine, so the state is forced to numeric by
				// hand on the next line.
				super.setText((String)e.argument);
				mFieldState = STATE_NUMERIC;
				if (mSelectedEvent != null)
				{
					Event send = new Event(mSelectedEvent);
					sendEventToWindow(send);
				}
				return (true);
		}
		return (super.receiveEvent(e));
	}

	// ========================================================================================================
	// Keyboard Overrides
	// Holding '0' in the initial state inserts '+'
	public boolean eventKeyHeld(char key, Event e)
	{
		// Only in the initial state. Once digits exist, a held 0 is not handled here.
		if (key == '0' && mFieldState == STATE_INITIAL)
		{
			handleInsertCharacter('+');
			return (true);
		}
		return (false);
	}

	public boolean eventKeyUp(char key, Event e)
	{
		// The initial 0 is inserted on key up, not key down, so that a long press can insert '+'
		// instead.
		if (key == '0' && mFieldState == STATE_INITIAL)
		{
			// If the key is the initial 0 - go into the numeric state
			mFieldState = STATE_NUMERIC;
			handleInsertCharacter(key);
			return (true);
		}
		else if (key == '\b' && length() == 0)
		{
			mFieldState = STATE_INITIAL;
		}
		return (super.eventKeyUp(key, e));
	}

	public boolean eventKeyDown(char key, Event e)
	{
		if (key == 0)
		{
			return (false);
		}
		// Consume initial '0' key down, it is handled in eventKeyUp()
		else if (key == '0' && mFieldState == STATE_INITIAL)
		{
			return (true);
		}
		return (super.eventKeyDown(key, e));
	}

	public boolean eventWidgetUp(int btn, Event e)
	{
		// Widget -3 clears the field only while search results are showing. Otherwise it is passed
		// through.
		if ((btn == -3) && mFieldState == STATE_SEARCH && hasItems())
		{
			// Widget -3 in the search state clears the field
			clear();
			sendEvent();
			return (true);
		}
		return (super.eventWidgetUp(btn, e));
	}

	// Clearing returns the field to the initial state
	public void clear()
	{
		// The state is reset before super.clear(), so any event raised during the clear already
		// sees the initial state.
		mFieldState = STATE_INITIAL;
		super.clear();
	}

	/**
	 * Inserts the specified character into the buffer at the current insertion point.
	 * */
	public final void insert(char c)
	{
		handleInsertCharacter(c);
		return;
	}

	/**
	 * Inserts each character of the string
	 * */
	public final void insert(String s)
	{
		insertWithResult(s);
		return;
	}

	/**
	 * Inserts each character of the string; an empty string clears the field.
	 */
	public final boolean insertWithResult(String s)
	{
		// A null string throws here. The loop cannot stop early, so a non-empty string always
		// returns true.
		int len = s.length();
		int i = 0;
		while (i < len)
		{
			handleInsertCharacter(s.charAt(i));
			i++;
		}
		if (len == 0)
		{
			clear();
		}
		if (len <= 0)
		{
			return (true);
		}
		else if (i == len)
		{
			return (true);
		}
		return (false);
	}

	/**
	 * Inserts a character, switching the field state and applying the numeric filter and formatting
	 * 
	 * @param c
	 *            Character to insert
	 * 
	 * @return false if the character was rejected
	 */
	private final boolean handleInsertCharacter(char c)
	{
		// Any edit drops the contact name from a previous list selection.
		mContactName = null;
		if (mFieldState == STATE_INITIAL)
		{
			// If state is at the beginning, then the inserted character determines
			// how the state will proceed.
			if (((c >= '0') && (c <= '9')) || (c == '+') || (c == '#') || (c == '*'))
			{
				// If a number is pressed then the state becomes numeric
				mFieldState = STATE_NUMERIC;
			}
			else if (c != '\b')
			{
				// If any alphabetic character is inserted than go into search mode
				mFieldState = STATE_SEARCH;
			}
		}
		if (mFieldState == STATE_NUMERIC)
		{
			// alpha-numeric digits are upper case
			if ((c >= 'a') && (c <= 'z'))
			{
				// Letters are uppercased in numeric mode so they can map onto keypad digits.
				c = (char)(c - 'a' + 'A');
			}
			// see if it is an allowable digit here
			// and if the '+' sign is allowed (no other than in the start character)
			else if ((c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '#' && c != '*' && c != 8 && c != '\r'
					&&
					// allowed for display
					c != '(' && c != ')' && c != '-' && c != '.' && (c != '+' || (getInsertionPoint() != 0)))
			{
				// Rejected characters play a sound and are not inserted.
				Meta.play(1879048194);
				return (false);
			}
			// If DTMF echo is selected - try to make it sound
			if (mDTMFFeedback)
			{
				playDTMFTone(c);
			}
		}
		// Do regular text handling and send off event if appropriate
		super.insert(c);
		// Reformat the number and keep the insertion point in place
		if ((mFieldState == STATE_NUMERIC) && (mAutoFormat))
		{
			String cur = this.toString();
			int insertionPoint = getInsertionPoint();
			String formatted = PhoneNumberFormatter.formatPhoneNumber(cur);
			// The text is rebuilt through super.insert so that formatting does not loop back
			// through this method.
			super.clear();
			int len = formatted.length();
			for (int i = 0; i < len; i++)
			{
				super.insert(formatted.charAt(i));
			}
			// Re-set after super.clear(), in case the superclass clear changed the state.
			mFieldState = STATE_NUMERIC;
			int newInsertionPoint;
			// Maps the cursor position in the unformatted text onto the formatted text.
			newInsertionPoint = PhoneNumberFormatter.findNewInsertionPoint(cur, insertionPoint, formatted);
			setInsertionPoint(newInsertionPoint);
		}
		updateMenu();
		sendEvent();
		return (true);
	}

	/**
	 * Converts a character to a DTMF tone and plays it
	 * 
	 * @param c
	 *            Character to play
	 * */
	private final void playDTMFTone(char c)
	{
		char tone = PhoneUtils.convertCharToNumber(c);
		if (tone != 0)
		{
			AudioManager.playDTMFTone(tone, 10, 0, 15);
		}
	}

	// Constructor
	public DialTextField()
	{
		// The finder is created before this object exists, so the back-reference is set
		// afterwards. search() returns early until it is set.
		super(new DialTextFinder());
		((DialTextFinder)mTextFinder).mTextField = this;
	}
}
