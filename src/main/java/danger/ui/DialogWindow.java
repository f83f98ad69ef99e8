package danger.ui;

import danger.app.Alarm;
import danger.app.Event;
import danger.app.Listener;
import danger.audio.Meta;
import danger.audio.RingToneObject;
import danger.internal.Date;
import danger.system.Strings;
import danger.util.DEBUG;
import danger.util.StringUtils;
import danger.util.format.DateFormat;
import danger.util.format.StringFormat;

/**
 * Used for modal dialog boxes that contain controls and handle events.
 */

public class DialogWindow extends Window
{
	protected static final int MIN_FRAME_BUTTON_WIDTH = 58;
	protected static final int BUTTON_HEIGHT = 10;

	/**
	 * Positions index mButtons and its parallel arrays. Bottom positions must stay below
	 * MAX_BOTTOM_BUTTONS and top positions run up to MAX_BUTTONS, because the loops rely on both
	 * ranges.
	 */
	public static final int BOTTOM_POSITION1		= 0;
	public static final int BOTTOM_POSITION2		= 1;
	public static final int BOTTOM_POSITION3		= 2;
	public static final int TOP_POSITION1			= 3;
	public static final int TOP_POSITION2			= 4;

	protected static final int MAX_BUTTONS = 5;
	protected static final int MAX_BOTTOM_BUTTONS = 3;

	static final int TITLEBAR_HEIGHT = 16;

	// orthogonal dimensions:
	static final int SCREEN_GAP_LEFT = 4;
	static final int SCREEN_GAP_RIGHT = 4;
	static final int LEFT_MARGIN = 5;
	static final int RIGHT_MARGIN = 4;
	static final int BORDER_LEFT = 3;
	static final int BORDER_RIGHT = 5;
	static final int BORDER_BOTTOM = 5;
	static final int FRAME_SIZE = 2;
	static final int SHADOW_SIZE = 2;
	static final int SHADOW_ARC_SIZE = 7;
	static final int FRAME_ARC_SIZE = 7;
	static final int INNER_FRAME_ARC_SIZE = 5;
	static final int TITLE_ARC_SIZE	 = 3;

	private static final int TONE_ALARM_SECONDS	= 60;

	public static final int APP_DIALOG_STYLE	= 0;
	public static final int SYSTEM_DIALOG_STYLE = 1;
	public static final int SYSTEM_ERROR_STYLE	= 2;

	public static final int SYSTEM_ALERT_TYPE_GENERAL			= 0;
	public static final int SYSTEM_ALERT_TYPE_INCOMING_CALL		= 1;
	public static final int SYSTEM_ALERT_TYPE_MISSED_CALL		= 2;
	public static final int SYSTEM_ALERT_TYPE_ALARM				= 3;
	public static final int SYSTEM_ALERT_TYPE_CONTROL			= 4;

	/**
	 * Internal event types this dialog posts to itself. They must stay distinct from each other
	 * and from the other types handled in receiveEvent.
	 */
	static final int EVENT_CANCEL		= -32768;
	static final int EVENT_NOTIF_HIDE	= -32769;
	static final int EVENT_NOTIF_SHOW	= -32770;
	static final int EVENT_BUTTON1		= -32771;
	static final int EVENT_BUTTON2		= -32772;
	static final int EVENT_BUTTON3		= -32773;
	static final int EVENT_BUTTON4		= -32774;
	static final int EVENT_BUTTON5		= -32775;

	String mTitle;
	int mTitleWidth;
	int mMaxTitleWidth;

	protected boolean m_doAutoSize;

	protected Event mBackEvent;		// default == null
	protected Event mCancelEvent;

	int mWindowStyle;
	protected int m_leftBorder, m_rightBorder, m_topBorder, m_bottomBorder;
	protected boolean m_autoCenter;
	protected RingToneObject m_showTone;
	protected int m_showToneID;
	boolean m_notifShowOK;

	// Window _hidden_ flag handled by Window super class.  This is the flag
	// for notification system hiding/showing.
	boolean mNotifManagerHide;
	boolean mDrawBottomFrame;

	protected boolean mNeedToAddTopFrameButtons;
	protected boolean mNeedToAddBottomFrameButtons;
	protected Button[] mButtons;
	protected Event[] mButtonEvents;
	protected char[] mShortcuts;
	protected int[] mShortcutModifiers;
	protected int[] mButtonIDs;
	protected int mDefaultButtonPosition;
	protected Button mDefaultButton;

	protected boolean mHideOnButtonEvent;

	protected boolean mLayoutButtonsVertically;		// default == false

	protected Listener mListener;

	protected boolean mRegisteredForKeyGuardEvent;
	protected Alarm m_toneAlarm;

	// Window methods

	public void setWindowStyle(int windowStyle) { mWindowStyle = windowStyle; }

	// View methods

	public void removeAllChildren()
	{
		super.removeAllChildren();

		// Frame buttons left the child list with the other children. Resetting the flags lets
		// addChild or snapToChildren put them back.
		mNeedToAddTopFrameButtons = true;
		mNeedToAddBottomFrameButtons = true;
	}

	public void addChild(View child, int childID)
	{
		// Top frame buttons therefore precede every content child in the child list.
		addTopFrameButtons();		// do this first

		super.addChild(child, childID);
	}

	protected void addTopFrameButtons()
	{
		if (!mNeedToAddTopFrameButtons)
			return;
		// Cleared before any button is added, because addChild calls back into this method and the
		// recursion would otherwise not end. Top buttons become children only here, on the first
		// addChild or snapToChildren.
		mNeedToAddTopFrameButtons = false;

		// TOP_POSITION2 is added before TOP_POSITION1.
		if (mButtons[TOP_POSITION2] != null)
			addChild(mButtons[TOP_POSITION2], mButtonIDs[TOP_POSITION2]);
		if (mButtons[TOP_POSITION1] != null)
			addChild(mButtons[TOP_POSITION1], mButtonIDs[TOP_POSITION1]);
	}

	protected void addBottomFrameButtons()
	{
		if (!mNeedToAddBottomFrameButtons)
			return;
		mNeedToAddBottomFrameButtons = false;

		// Vertical layout adds bottom buttons in position order. Horizontal layout adds them from
		// BOTTOM_POSITION3 down, so the child order runs left to right as positionBottomButtons
		// places them.
		if (mLayoutButtonsVertically)
		{
			int i;

			for (i = 0; i < MAX_BOTTOM_BUTTONS; i++)
			{
				if (mButtons[i] != null)
					addChild(mButtons[i], mButtonIDs[i]);
			}
		}
		else
		{
			// add the buttons in opposite order.
			for (int i = (MAX_BOTTOM_BUTTONS - 1); i >= 0; i--)
				if (mButtons[i] != null)
					addChild(mButtons[i], mButtonIDs[i]);
		}
	}

	public void setShowCancel(boolean showCancel)
	{
		if (showCancel)
		{
			if (mButtons[TOP_POSITION1] == null)
			{
				addFrameButton(	TOP_POSITION1, Strings.get(-9026), EVENT_CANCEL,
								0, null);
			}
		}
		else
		{
			// This reverses the above addition of the Cancel button.
			if (mButtons[TOP_POSITION1] != null)
			{
				mButtons[TOP_POSITION1].hide();
				// The button becomes a child only lazily, so it may not be in the child list yet.
				// A failed removal is ignored.
				try { removeChild(mButtons[TOP_POSITION1]); } catch (Exception exp) {}
				mButtons[TOP_POSITION1] = null;
			}
		}
	}

	public void setListener(Listener l)
	{
		// Passing null for 'l' causes the Dialog to start ignoring Frame Button
		// events.
		mListener = l;

		// Each stored button event carries its own listener, so each is retargeted. A null
		// listener also stops receiveEvent from forwarding them, except on the Cancel path.
		for (int i = 0; i < MAX_BUTTONS; i++)
		{
			if (mButtonEvents[i] != null)
				mButtonEvents[i].setListener(l);
		}
	}

	/**
	 * Searches for a View with the given ID among the DialogWindow's children,
	 * and any children's children.
	 * also searches Frame Button ID's.
	 */
	public View getChildWithID(int id)
	{
		View view = super.getChildWithID(id);
		if (view == null)
			view = getFrameButtonWithID(id);
		return view;
	}

	public View getDescendantWithID(int id)
	{
		View view = super.getDescendantWithID(id);
		if (view == null)
			view = getFrameButtonWithID(id);
		return view;
	}

	// DialogWindow methods

	/**
	 * Get access to the Cancel Button if it has been added.
	 */
	protected Button getCancelButton()
	{
		return mButtons[TOP_POSITION1];
	}

	/**
	 * Searches Frame Button ID's for id.
	 */
	protected Button getFrameButtonWithID(int id)
	{
		for (int i = 0; i < MAX_BUTTONS; i++)
		{
			// IDs default to 0, so looking up 0 returns the lowest position still at ID 0, which
			// may hold no button.
			if (mButtonIDs[i] == id)
				return mButtons[i];
		}

		return null;
	}

	public void setEventForControlWithID(int id, Event messageEvent)
	{
		// A frame button with this ID takes precedence over a child control with the same ID.
		if (setEventForFrameButtonWithID(id, messageEvent) == false)
			super.setEventForControlWithID(id, messageEvent);
	}

	/**
	 * Sets Event for Frame Button with given uid.
	 */
	protected boolean setEventForFrameButtonWithID(int id, Event messageEvent)
	{
		int i;

		for (i = 0; i < MAX_BUTTONS; i++)
		{
			if (mButtonIDs[i] == id)
			{
				// cope with null here.
				if (messageEvent == null)
					mButtonEvents[i] = null;
				else
				{
					// The event is copied, so later changes to messageEvent are not seen. An event
					// without a listener falls back to mDefaultListener.
					mButtonEvents[i] = new Event(messageEvent);
					if (mButtonEvents[i].getListener() == null)
						mButtonEvents[i].setListener(mDefaultListener);
				}
				return true;
			}
		}
		return false;
	}

	public Button addBottomFrameButton(	String text, int eventType,
										int what, Object anObject,
										char shortcutKey)
	{
		int position;

		// Fills the first empty bottom slot. Returns null when all three are taken.
		if (mButtons[BOTTOM_POSITION1] == null)
			position = BOTTOM_POSITION1;
		else if (mButtons[BOTTOM_POSITION2] == null)
			position = BOTTOM_POSITION2;
		else if (mButtons[BOTTOM_POSITION3] == null)
			position = BOTTOM_POSITION3;
		else
		{
			DEBUG.p("Dialog - No room for another button!");
			return null;
		}

		return addFrameButton(position, text, eventType, what, anObject, shortcutKey);
	}

	public Button addTopFrameButton(String text, int eventType,
									int what, Object anObject,
									char shortcutKey)
	{
		int position;

		if (mButtons[TOP_POSITION1] == null)
			position = TOP_POSITION1;
		else if (mButtons[TOP_POSITION2] == null)
			position = TOP_POSITION2;
		else
		{
			DEBUG.p("Dialog - No room for another top button!");
			return null;
		}

		return addFrameButton(position, text, eventType, what, anObject, shortcutKey);
	}

	/**
	 * This overload uses button ID 0. In flags, bit 1 makes the button the default and 0x20 adds
	 * shortcut modifier 1. Bits 2, 0x10, 4 and 8 replace text with a system string, checked in
	 * that order so the first set bit wins.
	 */
	public Button addFrameButton(	int position, String text, int flags,
									int eventType, int what, Object anObject,
									char shortcutKey)
	{
		return addFrameButton(position, text, flags, eventType, what, anObject, shortcutKey, 0);
	}

	/**
	 * Adds a Frame Button whose label, shortcut modifier and default state
	 * may be given by flags.
	 */
	public Button addFrameButton(	int position, String text, int flags,
									int eventType, int what, Object anObject,
									char shortcutKey, int buttonID)
	{
		// standard button types get their system label.

		if ((flags & 2) != 0)
			text = Strings.get(-9061);
		else if ((flags & 0x10) != 0)
			text = Strings.get(-9071);
		else if ((flags & 4) != 0)
			text = Strings.get(-9170);
		else if ((flags & 8) != 0)
			text = Strings.get(-9026);

		int shortcutModifiers = 0;
		if ((flags & 0x20) != 0)
			shortcutModifiers = 1;

		Button b = addFrameButton(position, text, eventType, what, anObject, shortcutKey, shortcutModifiers, buttonID);

		// The default is recorded by position, so it follows whatever button later occupies the
		// slot.
		if ((flags & 1) != 0)
		{
			// button is default
			setDefaultFrameButton(position);
		}
		return b;
	}

	public Button addFrameButton(	int position, String text, int eventType,
									int what, Object anObject)
	{
		return addFrameButton(position, text, eventType, what, anObject, (char)0);
	}

	/**
	 * These methods are used to assign strings, events and shortcut keys
	 * to button positions.
	 */
	public Button addFrameButton(	int position, String text, int eventType,
									int what, Object anObject,
									char shortcutKey)
	{
		return addFrameButton(position, text, eventType, what, anObject, shortcutKey, 0);
	}

	public Button addFrameButton(	int position, String text, int eventType,
									int what, Object anObject,
									char shortcutKey, int buttonID)
	{
		return addFrameButton(position, text, eventType, what, anObject, shortcutKey, 0, buttonID);
	}

	/**
	 * The command button's event will be send to the dialog, which will
	 * pass it to the dialog's listener unless the dialog's listener is
	 * null.
	 */
	public Button addFrameButton(	int position, String text, int eventType,
									int what, Object anObject,
									char shortcutKey, int shortcutModifiers,
									int buttonID)
	{
		// position must be 0..4, or the array access throws.
		mButtons[position] = new Button(text, shortcutKey, 2, shortcutModifiers);
		mButtons[position].show();

		mButtonIDs[position] = buttonID;

		// Integer.MIN_VALUE means no event. Pressing the button still hides the dialog when
		// mHideOnButtonEvent is set.
		if (eventType != Integer.MIN_VALUE)
			mButtonEvents[position] = new Event(mListener, eventType, 0, what, anObject);
		else
			mButtonEvents[position] = null;

		// The Button always posts an internal EVENT_BUTTONn to this dialog. receiveEvent maps it
		// back to mButtonEvents[position].
		switch (position)
		{
			case BOTTOM_POSITION1:
				mButtons[position].setEvent(this, EVENT_BUTTON1);
				break;

			case BOTTOM_POSITION2:
				mButtons[position].setEvent(this, EVENT_BUTTON2);
				break;

			case BOTTOM_POSITION3:
				mButtons[position].setEvent(this, EVENT_BUTTON3);
				break;

			case TOP_POSITION1:
				mButtons[position].setEvent(this, EVENT_BUTTON4);
				break;

			case TOP_POSITION2:
				mButtons[position].setEvent(this, EVENT_BUTTON5);
				break;
		}

		// Only the validated key is stored for matching.
		mShortcuts[position] = Shortcut.validateShortcut(shortcutKey);
		mShortcutModifiers[position] = shortcutModifiers;

		mButtons[position].setMinWidth(MIN_FRAME_BUTTON_WIDTH);

		return mButtons[position];
	}

	public void removeFrameButtonWithID(int buttonID)
	{
		for (int i = 0; i < MAX_BUTTONS; i++)
		{
			if ((mButtonIDs[i] == buttonID) && (mButtons[i] != null))
			{
				mButtons[i].hide();
				try { removeChild(mButtons[i]); } catch (Exception exp) {}
				mButtons[i] = null;
				// Clearing the shortcut keeps the key from matching this empty slot. The event and
				// modifiers stay until the next addFrameButton overwrites them.
				mShortcuts[i] = 0;
				mButtonIDs[i] = 0;
				break;
			}
		}
	}

	public void setFrameButtonShortcut(int buttonNumber, char shortcut)
	{
		setFrameButtonShortcut(buttonNumber, shortcut, 0);
	}

	public void setFrameButtonShortcut(int buttonNumber, char shortcut, int modifier)
	{
		// Stored as given, unlike addFrameButton, which passes the key through
		// Shortcut.validateShortcut.
		mShortcuts[buttonNumber] = shortcut;
		mShortcutModifiers[buttonNumber] = modifier;
		if (mButtons[buttonNumber] != null)
			mButtons[buttonNumber].setShortcut(shortcut, modifier);
	}

	public void setDefaultFrameButton(int position)
	{
		// Out-of-range positions are ignored. mDefaultButton is kept but unused while a valid
		// position is set.
		if ((position >= 0) && (position < MAX_BUTTONS))
		{
			mDefaultButtonPosition = position;
		}
	}

	public void setDefaultFrameButton(Button button)
	{
		// Allows default setting of buttons not tied to a frame position.
		mDefaultButtonPosition = -1;
		mDefaultButton = button;
	}

	/**
	 * Removes any default Button specification.
	 */
	public void setNoDefaultFrameButton()
	{
		mDefaultButtonPosition = -1;
		mDefaultButton = null;
	}

	public Button getDefaultFrameButton()
	{
		Button	button = null;

		// A position of -1 means mDefaultButton is used, which may be null.
		if (	(mDefaultButtonPosition >= 0) &&
				(mDefaultButtonPosition < MAX_BUTTONS))
		{
			button = mButtons[mDefaultButtonPosition];
		}
		else
		{
			button = mDefaultButton;
		}

		return button;
	}

	public void setLayoutBottomFrameButtonsVertically(boolean vertically)
	{
		mLayoutButtonsVertically = vertically;
		// Vertical bottom buttons replace the bottom frame band.
		setDrawBottomFrame(!vertically);
	}

	protected void updateFrameButtonColors()
	{
		int color;

		if (mWindowStyle == APP_DIALOG_STYLE)
			color = mStyle.getColor(32);
		else if (mWindowStyle == SYSTEM_DIALOG_STYLE)
			color = mStyle.getColor(38);
		else
			color = mStyle.getColor(43);

		for (int i = 0; i < MAX_BUTTONS; i++)
		{
			// Only vertical bottom buttons are recolored, to the fill color the title bar uses for
			// this style.
			if (	(mButtons[i] != null) &&
					(mLayoutButtonsVertically) && (i < 3))
			{
				mButtons[i].setStyleFrameColor(color);
			}
		}
	}

	protected void layoutTopFrameButtons()
	{
		Rect			bounds;
		int				i;

		bounds = getBounds();

		for (i = TOP_POSITION1; i < MAX_BUTTONS; i++)
		{
			if (mButtons[i] != null)
			{
				mButtons[i].setTop(bounds.top + 5);
				if (i == TOP_POSITION1 || mButtons[i-1] == null)
				{
					mButtons[i].setRight(bounds.right - 7);
				} else {

					// TOP_POSITION2 sits 1 pixel left of TOP_POSITION1, whose right edge is 7
					// pixels inside the window.
					mButtons[i].setRight(mButtons[i-1].getLeft() - 1);
				}
			}
		}
	}

	protected int calcBottom()
	{
		View	child;
		int		maxBottom;
		boolean	isFrameButton;
		int		i;

		maxBottom = 0;

		// Returns the lowest bottom edge of the content children, or 0 when there are only frame
		// buttons.
		for (child = mChild; child != null; child = child.mNext)
		{
			isFrameButton = false;
			for (i = 0; i < MAX_BUTTONS; i++)
			{
				if (child == mButtons[i])
				{
					isFrameButton = true;
					break;
				}
			}

			if (!isFrameButton)
				maxBottom = Math.max(maxBottom, child.mTop + child.mHeight);
		}

		return maxBottom;
	}

	/**
	 * Changes widths of MAX_BOTTOM_BUTTONS to fill the frame horizontally.
	 * Changes widths of MAX_BOTTOM_BUTTONS to fill the frame vertically.
	 */
	protected void updateBottomButtonWidths()
	{
		Rect			rect;
		int				availableWidth;
		int				buttonsWidth;			// sum of the widths
		int				maxWidth;
		int				buttonWidths[] = new int[MAX_BOTTOM_BUTTONS];
		int				numButtons;
		int				i;
		int				bottom;

		rect = getContentRect();
		availableWidth = rect.right - rect.left;

		numButtons = 0;
		maxWidth = MIN_FRAME_BUTTON_WIDTH;

		// Vertical stacking starts 4 pixels below the content, and each following button sits 3
		// pixels below the one before.
		if (mLayoutButtonsVertically)
			bottom = calcBottom();
		else
			bottom = 0;

		// Walk thru all frame Button objects and position
		for (i = 0; i < MAX_BOTTOM_BUTTONS; i++)
			buttonWidths[i] = 0;

		buttonsWidth = 0;
		for (i = 0; i < MAX_BOTTOM_BUTTONS; i++)
		{
			if (mButtons[i] != null)
			{
				if (mLayoutButtonsVertically)
				{
					if (i == 0)
						mButtons[0].setTop(bottom + 4);
					else
						Layout.positionBelow(mButtons[i], mButtons[i-1], 3);

					// All vertical buttons end up with the widest width, never less than
					// MIN_FRAME_BUTTON_WIDTH.
					maxWidth = Math.max(mButtons[i].getWidth(), maxWidth);
				}
				else
				{
					// Get the default width for the button.  And add to
					// so we can scale back later.
					buttonWidths[i] = Math.max(mButtons[i].getWidth(), MIN_FRAME_BUTTON_WIDTH);
					buttonsWidth += buttonWidths[i];
				}

				numButtons++;
			}
		}

		// With no bottom buttons, nothing is resized.
		if (numButtons == 0)
			return;

		// Compute the final widths here.
		if (mLayoutButtonsVertically == false)
		{
			// If the default button widths take up more space than we've got,
			// then scale them all down.
			if (buttonsWidth > availableWidth)
			{
				// Example: 150 pixels available for widths 70, 80 and 60 (sum 210) gives a cap of
				// 50, so all three become 50. Two buttons of 90 and 80 get 75 each. Empty slots
				// stay 0.
				maxWidth = availableWidth / numButtons;

				buttonWidths[MAX_BOTTOM_BUTTONS - 3] = Math.min(maxWidth, buttonWidths[MAX_BOTTOM_BUTTONS - 3]);
				buttonWidths[MAX_BOTTOM_BUTTONS - 2] = Math.min(maxWidth, buttonWidths[MAX_BOTTOM_BUTTONS - 2]);
				buttonWidths[MAX_BOTTOM_BUTTONS - 1] = Math.min(maxWidth, buttonWidths[MAX_BOTTOM_BUTTONS - 1]);
			}
		}

		// Apply the computed widths.
		if (mButtons[BOTTOM_POSITION1] != null)
		{
			if (mLayoutButtonsVertically)
				mButtons[BOTTOM_POSITION1].setWidth(maxWidth);
			else
				mButtons[BOTTOM_POSITION1].setWidth(buttonWidths[MAX_BOTTOM_BUTTONS - 3]);
		}

		for (i = BOTTOM_POSITION2; i < MAX_BOTTOM_BUTTONS; i++)
		{
			if (mButtons[i] != null)
			{
				if (mLayoutButtonsVertically)
					mButtons[i].setWidth(maxWidth);
				else
					mButtons[i].setWidth(buttonWidths[MAX_BOTTOM_BUTTONS - 3 + i]);
			}
		}
	}

	public int convertShortcutKeyToButtonIndex(Event ev)
	{
		char eventShortcutKey;

		eventShortcutKey = Shortcut.getShortcutForEvent(ev);

		return convertShortcutKeyToButtonIndex(eventShortcutKey, ev);
	}

	protected int convertShortcutKeyToButtonIndex(char keyChar, Event ev)
	{
		for (int i = 0; i < MAX_BUTTONS; i++)
		{
			if (keyChar == mShortcuts[i])
			{
				boolean shortcutAltModifier = false;
				boolean shortcutShiftModifier = false;
				boolean shortcutSymbolModifier = false;

				// A match needs the key and all three modifier states to agree exactly. Bit 1 is
				// checked against event modifier 16, bit 4 against 2, and bit 2 against 1. A null
				// event never matches.
				if ((mShortcutModifiers[i] & 1) != 0)
					shortcutAltModifier = true;

				if (ev == null || ev.modifierIsActive(16) != shortcutAltModifier)
					continue;

				if ((mShortcutModifiers[i] & 4) != 0)
					shortcutSymbolModifier = true;

				if (ev.modifierIsActive(2) != shortcutSymbolModifier)
					continue;

				if ((mShortcutModifiers[i] & 2) != 0)
					shortcutShiftModifier = true;

				if (ev.modifierIsActive(1) != shortcutShiftModifier)
					continue;

				return i;
			}
		}
		// -1 means no match, which handleFrameButtonShortcut treats as not handled.
		return -1;
	}

	public boolean handleShortcutKey(Event ev)
	{
		int buttonNumber;

		buttonNumber = convertShortcutKeyToButtonIndex(ev);

		return handleFrameButtonShortcut(buttonNumber);
	}

	protected boolean handleFrameButtonShortcut(int button)
	{
		if ((button >= 0) && (mButtons[button] != null) && (mButtons[button].isVisible()) && (mButtons[button].isEnabled()))
		{
			// This is a chance for the button which is about to be activated
			// to take focus.
			mButtons[button].takeFocus(true);
			activateFrameButton(button);
			// Focus is dropped again once the button's event has been posted.
			mButtons[button].loseFocus();
			return true;
		}
		else
			return false;
	}

	public boolean eventShortcut(char keyChar, Event ev)
	{
		int buttonNumber;

		buttonNumber = convertShortcutKeyToButtonIndex(keyChar, ev);

		if (handleFrameButtonShortcut(buttonNumber))
			return true;

		return super.eventShortcut(keyChar, ev);
	}

	protected void activateFrameButton(int button)
	{
		switch (button)
		{
			case BOTTOM_POSITION1:
				// Posts the same internal event a button press does, so shortcuts and presses
				// share one path in receiveEvent.
				sendEventToWindow(new Event(this, EVENT_BUTTON1));
				break;

			case BOTTOM_POSITION2:
				sendEventToWindow(new Event(this, EVENT_BUTTON2));
				break;

			case BOTTOM_POSITION3:
				sendEventToWindow(new Event(this, EVENT_BUTTON3));
				break;

			case TOP_POSITION1:
				sendEventToWindow(new Event(this, EVENT_BUTTON4));
				break;

			case TOP_POSITION2:
				sendEventToWindow(new Event(this, EVENT_BUTTON5));
				break;
		}
	}

// Event Listeners:

	// The Cancel button which is in the UI may have a specific event that it
	// is supposed to deliver when it is selected.
	// This is stored locally here.
	//

	/**
	 * Sets the event associated with the CANCEL button in the DialogWindow.
	 */
	public void setCancelButtonEvent(Event ev)
	{
		mCancelEvent = ev;
	}

	/**
	 * Sets the back event of the Dialog.
	 */
	public void setBackEvent(Event ev)
	{
		mBackEvent = ev;
	}

	/**
	 * Sets the Dialog's title.
	 */
	public void setTitle(String title)
	{
		mTitle = title;
		mTitleWidth = getTitleFont().getWidth(mTitle);
	}

	/**
	 * Returns the Dialog's title.
	 */
	public String getTitle()
	{
		return mTitle;
	}

	public int getTitleBarHeight()
	{
		// 16 + 2 + 2 + 1 = 21 pixels.
		return TITLEBAR_HEIGHT + FRAME_SIZE + SHADOW_SIZE + 1;
	}

	public void setWidthToFitTitle()
	{
		setWidth(getWidthToFitTitle());
	}

	public int getWidthToFitTitle()
	{
		// Leaves 26 pixels around the title text.
		return mTitleWidth + 26;
	}

	public void setSize(int width, int height)
	{
		super.setSize(width, height);
		// Top buttons are anchored to the right edge, so they move on every resize.
		layoutTopFrameButtons();

		// compute width for title string
		computeTitleWidth();
	}

	// Public to support scrolling text in dialog boxes.
	public Rect getContentRect()
	{
		Rect			bounds;
		int				titleBarHeight;
		int				actualWidth, actualHeight;

		bounds = getBounds();

		// Example: a 200 by 100 window gives a 22 pixel title area and a content rect of left 5,
		// top 22, right 193, bottom 95, in window-local coordinates.
		titleBarHeight = getTitleBarHeight() + 1;

		actualWidth = bounds.right - bounds.left - 12;
		actualHeight = bounds.bottom - bounds.top - (titleBarHeight + BORDER_BOTTOM);
		bounds.left = LEFT_MARGIN;
		bounds.top = titleBarHeight;
		bounds.right = bounds.left + actualWidth;
		bounds.bottom = bounds.top + actualHeight;

		return bounds;
	}

	public void setContentSize(int width, int height)
	{
		int				realwidth, realheight;

		// Example: content of 150 by 60 becomes a window of 158 by 86.
		realwidth = width + BORDER_LEFT + BORDER_RIGHT;
		realheight = height + getTitleBarHeight() + BORDER_BOTTOM;
		setSize(realwidth, realheight);
	}

	public void setAutoSize(boolean state)
	{
		m_doAutoSize = state;
	}

	// notification hide/show

	void notificationManagerAsksHide()
	{
		Event ev;

		// Hiding happens later, when receiveEvent gets this event.
		ev = new Event(this, EVENT_NOTIF_HIDE);
		ev.sendToTarget();
	}

	void notificationManagerAsksShow()
	{
		Event ev;

		// m_notifShowOK is set true here and checked when the
		// EVENT_NOTIF_SHOW event is received in receiveEvent().
		m_notifShowOK = true;
		ev = new Event(this, EVENT_NOTIF_SHOW);
		ev.sendToTarget();
	}

	private final void hideFromNotificationManager()
	{
		// The flag keeps hide() from reporting back to the NotificationManager. It is reset so
		// that later hides do report.
		mNotifManagerHide = true;
		hide();
		mNotifManagerHide = false;
	}

	// While the dialog is not visible, focusing a bottom frame button makes
	// it the default button instead, so focus is set on it when shown.

	public void setFocusedChild(View child)
	{
		int				maxFrameButtons = MAX_BOTTOM_BUTTONS;
		int				i;

		if (!isVisible() && child != null)
		{
			for (i = 0; i < maxFrameButtons; i++)
			{
				if (child == mButtons[i])
				{
					setDefaultFrameButton(mButtons[i]);
					return;
				}
			}
		}

		super.setFocusedChild(child);
		// Any focus change on a visible dialog drops the default button setting.
		setNoDefaultFrameButton();
	}

	public void show()
	{
		show(SYSTEM_ALERT_TYPE_GENERAL);
	}

	public void show(int alertType)
	{
		show(alertType, true);
	}

	public void show(int alertType, boolean hilite)
	{
		// App dialogs show at once. Other styles go through the NotificationManager, and hilite is
		// not passed for incoming-call and control alerts.
		if (mWindowStyle == APP_DIALOG_STYLE)
			showInternal();
		else
		{
			switch (alertType)
			{
				case SYSTEM_ALERT_TYPE_INCOMING_CALL:
					NotificationManager.incomingPhoneCallNotify(this);
					break;

				case SYSTEM_ALERT_TYPE_MISSED_CALL:
					NotificationManager.missedPhoneCallNotify(this, hilite);
					break;

				case SYSTEM_ALERT_TYPE_ALARM:
					NotificationManager.systemAlarmNotify(this, hilite);
					break;

				case SYSTEM_ALERT_TYPE_CONTROL:
					NotificationManager.systemControlNotify(this);
					break;

				case SYSTEM_ALERT_TYPE_GENERAL:
				default:
					NotificationManager.systemAlertNotify(this, hilite);
					break;
			}
		}
	}

	public void setShowTone(RingToneObject to)
	{
		m_showTone = to;
	}

	public void setShowTone(int toneID)
	{
		m_showToneID = toneID;
	}

	public void reflowFrameButtons()
	{
		snapToChildren(m_leftBorder, m_topBorder, m_rightBorder, m_bottomBorder);
	}

	protected void showInternal()
	{
		View child;

		// The order matters. Layout sets the final size before positionDialog centers it. The
		// default button is focused only after super.show, so setFocusedChild sees a visible
		// dialog and gives focus instead of recording a default.
		startShowTone();

		snapToChildren(m_leftBorder, m_topBorder, m_rightBorder, m_bottomBorder);
		positionDialog();

		super.show();

		child = getDefaultFrameButton();

		if (child != null)
			setFocusedChild(child);
	}

	/**
	 * When system dialogs are hidden other than by the NotificationManager,
	 * the NotificationManager is notified.
	 */
	public void hide()
	{
		stopShowTone();

		// Clearing m_notifShowOK keeps an EVENT_NOTIF_SHOW that is already queued from showing the
		// dialog again.
		if (mWindowStyle != APP_DIALOG_STYLE && !mNotifManagerHide)
		{
			m_notifShowOK = false;
			NotificationManager.onDialogWindowHide(this);
		}

		super.hide();
	}

	protected void startShowTone()
	{
		// Stopping first keeps repeated shows from stacking tones or alarms.
		stopShowTone();

		if (m_showTone != null || m_showToneID != 0)
		{
			if (!mRegisteredForKeyGuardEvent)
			{
				mRegisteredForKeyGuardEvent = true;
				// Registered at most once per show. stopShowTone unregisters.
				EventManager.registerForEnteringKeyGuardEvent(this);
			}

			// m_showTone wins over m_showToneID when both are set.
			if (m_showTone != null)
				Meta.play(m_showTone);
			else
				Meta.play(m_showToneID);

			// The alarm targets this dialog and is kept so stopShowTone can deactivate it.
			m_toneAlarm = new Alarm(TONE_ALARM_SECONDS, this);
			m_toneAlarm.activate();
		}
	}

	protected void stopShowTone()
	{
		// Each step is guarded, so calling this with nothing playing does nothing.
		if (mRegisteredForKeyGuardEvent)
		{
			mRegisteredForKeyGuardEvent = false;
			EventManager.unregisterForEnteringKeyGuardEvent(this);
		}

		if (m_toneAlarm != null)
		{
			m_toneAlarm.deactivate();
			m_toneAlarm = null;
		}

		if (m_showTone != null)
			Meta.stop(m_showTone);
		else if (m_showToneID != 0)
			Meta.stop(m_showToneID);
	}

	protected void positionDialog()
	{
		if (m_autoCenter)
			centerOnScreen();
	}

	public void setAutoCenter(boolean autoCenter)
	{
		m_autoCenter = autoCenter;
	}

	private final void positionBottomButtons()
	{
		Rect			rect;
		int				availableWidth;
		int				position;
		int				right;

		right = 0;

		rect = getContentRect();
		availableWidth = rect.right - rect.left;

		position = BOTTOM_POSITION1;
		if (mButtons[position] != null)
		{
			// if we are laying out the buttons vertically then the buttons
			// are centered horizontally and only the right edge is set.
			if (mLayoutButtonsVertically)
			{
				int				width, left;

				width = mButtons[position].getWidth();
				// Example: 188 pixels available and a 60 pixel button give right = rect.left +
				// 124. With rect.left 5 the button spans 69..129, centered in 5..193.
				left = (availableWidth + width) / 2;
				right = rect.left + left;

				mButtons[position].setRight(right);
			}
			else
			{
				// Horizontal buttons run right to left from the content's right edge, 1 pixel
				// apart, with their bottoms 2 pixels above the content bottom.
				mButtons[position].setBottom(rect.bottom - 2);
				mButtons[position].setRight(rect.right);
			}
		}
		else
		{
			// without a first button there is no right edge for a
			// vertical layout.
			if (mLayoutButtonsVertically)
				return;
		}

		for (position = BOTTOM_POSITION2; position < MAX_BOTTOM_BUTTONS; position++)
		{
			if (mButtons[position] != null)
			{
				// All vertical buttons share the first button's right edge. With the equal widths
				// from updateBottomButtonWidths, they are all centered.
				if (mLayoutButtonsVertically)
					mButtons[position].setRight(right);
				else
				{
					mButtons[position].setBottom(rect.bottom - 2);
					// After an empty slot, the button is pinned to the content's left edge
					// instead.
					if (mButtons[position - 1] != null)
						mButtons[position].setRight(mButtons[position-1].getLeft() - 1);
					else
						mButtons[position].setLeft(rect.left);
				}
			}
		}
	}

	private final void computeTitleWidth()
	{
		int				reservedWidth;

		// Example: a 200 pixel window with a 76 pixel top button strip leaves 200 - 25 - 76 = 99
		// pixels before the title is truncated.
		reservedWidth = 25 + getTopButtonsWidth();
		mMaxTitleWidth = getWidth() - reservedWidth;
	}

	private final int validateWidth(int width)
	{
		int				minWidth, maxWidth;

		if (mTitle != null)
		{
			// The title's minimum width is applied first. The screen width cap wins when the two
			// conflict.
			minWidth = mTitleWidth + LEFT_MARGIN + RIGHT_MARGIN + TITLEBAR_HEIGHT + getTopButtonsWidth();
			if (width < minWidth)
				width = minWidth;
		}

		maxWidth = Screen.getWidth();
		if (width > maxWidth)
			width = maxWidth;

		return width;
	}

	private final int getTopButtonsWidth()
	{
		int				width;

		width = 0;

		// TOP_POSITION1 == CANCEL
		if (mButtons[TOP_POSITION1] != null)
			width += mButtons[TOP_POSITION1].getWidth();

		if (mButtons[TOP_POSITION2] != null)
			width += mButtons[TOP_POSITION2].getWidth() + 5;

		if (width > 0)
			width++;

		return width;
	}

	/**
	 * Subclasses may override this method to provide a sleep screen message.
	 */
	public String getSleepScreenMessage()
	{
		return null;
	}

	/**
	 * Positions all children in relation to each other and to the
	 * Frame Buttons, and sizes the Dialog to fit them when auto sizing.
	 */
	public void snapToChildren(int leftBorder, int topBorder, int rightBorder, int bottomBorder)
	{
		View	child;
		int		left, top, right, bottom;
		int		clientLeft, clientTop;
		int		dx, dy;
		int		positioning;
		boolean	isFrameButton;
		boolean	isVerticalBottomButton;
		int		i;

		// Buttons are recolored, added and sized before the children are measured, because
		// vertical bottom buttons count toward the height.
		updateFrameButtonColors();
		addTopFrameButtons();
		addBottomFrameButtons();
		updateBottomButtonWidths();

		/*
		 * If there are no bottom buttons
		 * remove the line capping the bottom of the dialog.
		 */
		if (mButtons[0] == null && mButtons[1] == null && mButtons[2] == null)
			setDrawBottomFrame(false);

		// The borders are stored before the bottom frame allowance is added, so reflowFrameButtons
		// reuses the caller's values unchanged.
		m_leftBorder = leftBorder;
		m_rightBorder = rightBorder;
		m_topBorder = topBorder;
		m_bottomBorder = bottomBorder;

		//
		// add height of bottom frame to bottom border
		//
		if (mDrawBottomFrame)
			bottomBorder += 20;
		else
			bottomBorder += 6;

		// With no children, the dialog only gets a fixed size when auto sizing, and nothing is
		// positioned.
		if (mChildCount == 0)
		{
			if (m_doAutoSize)
			{
				// hard code a size for an empty Dialog window
				setSize(validateWidth(leftBorder + rightBorder),
						topBorder + bottomBorder + getTitleBarHeight() + 5);
			}
			return;
		}

		//
		// Compute the bounds of all children except the frame buttons.
		// Vertically laid out bottom buttons count for the vertical extent
		// only.  positioning is set if a non-button child is found.
		//
		positioning = 0;
		// Any measured child replaces these sentinels. They survive only when every child is a
		// frame button.
		left		= 10000;
		right		= -10000;
		top			= 10000;
		bottom		= -10000;

		for (child = mChild; child != null; child = child.mNext)
		{
			isFrameButton = false;
			isVerticalBottomButton = false;

			for (i = 0; i < MAX_BUTTONS; i++)
			{
				if (child == mButtons[i])
				{
					// Vertical bottom buttons add to the vertical extent only. Horizontal bottom
					// buttons and top buttons are left out entirely.
					if (i < MAX_BOTTOM_BUTTONS && mLayoutButtonsVertically)
						isVerticalBottomButton = true;
					else
						isFrameButton = true;
					break;
				}
			}

			// Only a child that is not a frame button sets positioning.
			if (i >= MAX_BUTTONS)
				positioning = 1;				// set positioning if a non-button is found

			if (!isFrameButton)
			{
				if (!isVerticalBottomButton)
				{
					// left along horizontal axis
					if (child.mLeft < left)
						left = child.mLeft;
					if ((child.mLeft + child.mWidth) > right)		// right side
						right = child.mLeft + child.mWidth;
				}
				if (child.mTop < top)
					top = child.mTop;							// top along vertical axis
				if (child.mTop + child.mHeight > bottom)
					bottom = child.mTop + child.mHeight;		// bottom side
			}
		}

		// no non-button children: use a default content size
		if (positioning == 0)
		{
			// The content then defaults to 100 by 20 pixels, anchored at the topmost vertical
			// button if there is one, otherwise at 0,0.
			if (left == 10000)
				left = 0;
			right			= left + 100;
			if (top == 10000)
				top = 0;
			bottom			= top + 20;
		}

		clientLeft		= getContentRect().left + leftBorder;
		clientTop		= getTitleBarHeight() + topBorder;

		if (m_doAutoSize)
		{
			// Example: content left 5, borders 0, 3, 0, 0, children spanning 0..150 by 0..60 and a
			// bottom frame give a width of 5 + 150 + 0 + 7 = 162 and a height of (21 + 3) + 60 +
			// 20 + 5 = 109.
			setSize(validateWidth(clientLeft + (right - left) + rightBorder + 7),
					clientTop + (bottom - top) + bottomBorder + 5);
		}

		// apply origin position adjustment to views.
		dx = left - clientLeft;
		// Subtracting dx and dy moves the top-left of the content children to clientLeft,
		// clientTop. Frame buttons are skipped here and placed afterwards.
		dy = top - clientTop;

		for (child = mChild; child != null; child = child.mNext)
		{
			isFrameButton = false;

			for (i = 0; i < MAX_BUTTONS; i++)
			{
				if (child == mButtons[i])
				{
					isFrameButton = true;
					break;
				}
			}

			if (!isFrameButton)
			{
				child.mLeft -= dx;
				child.mTop -= dy;
			}
		}

		// This must follow setSize, because both layouts read the final bounds.
		layoutTopFrameButtons();
		positionBottomButtons();
	}

	public void paint(Pen p)
	{
		// The frame is drawn between push and pop, so its pen changes do not reach the children.
		p.push();

		drawDialogStyleFrame(p, mWindowStyle);
		p.pop();

		paintChildren(p);
	}

	protected void drawDialogStyleFrame(Pen p, int windowStyle)
	{
		Rect			r;
		int				offset;
		Font			font;
		int				fillColor, topColor, bottomColor, dimColor;

		p.setColor(mStyle.getBackgroundColor(false));

		// r is adjusted in place through every layer below, and each step relies on the offsets
		// left by the one before.
		r = getBounds();

		r.left += SHADOW_SIZE;
		r.top += SHADOW_SIZE;
		p.fillRoundRect(r, SHADOW_ARC_SIZE, SHADOW_ARC_SIZE);

		// draws the frame shape around the shadow
		r.left -= SHADOW_SIZE;
		r.top -= SHADOW_SIZE;
		r.bottom -= SHADOW_SIZE;
		r.right -= SHADOW_SIZE;
		p.fillRoundRect(r, SHADOW_ARC_SIZE, SHADOW_ARC_SIZE);

		r.bottom += SHADOW_SIZE;
		r.right += SHADOW_SIZE;

		dimColor = mStyle.getColor(47);

		p.setColor(dimColor);
		r.left += FRAME_SIZE + 1;
		r.top += FRAME_SIZE + 1;
		r.right -= FRAME_SIZE - 1;
		r.bottom -= FRAME_SIZE - 1;
		p.fillRoundRect(r, FRAME_ARC_SIZE, FRAME_ARC_SIZE);

		// draw the title-bar frame(outer)
		r.translate(-FRAME_SIZE, -FRAME_SIZE);

		if (windowStyle == APP_DIALOG_STYLE)
			topColor = mStyle.getColor(35);
		else if (windowStyle == SYSTEM_DIALOG_STYLE)
			topColor = mStyle.getColor(41);
		else
			topColor = mStyle.getColor(46);

		p.setColor(topColor);

		p.fillRoundRect(r, FRAME_ARC_SIZE, FRAME_ARC_SIZE);

		r.inset(FRAME_SIZE);

		// fills the background with the dialog's bg color
		p.setColor(mStyle.getBackgroundColor(false));
		p.fillRoundRect(r, INNER_FRAME_ARC_SIZE, INNER_FRAME_ARC_SIZE);

		// draws the titlebar
		r.inset(FRAME_SIZE);

		if (windowStyle == APP_DIALOG_STYLE)
			fillColor = mStyle.getColor(32);
		else if (windowStyle == SYSTEM_DIALOG_STYLE)
			fillColor = mStyle.getColor(38);
		else
			fillColor = mStyle.getColor(43);

		p.setColor(fillColor);
		p.fillRoundRect(r, TITLE_ARC_SIZE, TITLE_ARC_SIZE);

		// draws the title-bar's caption
		offset = r.left + LEFT_MARGIN + FRAME_SIZE;

		if (mTitle != null)
		{
			String			title2;

			font = getTitleFont();

			if (mTitleWidth > mMaxTitleWidth)
				title2 = StringUtils.truncate(mTitle, mMaxTitleWidth, font, 2);
			else
				title2 = mTitle;

			p.setFont(font);

			if (windowStyle == APP_DIALOG_STYLE)
			{
				topColor = mStyle.getColor(31);
				bottomColor = mStyle.getColor(33);
			}
			else if (windowStyle == SYSTEM_DIALOG_STYLE)
			{
				topColor = mStyle.getColor(37);
				bottomColor = mStyle.getColor(39);
			}
			else
			{
				topColor = mStyle.getColor(42);
				bottomColor = mStyle.getColor(44);
			}

			p.setColor(topColor);
			p.setTextOutlineColor(bottomColor);
			p.drawText(offset, r.top + TITLEBAR_HEIGHT - getTitleFont().getDescent() - 2, title2);
			p.setTextOutlineColor(mStyle.getBackgroundColor(false));
		}

		r.top += TITLEBAR_HEIGHT;

		// The bottom 16 pixels keep the frame color as the bottom band.
		if (mDrawBottomFrame)
			r.bottom -= 16;

		// fill the content area with the background color
		p.setColor(mStyle.getBackgroundColor(false));
		p.fillRect(r);
	}

	/**
	 * Handle the events in the DialogFrame object.
	 */
	public boolean receiveEvent(Event ev)
	{
		switch (ev.type)
		{

			case EVENT_BUTTON1:
				if (mListener != null)
				{
					if (mButtonEvents[BOTTOM_POSITION1] != null)
					{
						// The stored event's what is overwritten before a copy is sent, so the
						// stored event keeps the last value.
						mButtonEvents[BOTTOM_POSITION1].what = ev.what;
						sendEventToWindow(new Event(mButtonEvents[BOTTOM_POSITION1]));
					}
				}
				if (mHideOnButtonEvent)
					hide();
				return true;

			case EVENT_BUTTON2:
				if (mListener != null)
				{
					if (mButtonEvents[BOTTOM_POSITION2] != null)
					{
						mButtonEvents[BOTTOM_POSITION2].what = ev.what;
						sendEventToWindow(new Event(mButtonEvents[BOTTOM_POSITION2]));
					}
				}
				if (mHideOnButtonEvent)
					hide();
				return true;

			case EVENT_BUTTON3:
				if (mListener != null)
				{
					if (mButtonEvents[BOTTOM_POSITION3] != null)
					{
						mButtonEvents[BOTTOM_POSITION3].what = ev.what;
						sendEventToWindow(new Event(mButtonEvents[BOTTOM_POSITION3]));
					}
				}
				if (mHideOnButtonEvent)
					hide();
				return true;

			case EVENT_BUTTON4:
				if (mButtonEvents[TOP_POSITION1] != null)
				{
					// The Cancel button sends mCancelEvent even with a null listener, and hides
					// only when mHideOnButtonEvent is set. The EVENT_CANCEL case below always
					// hides.
					if (mButtonEvents[TOP_POSITION1].type == EVENT_CANCEL)
					{
						if (mCancelEvent != null)
							sendEventToWindow(new Event(mCancelEvent));
					}
					else if (mListener != null)
					{
						mButtonEvents[TOP_POSITION1].what = ev.what;
						sendEventToWindow(new Event(mButtonEvents[TOP_POSITION1]));
					}
				}
				if (mHideOnButtonEvent)
					hide();
				return true;

			case EVENT_BUTTON5:
				if (mListener != null)
				{
					if (mButtonEvents[TOP_POSITION2] != null)
					{
						mButtonEvents[TOP_POSITION2].what = ev.what;
						sendEventToWindow(new Event(mButtonEvents[TOP_POSITION2]));
					}
				}
				if (mHideOnButtonEvent)
					hide();
				return true;

			case EVENT_NOTIF_HIDE:
				hideFromNotificationManager();
				return true;

			case EVENT_NOTIF_SHOW:
				// do nothing in case the dialog was hidden since
				if (m_notifShowOK)
				{
					Meta.play(1879048282);
					showInternal();
				}
				return true;

			case Event.EVENT_WIDGET_UP:
				if (handleShortcutKey(ev))
					return true;
				else if (mBackEvent != null)
				{
					// With a back event set, the superclass sees the event first. Only if it
					// declines and ev.what is -3 is the back event sent. Without a back event, the
					// event falls through to the superclass.
					if (!super.receiveEvent(ev))
					{
						if (ev.what != -3)
							return false;

						sendEventToWindow(new Event(mBackEvent));
					}
					return true;
				}
				break;

			case Event.EVENT_KEY_UP:
				if (handleShortcutKey(ev))
					return true;
				else
					break;

			case EVENT_CANCEL:
				// Hidden before the cancel event is sent.
				hide();
				if (mCancelEvent != null)
					sendEventToWindow(new Event(mCancelEvent));
				return true;

			case Event.EVENT_ENTERING_KEY_GUARD:
				stopShowTone();
				return true;

			case Event.EVENT_ALARM:
				stopShowTone();
				return true;
		}

		return super.receiveEvent(ev);
	}


	/**
	 * System dialogs and system error dialogs block the chooser.
	 */
	public boolean blocksChooser()
	{
		boolean blocks = false;
		if ((mWindowStyle == SYSTEM_DIALOG_STYLE) || (mWindowStyle == SYSTEM_ERROR_STYLE))
			blocks = true;
		return blocks;
	}

	public boolean eventWidgetUp(int whichWay, Event ev)
	{
		View aChild;
		Container lastParent;

		// System dialog styles consume whichWay -9. Only the up direction plays a sound.
		if (blocksChooser() && whichWay == -9)
		{
			Meta.play(1879048194);
			return true;
		}

		if (whichWay == -11)
		{
			boolean foundParent;

			foundParent = false;
			lastParent = this;

			// The focused child handles the move first. Otherwise focus goes to the first
			// focusable child at each level, descending into containers.
			if (mFocused != null)
				if (mFocused.eventWidgetUp(whichWay, ev))
					return true;

			while (lastParent != null)
			{
				aChild = lastParent.getFirstFocusableChild();
				if (aChild == null)
				{
					lastParent = null;
					continue;
				}

				// focus is not moved into scroll views or to children
				// that are off screen.
				if (lastParent instanceof ScrollView)
					break;

				if (!lastParent.childIsOnScreen(aChild))
					break;

				if (lastParent.getFocusedChild() != aChild)
				{
					lastParent.setFocusedChild(aChild);
					foundParent = true;
				}

				if (aChild instanceof Container)
					lastParent = (Container)aChild;
				else
					lastParent = null;
			}

			// If focus did not change, the superclass handles the event.
			if (foundParent)
				return true;
		}
		return super.eventWidgetUp(whichWay, ev);
	}

	public boolean eventWidgetDown(int whichWay, Event ev)
	{
		View aChild;
		Container lastParent;

		if (blocksChooser() && whichWay == -9)
		{
			return true;
		}

		if (whichWay == -12)
		{
			boolean foundParent;

			foundParent = false;
			lastParent = this;

			if (mFocused != null)
				if (mFocused.eventWidgetDown(whichWay, ev))
					return true;

			while (lastParent != null)
			{
				aChild = lastParent.getLastFocusableChild();
				if (aChild == null)
				{
					lastParent = null;
					continue;
				}

				// focus is not moved into scroll views or to children
				// that are off screen.
				if (lastParent instanceof ScrollView)
					break;

				if (!lastParent.childIsOnScreen(aChild))
					break;

				if (lastParent.getFocusedChild() != aChild)
				{
					lastParent.setFocusedChild(aChild);
					foundParent = true;
				}

				if (aChild instanceof Container)
					lastParent = (Container)aChild;
				else
					lastParent = null;
			}

			if (foundParent)
				return true;
		}
		return super.eventWidgetDown(whichWay, ev);
	}

	protected void setDrawBottomFrame(boolean drawBottomFrame)
	{
		mDrawBottomFrame = drawBottomFrame;
	}

//----------------------------------------------------------------------------
// HELPER METHODS

	private static Font		sTitleFont;

	protected static Font getTitleFont()
	{
		// Shared by all dialogs and looked up once.
		if (sTitleFont == null)
			sTitleFont = Font.findBoldOutlineSystemFont();
		return sTitleFont;
	}

	public void setHideOnButtonEvent(boolean hideOnButtonEvent)
	{
		mHideOnButtonEvent = hideOnButtonEvent;
	}

	public void setTitleFormatText(String arg0)
	{
		setTitleFormatText(arg0, null, null);
	}

	public void setTitleFormatText(String arg0, String arg1)
	{
		setTitleFormatText(arg0, arg1, null);
	}

	public void setTitleFormatText(String arg0, String arg1, String arg2)
	{
		setTitleFormatText(new String[] {arg0, arg1, arg2});
	}

	public void setTitleFormatText(String[] args)
	{
		// mTitle serves as the format pattern and is replaced by the result, so a second call
		// formats the already formatted title.
		setTitle(StringFormat.withFormat(mTitle, args));
	}

	public void setTitleFormatDate(Date date)
	{
		setTitle(DateFormat.withFormat(mTitle, date));
	}

	public void setBorders(int left, int top, int right, int bottom)
	{
		// Takes effect at the next show or reflowFrameButtons.
		m_leftBorder	= left;
		m_topBorder		= top;
		m_rightBorder	= right;
		m_bottomBorder	= bottom;
	}

//----------------------------------------------------------------------------
// CONSTRUCTORS

	private final void initDefaults()
	{
		m_doAutoSize = true;
		m_leftBorder	= 0;
		m_rightBorder	= 0;
		m_topBorder		= 3;
		m_bottomBorder	= 0;
		m_autoCenter = true;
		mNotifManagerHide		= false;
		mDrawBottomFrame		= true;
		mNeedToAddTopFrameButtons = true;
		mNeedToAddBottomFrameButtons = true;
		// The Cancel position is the default, so Cancel takes focus on show when present.
		mDefaultButtonPosition = TOP_POSITION1;
		mHideOnButtonEvent		= true;
	}

	/**
	 * Default constructor. the default is untitled with a cancel button.
	 */
	public DialogWindow()
	{
		this("", APP_DIALOG_STYLE);
	}

	/**
	 * Alternate constructor: allows the controlling of the Cancel button.
	 */
	public DialogWindow(boolean cancelButton)
	{
		this("", APP_DIALOG_STYLE, cancelButton);
	}

	/**
	 * Constructor with a title for an application dialog.
	 */
	public DialogWindow(String title)
	{
		this(title, APP_DIALOG_STYLE);
	}

	/**
	 * This constructor has support for a title and what might be termed
	 * 'dialog styles'
	 * @param title a string that is used as the window/dialog title.
	 * @param windowStyle is the window style flag that determines the dialog's graphic
	 *  representation.  this is one of the constants APP_DIALOG_STYLE,
	 *  SYSTEM_DIALOG_STYLE, SYSTEM_ERROR_STYLE
	 */
	public DialogWindow(String title, int windowStyle)
	{
		// Only app dialogs get a Cancel button by default.
		this(title, windowStyle, windowStyle == APP_DIALOG_STYLE);
	}

	/**
	 * This constructor has support for a title and what might be termed
	 * 'dialog styles'
	 * @param title a string that is used as the window/dialog title.
	 * @param windowStyle is the window style flag that determines the dialog's
	 *  graphic representation.  this is one of the constants APP_DIALOG_STYLE,
	 *  SYSTEM_DIALOG_STYLE, SYSTEM_ERROR_STYLE
	 * @param cancelButton determines if there is a cancel button applied to the
	 *   frame.
	 */
	public DialogWindow(String title, int windowStyle, boolean cancelButton)
	{
		initDefaults();

		// Button events go to the dialog itself until setListener is called.
		mListener				= this;
		// The arrays must exist before setShowCancel stores into them.
		mButtons				= new Button[MAX_BUTTONS];
		mButtonIDs				= new int[MAX_BUTTONS];
		mShortcuts				= new char[MAX_BUTTONS];
		mShortcutModifiers		= new int[MAX_BUTTONS];
		mButtonEvents			= new Event[MAX_BUTTONS];

		mWindowStyle = windowStyle;
		setTitle(title);

		setShowCancel(cancelButton);
	}

// end constructors
}
