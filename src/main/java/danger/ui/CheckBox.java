/*
 * Draws a checkbox bitmap with its title to the right, on a rounded background in the style's
 * colors. resize measures the control and stores the text origin and the border rectangle, which
 * paint then reuses, so resize must run before the first paint; the constructor does this.
 * Pressing Enter or the widget flips mValue between 0 and 1, sends the control's event and
 * repaints. A nonzero width passed to resize only widens the control, as CheckBoxGroup does to
 * give all its boxes one width.
 */
package danger.ui;

import danger.app.Event;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;

/**
	Generic checkbox object.
 */
public class CheckBox extends Control {
	static final int TOP_MARGIN = 0;
	static final int BOTTOM_MARGIN = 1;
	static final int LEFT_MARGIN = 2;
	static final int RIGHT_MARGIN = 4;
	static final int TEXT_GAP = 1;
	static final int SELECTION_ARC_SIZE = 3;

	Rect mBorder = new Rect();
	int mTextX;
	int mTextY;

	/**
	 * Get the appropriate bitmap for the check box, based on its state.
	 * */
	private static final Bitmap getCheckBoxBitmap(boolean checked, boolean enabled, boolean focused) {
		if (enabled) {
			if (checked)
				return Bitmaps.get(BitmapIDs.ID_CHECK_BOX_ON);
			else
				return Bitmaps.get(BitmapIDs.ID_CHECK_BOX_OFF);
		} else {
			if (checked)
				return Bitmaps.get(BitmapIDs.ID_CHECK_BOX_ON_DISABLED);
			else
				return Bitmaps.get(BitmapIDs.ID_CHECK_BOX_OFF_DISABLED);
		}
	}

	public void calcSize() {
		resize(0);
	}

	void resize(int maxWidth) {
		// Layout is always measured with the checked, enabled, unfocused bitmap, so toggling or
		// focus changes never re-lay out the control.
		Bitmap checkBoxBitmap = getCheckBoxBitmap(true, true, false);
		Font font = this.mStyle.getLabelFont(isEnabled());

		// Zero means fit to content; any other width only calls setWidth and keeps mTextX and
		// mTextY from the last fit-to-content pass.
		if (maxWidth == 0) {
			int width = LEFT_MARGIN + checkBoxBitmap.getWidth();
			width += TEXT_GAP;
			mTextX = width;

			String string = getTitle();
			// An empty title gets no right margin, e.g. a 13-pixel bitmap gives 2 + 13 + 1 = 16
			// pixels wide.
			if (string.length() != 0) {
				width += font.getWidth(string);
				width += RIGHT_MARGIN;
			}

			int height = TOP_MARGIN;
			height += font.getAscent();
			mTextY = height;
			height += font.getDescent();
			height += BOTTOM_MARGIN;

			this.setSize(width, height);
		} else {
			this.setWidth(maxWidth);
		}

		// The border is a copy of the final bounds, taken here so that paint can fill it without
		// measuring again.
		this.getBounds(mBorder);
	}

	protected void onEnabledStateChanged() {
		this.calcSize();
	}

	protected void onSetTitle(String newTitle) {
		this.calcSize();
	}

	public void setValue(int value) {
		// Any nonzero input is stored as 1, which keeps the XOR toggles below limited to 0 and 1.
		if (value == 0)
			this.mValue = 0;
		else
			this.mValue = 1;
	}

	public void paint(Pen g) {
		Rect border = this.mBorder;
		Bitmap checkBoxBitmap = getCheckBoxBitmap(this.mValue != 0, this.isEnabled(), this.isFocused());
		g.setColor(this.mStyle.getBackgroundColor(this.isEnabled(), this.isFocused()));
		g.fillRoundRect(border, SELECTION_ARC_SIZE, SELECTION_ARC_SIZE);
		g.drawBitmap(LEFT_MARGIN, TOP_MARGIN, checkBoxBitmap);
		g.setColor(this.mStyle.getLabelColor(this.isEnabled(), this.isFocused()));
		g.setFont(this.mStyle.getLabelFont(this.isEnabled()));
		g.drawText(mTextX, mTextY, getTitle());

	}

	public boolean eventKeyUp(char key, Event event) {
		if ('\r' == key) {
			// XOR with 1 turns 0 into 1 and 1 into 0, and the event is sent only after the new
			// value is stored.
			mValue ^= 1;
			this.sendEvent();
			this.invalidate();
			return true;
		} else
			return false;
	}

	public boolean eventWidgetUp(int key, Event event) {
		switch (key) {
		case -2: // widget pressed
			mValue ^= 1;
			this.sendEvent();
			this.invalidate();
			return true;

		default:
			return false;
		}
	}

	public CheckBox() {
		this(null);
	}

	public CheckBox(String title) {
		super(title);
		this.resize(0);
	}
}
