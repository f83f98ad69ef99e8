package danger.ui;

import danger.app.Event;

/**
 * An input method that enters a character by its code: four hexadecimal digits typed in a row
 * are replaced by the character with that code. The digits appear in the field as they are
 * typed; backspace takes back the last pending digit. Any other key, a widget, or switching the
 * method off ends the pending sequence and leaves its digits as plain text.
 */
public class HexInputMethod extends InputMethod
{
	static final int CODE_DIGITS = 4;

	/** Value of the digits typed so far. */
	int mCode;
	/** Number of digits typed so far, 0 when no sequence is pending. */
	int mDigits;

	public InputMethod createInstance(EditText editText)
	{
		return new HexInputMethod(editText);
	}

	public void done()
	{
		reset();
	}

	public boolean eventKeyDown(char ch, Event event)
	{
		// Keys with modifier 16 are not text, as in EditText itself.
		if (event.modifierIsActive(16))
			return false;

		// Character.digit accepts a-f and A-F, and also other Unicode decimal digits and fullwidth
		// letters. These are inserted as typed.
		int digit = Character.digit(ch, 16);
		if (digit >= 0)
		{
			mEditText.insert(String.valueOf(ch));
			// Typing 0, 0, e, 9 builds 0x0, 0x0, 0xE, then 0xE9.
			mCode = (mCode << 4) | digit;
			mDigits++;
			if (mDigits == CODE_DIGITS)
			{
				// The typed digits give way to the character they name. NUL and 0xFFFF are not
				// inserted, as EditText never inserts them.
				mEditText.delete(CODE_DIGITS);
				char c = (char) mCode;
				if (c != 0 && c != (char) -1)
					mEditText.insert(String.valueOf(c));
				// Clearing here makes the next digit start a new code.
				reset();
			}
			mEditText.sendEvent();
			return true;
		}

		// With modifier 1 or 2 active, or with no digit pending, backspace goes to the field as an
		// ordinary key below.
		if (ch == '\b' && mDigits > 0 && !event.modifierIsActive(1) && !event.modifierIsActive(2))
		{
			mEditText.delete(1);
			// Drops the last digit's nibble: 0xE9 becomes 0xE.
			mCode >>= 4;
			mDigits--;
			mEditText.sendEvent();
			return true;
		}

		// Any other key ends the sequence and is handled as the field handles it without the
		// input method.
		reset();
		// The sequence is already cleared, so the digits typed so far stay in the field as plain
		// text.
		mEditText.handleKey(ch, event);
		mEditText.sendEvent();
		return true;
	}

	public boolean eventWidgetDown(int keyCode, Event event)
	{
		// The cursor may move away from the digits, so the sequence ends; the widget is left to
		// the field's containers.
		reset();
		return false;
	}

	public boolean eventWidgetUp(int keyCode, Event event)
	{
		reset();
		return false;
	}

	private final void reset()
	{
		mCode = 0;
		mDigits = 0;
	}

	/**
	 * Creates the input method for the given field; EditText's prototype has none.
	 */
	public HexInputMethod(EditText editText)
	{
		super(editText);
	}
}
