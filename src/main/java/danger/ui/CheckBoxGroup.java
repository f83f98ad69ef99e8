package danger.ui;

import danger.app.Event;
import danger.app.Listener;
import danger.util.StringUtils;

/**
 * Displays a group of checkboxes on the screen.
 * 
 */
public class CheckBoxGroup extends Control {
	public static final int DEFAULT_SPACING = 0;

	public void setCheckBoxLabels(String title, String[] labels, int[] values, int[] ids, int spaceBetween) {
		// The 5px inset matches the shift that onSetHasBorder applies when a border is toggled.
		final int inset = this.getHasBorder() ? 5 : 0;

		int yPos = inset;
		int maxWidth = 0;
		Font font = this.mStyle.getLabelFont(true);

		// If we have a title, set it and add some room below it
		if (!StringUtils.isEmpty(title)) {
			this.setTitle(title);
			// A title adds 7px above the first box. The starting width is the title width plus 2,
			// so the group is never narrower than its title.
			yPos += 7;
			maxWidth = font.getWidth(title);
			maxWidth += 2;
		}

		for (int counter = 0; counter < labels.length; counter++) {
			CheckBox checkBox = new CheckBox(labels[counter]);
			if (checkBox.getWidth() > maxWidth)
				maxWidth = checkBox.getWidth();

			// When ids is given, it needs at least labels.length entries.
			if (null != ids)
				this.addChild(checkBox, ids[counter]);
			else
				this.addChild(checkBox);
			checkBox.setPosition(5, yPos);
			checkBox.show();

			// values may be shorter than labels; boxes without an entry keep their default value.
			if (null != values && counter < values.length) {
				if (values[counter] == 0)
					checkBox.setValue(0);
				else
					checkBox.setValue(1);
			}

			yPos += checkBox.getHeight();
			yPos += spaceBetween;
		}
		// This drops the spacing added after the last box. With no labels, yPos ends up below its
		// start by spaceBetween.
		yPos -= spaceBetween;

		int numKids = this.childCount();
		// Second pass: every child is cast to CheckBox and widened to the widest, so their
		// backgrounds line up.
		for (int counter = 0; counter < numKids; counter++) {
			CheckBox checkBox2 = (CheckBox) this.getChildAt(counter);
			checkBox2.resize(maxWidth);
		}

		// 5px on each side horizontally. The height already holds the top inset, and the bottom
		// inset is added here.
		this.setSize(5 + maxWidth + 5, yPos + inset);
	}

	public CheckBoxGroup() {
	}

	/**
	 * Create a checkbox group with labels, but no default values or events
	 * 
	 * see documentation of constructor with spaceBetween.
	 */
	public CheckBoxGroup(String title, String[] labels) {
		this(title, labels, null, DEFAULT_SPACING);
	}

	/**
	 * Create a checkbox group with labels and default values, but no events.
	 * 
	 * see documentation of constructor with events and spaceBetween.
	 */
	public CheckBoxGroup(String title, String[] labels, int[] values, int spaceBetween) {
		this(title, labels, values, null, spaceBetween);
	}

	/**
	 * Create a checkbox group with labels, default values, and events
	 * <p>
	 * Labels and ids *must* have the same number of entries.
	 * 
	 * @param title
	 *            The title of the checkbox group. defers to setCheckBoxLabels
	 * @param labels
	 *            must be a valid array
	 * @param values
	 *            each value maps to the value of the corresponding checkbox
	 * @param ids
	 *            each entry maps to the id of the corresponding checkbox
	 * @param spaceBetween
	 *            gives the space between the checkboxes, in pixels.
	 */
	public CheckBoxGroup(String title, String[] labels, int[] values, int[] ids, int spaceBetween) {
		this.setCheckBoxLabels(title, labels, values, ids, spaceBetween);
	}

	public void onSetHasBorder(boolean hasBorder) {
		super.onSetHasBorder(hasBorder);

		int xMove;
		int yMove;

		// Adding a border shifts every child by 5px and grows the size by 10 each way. Removing it
		// does the reverse.
		if (hasBorder) {
			xMove = 5;
			yMove = 5;
		} else {
			xMove = -5;
			yMove = -5;
		}

		int numItems = this.childCount();
		int counter;
		for (counter = 0; counter < numItems; counter++) {
			View child = this.getChildAt(counter);
			child.moveBy(xMove, yMove);
		}

		this.setSize(this.getWidth() + (2 * xMove), this.getHeight() + (2 * yMove));
	}

	/**
	 * Handle a keyboard event sent to this widget.
	 * 
	 * @param key
	 *            The { @link Event}code that indicates which key was released
	 * @param ev
	 *            The event being passed to the view
	 * 
	 * @return true if the event was processed by this view, false if not
	 */
	public boolean eventKeyUp(char key, Event ev) {
		// Ignore invalid keys
		if (key < 0x01)
			return (false);

		if ('\r' == key) {
			// The focused child is toggled and sends its own event; this expects a focused
			// CheckBox child.
			CheckBox checkBox = (CheckBox) this.getFocusedChild();
			if (checkBox.getValue() == 0)
				checkBox.setValue(1);
			else
				checkBox.setValue(0);
			checkBox.sendEvent();
			invalidate();
			return true;
		} else
			return false;
	}

	public boolean eventWidgetUp(int key, Event event) {
		switch (key) {
		case -2: // widget pressed
			CheckBox checkBox = (CheckBox) this.getFocusedChild();
			if (checkBox.getValue() == 0)
				checkBox.setValue(1);
			else
				checkBox.setValue(0);
			checkBox.sendEvent();
			invalidate();
			return true;

		default:
			return super.eventWidgetUp(key, event);
		}
	}

	public void paint(Pen g) {
		Rect border = this.getBounds();

		g.push();
		g.setColor(this.getBackgroundColor());
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		if (this.getHasBorder()) {
			if (this.isFocused())
				drawFocusBox(g, border);
			else
				drawIdleBox(g, border);
		}

		g.pop();

		this.paintChildren(g);
	}

	public void takeFocus(boolean byTabbing) {
		super.takeFocus(byTabbing);
		// pass the focus
		if (byTabbing)
			this.setFocusedChild(this.getChildAt(0));
		else
			this.setFocusedChild(this.getChildAt(this.childCount() - 1));
	}

	public void loseFocus() {
		super.loseFocus();

		// mark no child as focused
		this.setFocusedChild(null);
	}

	public boolean keepRectInView(View caller, Rect newViewableBounds) {
		if (this.isFocused()) {
			View parent = this.getParent();
			if (parent != null) {
				// The rect is moved into the parent's coordinates before it is passed up.
				newViewableBounds.translate(this.getLeft(), this.getTop());
				return parent.keepRectInView(caller, newViewableBounds);
			}
		}
		return super.keepRectInView(caller, newViewableBounds);
	}

	public Rect getInterestingRect(Rect interestingRect) {
		View child = getFocusedChild();
		child.getBounds(interestingRect);
		// The child's bounds are offset by its position within the group.
		interestingRect.translate(child.getLeft(), child.getTop());
		return interestingRect;
	}

	public int getItemValue(int index) {
		CheckBox checkBox = (CheckBox) this.getChildAt(index);
		// An index with no child gives 0.
		if (null != checkBox)
			return checkBox.getValue();
		return 0;
	}

	public int getValueOfItemWithID(int itemID) {
		CheckBox checkBox = (CheckBox) this.getChildWithID(itemID);
		if (null != checkBox)
			return checkBox.getValue();
		return 0;
	}

	public void setItemValue(int index, int newValue) {
		CheckBox checkBox = (CheckBox) this.getChildAt(index);
		if (null != checkBox) {
			checkBox.setValue(newValue);
		}
	}

	public void setValueOfItemWithID(int itemID, int newValue) {
		CheckBox checkBox = (CheckBox) this.getChildWithID(itemID);
		if (null != checkBox) {
			checkBox.setValue(newValue);
		}
	}

	public void setItemEvent(int index, Listener listener, int type) {
		CheckBox checkBox = (CheckBox) this.getChildAt(index);
		if (null != checkBox) {
			checkBox.setEvent(listener, type);
		}
	}

}
