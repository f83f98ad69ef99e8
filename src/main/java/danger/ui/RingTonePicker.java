/*
 * Shows the chosen ring tone as a closed popup and lets the user pick another from menus built
 * from ToneGallery groups, filtered by mGroupFilter and mRights. The item list is rebuilt in the
 * popup's onEnter. Highlighting a tone restarts a preview timer, and when it fires the highlighted
 * tone plays through PreviewTone. Choosing an item delivers RING_TONE_PICKER_SELECT_RING_TONE with
 * a RingToneObject, which replaces mRingToneObject. On entry, restoreSelection marks the current
 * tone and records mGroupIdx and mItemIdx; EVENT_MENU_SHOWN then starts a second timer that opens
 * that group's submenu at that item. Leaving the menu or losing focus stops both the timer and the
 * preview.
 */
package danger.ui;

import danger.app.Event;
import danger.app.SystemEventIds;
import danger.app.Timer;
import danger.audio.Meta;
import danger.audio.PreviewTone;
import danger.audio.RingToneObject;
import danger.audio.ToneGallery;
import danger.system.Strings;
import danger.util.StringUtils;

import java.util.Vector;

public class RingTonePicker extends Control {
	/**
	 * Matches the delay that initFields passes as a literal to the preview Timer.
	 */
	static final int TIME_BEFORE_PLAYBACK = 700;
	static final int MIN_PICKER_WIDTH = 70;
	static final int DEFAULT_PICKER_WIDTH = 200;
	/**
	 * Timer ids travel as the Integer argument of each Timer and are dispatched in receiveTimer,
	 * which tests the literals 1 and 2.
	 */
	private static final int TIMER_PREVIEW = 1;
	private static final int TIMER_SHOW_ITEM_MENU = 2;
	RingTonePopupMenu mPopupMenu;
	Timer mPreviewTimer;
	RingToneObject mPreviewRingToneObject;
	RingToneObject mRingToneObject;
	/**
	 * A bitmask passed to every ToneGallery query; bits 1 and 2 also pick the preview stream in
	 * startPreview. mRights is passed alongside it.
	 */
	int mGroupFilter;
	int mRights;
	/**
	 * Written by restoreSelection and read by showItemMenu; they keep their previous values when
	 * the current tone is not found.
	 */
	private int mGroupIdx;
	private int mItemIdx;

	/**
	 * Adds the popup as a child, then runs layout, which sizes it. The single none item stands in
	 * until initializePopupMenu rebuilds the list.
	 */
	void initialize() {
		this.mGroupFilter = 138;
		this.mRights = 0;
		this.mPopupMenu = new RingTonePopupMenu(this, this);
		this.mPopupMenu.setAutoHideIfIdle(false);
		this.addChild(this.mPopupMenu);
		this.mPopupMenu.show();
		this.layout();
		this.mPopupMenu.addItem(Strings.get(-9166), SystemEventIds.RING_TONE_PICKER_SELECT_RING_TONE, 0, newNoneRingTone(), this);
	}

	public void initFromResource() {
		this.removeAllChildren();
		this.initialize();
	}

	/**
	 * Returns null when the group has no names under the current filter and rights, so callers
	 * skip that group. Each item's event argument and user data are the same RingToneObject.
	 */
	Menu createSubmenuForGroup(String groupName) {
		Menu menu = null;
		Vector names = ToneGallery.getNamesFromGroup(groupName, this.mGroupFilter, this.mRights);
		int count = names.size();
		if (count > 0) {
			menu = new RingTonePickerSubMenu(this, this);
			menu.setAutoHideIfIdle(false);

			for (int i = 0; i < count; ++i) {
				String name = (String) names.elementAt(i);
				int toneId = ToneGallery.getIDFromNameAndGroup(name, groupName);
				RingToneObject tone = new RingToneObject(toneId);
				MenuItem item = menu.addItem(name, SystemEventIds.RING_TONE_PICKER_SELECT_RING_TONE, 0, tone, this);
				// The RING_TONE_PICKER_MENU_SELECTION_CHANGED handler reads this user data to choose the tone to preview.
				item.setUserData(tone);
				menu.setSelectionChangedListener(this, SystemEventIds.RING_TONE_PICKER_MENU_SELECTION_CHANGED);
			}
		}

		return menu;
	}

	/**
	 * Rebuilds the list as: none item, divider, then one submenu entry per non-empty group in
	 * gallery order. The group named by Strings.get(-9096) is held back.
	 */
	void initializePopupMenu() {
		int hasLastGroup = 0;
		Vector groupNames = ToneGallery.getGroupNames(this.mGroupFilter, this.mRights);
		int groupCount = groupNames.size();
		this.mPopupMenu.removeAllItems();
		this.mPopupMenu.addItem(Strings.get(-9166), SystemEventIds.RING_TONE_PICKER_SELECT_RING_TONE, 0, newNoneRingTone(), this);
		this.mPopupMenu.addDivider();
		String lastGroupName = Strings.get(-9096);

		// This group is listed last, after a divider
		for (int i = 0; i < groupCount; ++i) {
			String groupName = (String) groupNames.elementAt(i);
			if (!groupName.equals(lastGroupName)) {
				Menu subMenu = this.createSubmenuForGroup(groupName);
				if (subMenu != null) {
					MenuItem item = this.mPopupMenu.addItem(groupName);
					item.addSubMenu(subMenu);
				}
			} else {
				// Only records that the deferred group exists; its submenu is built after the
				// loop.
				hasLastGroup = 1;
			}
		}

		if (hasLastGroup != 0) {
			Menu lastSubMenu = this.createSubmenuForGroup(lastGroupName);
			if (lastSubMenu != null) {
				this.mPopupMenu.addDivider();
				MenuItem lastItem = this.mPopupMenu.addItem(lastGroupName);
				lastItem.addSubMenu(lastSubMenu);
			}
		}

	}

	/**
	 * Takes effect at the next rebuild of the menu; the current items are not changed.
	 */
	public void setGroupFilter(int groupFilter) {
		this.mGroupFilter = groupFilter;
	}

	/**
	 * ORs in bits and never clears existing ones.
	 */
	public void addToGroupFilter(int groupFilter) {
		this.setGroupFilter(this.mGroupFilter | groupFilter);
	}

	public int getGroupFilter() {
		return this.mGroupFilter;
	}

	public void setRights(int rights) {
		this.mRights = rights;
	}

	public void addToRights(int rights) {
		this.setRights(this.mRights | rights);
	}

	public int getRights() {
		return this.mRights;
	}

	public void setWidth(int width) {
		this.setSize(width, this.getHeight());
	}

	public void setHeight(int height) {
		this.setSize(this.getWidth(), height);
	}

	/**
	 * Clamps the width to at least 70 and the height to at least the popup's height, then
	 * stretches the popup. Example: setSize(50, 0) gives width 70 and the popup's height.
	 */
	public void setSize(int width, int height) {
		if (width < 70) {
			width = 70;
		}

		if (height < this.mPopupMenu.getHeight()) {
			height = this.mPopupMenu.getHeight();
		}

		super.setSize(width, height);
		this.layout();
	}

	/**
	 * Pins the popup at the origin across the full width of the picker.
	 */
	void layout() {
		int width = this.getWidth();
		int height = this.getHeight();
		height = 0;
		this.mPopupMenu.setPosition(0, 0);
		this.mPopupMenu.setWidth(width);
	}

	private static final RingToneObject newDefaultRingTone(int groupFilter) {
		return new RingToneObject(Meta.createDefaultToneID(groupFilter), groupFilter);
	}

	/**
	 * An id of 0 is the "none" convention tested by isRingToneNone.
	 */
	private static final RingToneObject newNoneRingTone() {
		return new RingToneObject(0, 0);
	}

	private static final boolean isRingToneNone(RingToneObject tone) {
		boolean none = false;
		if (tone != null && tone.getID() == 0) {
			none = true;
		}

		return none;
	}

	/**
	 * "None" counts as valid even though it is not installed; null is invalid.
	 */
	private static final boolean isRingToneValid(RingToneObject tone) {
		if (isRingToneNone(tone)) {
			return true;
		} else {
			boolean valid = false;
			if (tone != null && Meta.isInstalled(tone)) {
				valid = true;
			}

			return valid;
		}
	}

	/**
	 * Converts meta ids back to gallery ids, the same conversion restoreSelection uses, so names
	 * and indices line up.
	 */
	private static final int getRingToneId(RingToneObject tone) {
		int id = tone.getID();
		if (Meta.isMetaID(id)) {
			id = Meta.getIDFromResourceID(id);
		}

		return id;
	}

	/**
	 * Null becomes a none tone. An invalid tone is replaced by the default for the current filter.
	 * An equal valid tone returns early with no repaint; otherwise tone.clone() is stored rather
	 * than the caller's object.
	 */
	public void setRingTone(RingToneObject tone) {
		if (tone == null) {
			tone = new RingToneObject(0);
		}

		if (!isRingToneValid(tone)) {
			this.mRingToneObject = newDefaultRingTone(this.mGroupFilter);
		} else {
			if (this.mRingToneObject != null && this.mRingToneObject.equals(tone)) {
				return;
			}

			this.mRingToneObject = (RingToneObject) tone.clone();
		}

		this.invalidate();
	}

	/**
	 * Stops any preview first, so reading the choice ends playback.
	 */
	public RingToneObject getRingTone() {
		this.stopPreview();
		return this.mRingToneObject == null ? new RingToneObject(0) : (RingToneObject) this.mRingToneObject.clone();
	}

	/**
	 * Stopping before starting restarts the full delay on each highlight change, so only a tone
	 * left highlighted for the whole delay plays.
	 */
	private final void startTonePlaybackTimer() {
		this.stopTonePlaybackTimer();
		this.mPreviewTimer.start();
	}

	private final void stopTonePlaybackTimer() {
		this.mPreviewTimer.stop();
	}

	/**
	 * The stream defaults to 2, bit 1 selects 3 and bit 2 selects 0. Bit 2 is tested last, so it
	 * wins: a filter of 3 gives stream 0.
	 */
	private final void startPreview() {
		int stream = 2;
		this.stopPreview();
		if ((this.mGroupFilter & 1) == 1) {
			stream = 3;
		}

		if ((this.mGroupFilter & 2) == 2) {
			stream = 0;
		}

		PreviewTone.play(this.mPreviewRingToneObject, null, stream);
	}

	public void stopPreview() {
		PreviewTone.stop();
	}

	public boolean receiveEvent(Event event) {
		boolean handled = false;
		switch (event.type) {
			case SystemEventIds.RING_TONE_PICKER_MENU_SELECTION_CHANGED:
				// An item with no user data, such as a group entry or the none item, stops the
				// timer and the preview instead of queuing one.
				this.mPreviewRingToneObject = (RingToneObject) ((MenuItem) event.argument).getUserData();
				if (this.mPreviewRingToneObject != null) {
					this.startTonePlaybackTimer();
				} else {
					this.stopTonePlaybackTimer();
					this.stopPreview();
				}

				handled = true;
				break;
			case SystemEventIds.RING_TONE_PICKER_MENU_LOST_FOCUS:
				this.stopTonePlaybackTimer();
				this.stopPreview();
				handled = true;
				break;
			case SystemEventIds.RING_TONE_PICKER_SELECT_RING_TONE:
				this.stopTonePlaybackTimer();
				this.stopPreview();
				// Stores the event argument as it stands; drawClosedMenu replaces an invalid
				// non-none tone with the default when painting.
				this.mRingToneObject = (RingToneObject) event.argument;
				handled = true;
				this.invalidate();
				break;
			case Event.EVENT_TIMER:
				this.receiveTimer(((Integer) event.argument).intValue());
				handled = true;
				break;
			case Event.EVENT_MENU_SHOWN:
				// Reacts only to this picker's own popup; events left unhandled fall through to
				// super.receiveEvent.
				if (event.argument == this.mPopupMenu) {
					(new Timer(200, false, this, new Integer(2))).start();
					handled = true;
				}
		}

		return handled ? true : super.receiveEvent(event);
	}

	private final void receiveTimer(int timerId) {
		switch (timerId) {
			case 1:
				this.startPreview();
				break;
			case 2:
				this.mPopupMenu.showItemMenu();
		}

	}

	/**
	 * Must run before initialize, which (unlike setWidth) does not depend on it. The tone starts
	 * as none.
	 */
	private final void initFields() {
		this.mPreviewTimer = new Timer(700, false, this, new Integer(1));
		this.mRingToneObject = new RingToneObject(0);
	}

	public RingTonePicker() {
		this.initFields();
		this.initialize();
		// Runs after initialize because setSize reads the popup's height.
		this.setWidth(200);
	}

	static class RingTonePickerSubMenu
			extends Menu {
		private RingTonePicker mParent;
		final RingTonePicker mPicker;

		/**
		 * Sends LOST_FOCUS to the window, and receiveEvent answers it by stopping the timer and
		 * the preview.
		 */
		public void onExit() {
			this.mParent.sendEventToWindow(new Event(this.mParent, SystemEventIds.RING_TONE_PICKER_MENU_LOST_FOCUS));
		}

		public RingTonePickerSubMenu(RingTonePicker picker, RingTonePicker parent) {
			super("");
			this.mPicker = picker;
			this.mParent = parent;
			this.enablePrefixHilite(true);
		}
	}

	static class RingTonePopupMenu
			extends PopupMenu {
		private RingTonePicker mParent;
		final RingTonePicker mPicker;

		/**
		 * Scans the top-level items, treating each non-divider title as a group name, and
		 * re-queries that group's names under the same filter and rights. The first id equal to
		 * the current tone's id is marked. Position j in the name list equals the submenu position
		 * because createSubmenuForGroup adds the names in the same order.
		 */
		void restoreSelection() {
			if (this.mParent.mRingToneObject != null) {
				int groupIdx = -1;
				int itemIdx = -1;
				int itemCount = this.itemCount();

				for (int i = 0; i < itemCount; ++i) {
					MenuItem item = this.getItem(i);
					if (!item.isDivider()) {
						String title = item.getTitle();
						Vector names = ToneGallery.getNamesFromGroup(title, this.mPicker.mGroupFilter, this.mPicker.mRights);
						int nameCount = names.size();

						for (int j = 0; j < nameCount; ++j) {
							int toneId = ToneGallery.getIDFromNameAndGroup((String) names.elementAt(j), title);
							int currentId = this.mParent.mRingToneObject.getID();
							if (Meta.isMetaID(currentId)) {
								currentId = Meta.getIDFromResourceID(currentId);
							}

							if (toneId == currentId) {
								groupIdx = i;
								itemIdx = j;
								item.getSubMenu().getItem(j).mark();
								break;
							}
						}

						// Stops at the first group holding a match.
						if (groupIdx >= 0 || itemIdx >= 0) {
							break;
						}
					}
				}

				// The indices are stored only when a match was found.
				if (groupIdx >= 0 && itemIdx >= 0) {
					this.selectItem(groupIdx);
					this.mPicker.mGroupIdx = groupIdx;
					this.mPicker.mItemIdx = itemIdx;
				}

			}
		}

		void showItemMenu() {
			// Does nothing unless the current tone reports itself valid; otherwise it moves the
			// submenu selection to the remembered indices.
			if (this.mPicker.mRingToneObject != null && this.mPicker.mRingToneObject.isValid()) {
				this.mOpenWindow.select();
				MenuItem groupItem = this.getItem(this.mPicker.mGroupIdx);
				Menu subMenu = groupItem.getSubMenu();
				if (subMenu != null) {
					subMenu.getItem(this.mPicker.mItemIdx);
					subMenu.selectItem(this.mPicker.mItemIdx);
				}
			}

		}

		public boolean eventKeyUp(char c, Event event) {
			// Return enters the menu and restores the selection. Every key-up returns true, so
			// none reaches super.
			if ('\r' == c) {
				this.enterMenu();
				this.restoreSelection();
			}

			return true;
		}

		public boolean eventWidgetUp(int widget, Event event) {
			switch (widget) {
				// The -2 widget behaves like Return; every other widget goes to super.
				case -2:
					this.enterMenu();
					this.restoreSelection();
					return true;
				default:
					return super.eventWidgetUp(widget, event);
			}
		}

		protected void onEnter() {
			this.mPicker.initializePopupMenu();
		}

		/**
		 * Stops the pending timer and the preview before the base exit runs.
		 */
		protected void onExit() {
			this.mPicker.stopTonePlaybackTimer();
			this.mPicker.stopPreview();
			super.onExit();
		}

		public void loseFocus() {
			this.mParent.sendEventToWindow(new Event(this.mParent, SystemEventIds.RING_TONE_PICKER_MENU_LOST_FOCUS));
			super.loseFocus();
		}

		public void drawClosedMenu(Pen pen) {
			Rect bounds = this.getBounds();
			Font labelFont = this.mStyle.getLabelFont(this.isEnabled());
			Style.drawRoundedBox(pen, this.mStyle, bounds.left, bounds.top, bounds.right, bounds.bottom, this.isEnabled(), this.isFocused(), 5, true);
			int left = bounds.left;
			// The text area loses 3 + 7 pixels here and 8 more for the left inset: a width of 200
			// leaves 182.
			int textWidth = this.getWidth() - 3 - 7;
			// Reads isNone before the validity check, which may swap in a default tone. A none
			// tone is never replaced.
			boolean isNone = RingTonePicker.isRingToneNone(this.mParent.mRingToneObject);

			String label;
			if (!RingTonePicker.isRingToneValid(this.mParent.mRingToneObject) && !isNone) {
				this.mParent.mRingToneObject = RingTonePicker.newDefaultRingTone(this.mPicker.mGroupFilter);
			}

			if (isNone) {
				label = Strings.get(-9166);
			} else {
				label = ToneGallery.getNameFromID(RingTonePicker.getRingToneId(this.mParent.mRingToneObject));
			}

			int textLeft = left + 8;
			textWidth -= 8;
			String truncated = StringUtils.truncate(label, textWidth, labelFont, 2);
			pen.setColor(this.mStyle.getLabelColor(this.isEnabled(), this.isFocused()));
			pen.setFont(labelFont);
			// Centers the baseline: a height of 20 with an ascent of 10 gives y = 10 + 5 - 1 = 14.
			pen.drawText(textLeft, this.getHeight() / 2 + labelFont.getAscent() / 2 - 1, truncated);
			this.drawPopupArrows(pen, bounds);
		}

		public RingTonePopupMenu(RingTonePicker picker, RingTonePicker parent) {
			super("");
			this.mPicker = picker;
			this.mParent = parent;
			this.setAutoHideIfIdle(false);
			this.setHandleClosedPrefixSelection(false);
			// Selection changes go to the picker's receiveEvent as
			// RING_TONE_PICKER_MENU_SELECTION_CHANGED.
			this.setSelectionChangedListener(parent, SystemEventIds.RING_TONE_PICKER_MENU_SELECTION_CHANGED);
		}
	}
}
