package danger.internal;

import danger.app.Event;
import danger.app.Listener;
import danger.system.Bitmaps;
import danger.ui.Bitmap;
import danger.ui.Control;
import danger.ui.Font;
import danger.ui.MenuItem;
import danger.ui.Pen;
import danger.ui.Rect;
import danger.ui.Style;
import danger.util.StringUtils;

import java.util.Vector;

public class ListBox extends Control
{
  private static final int FRAME_SIZE		= 2;		
  private static final int SHADOW_SIZE		= 1;		
  private static final int TOP_MARGIN		= 2;		
  private static final int FRAME_ARC_SIZE	= 5;
  private static final int SELECTION_ARC_SIZE	= 3;
  private static final int ITEM_GAP		= 2;		

  private boolean mMultiSelect;
  private boolean mActive;
  private boolean mEnablePrefixHilite;
  private int mTextOffset;
  private int mIndicatorWidth;
  private int mLineHeight;
  private int mDividerHeight;
  private int mNumDisplayLines;
  private int mCurrentSelection;
  private int mFlags;
  private Vector mItems;
  private Bitmap mCheckedIcon;

  private boolean mSuperFocusMode;
  private Listener mSelectionChangedEventListener;
  private int mSelectionChangedEventType;

  public void setMultiSelect(boolean value)
  {
    mMultiSelect = value;
  }

  public boolean isMultiSelect()
  {
    return mMultiSelect;
  }

  //
  // Classical controls methods
  //

  public void setSize(int width, int height)
  {
    if (getWidth() != width || getHeight() != height)
    {
      super.setSize(width, height);
      // Integer division, so a partial line at the bottom is never counted. A 50 pixel box with 12
      // pixel lines shows 4 lines.
      mNumDisplayLines = height / mLineHeight;
    }
  }

  public final void paint(Pen pen)
  {
    pen.setColor(getBackgroundColor());
    pen.fillRect(0, 0, getWidth(), getHeight());
    drawFrame(pen);
    drawItems(pen);
    if (isFocused()) { drawFocusBox(pen); }
  }

  //
  // Frame drawing methods
  //

  public void drawFrame(Pen pen)
  {
    Rect frame = getBounds();

    if (mSuperFocusMode)
    {
      // In super focus mode the frame is always drawn idle.
      drawIdleBox(pen, frame);
    }
    else if (getHasBorder())
    {
      if (isFocused())
      {
        drawFocusBox(pen, frame);
      }
      else
      {
        drawIdleBox(pen, frame);
      }
    }
  }

  public void drawItems(Pen pen)
  {
    Rect r = getBounds();

    Font menuFont = mStyle.getMenuFont(true);
    int checkMarkOffset = getCheckMarkOffset();

    pen.setFont(menuFont);

    int firstVisibleEntry = getFirstVisibleEntry();
    if (firstVisibleEntry < 0) firstVisibleEntry = 0;
    // One past the last index drawn, capped at the item count. Dividers are still counted as whole
    // lines here, even though they only advance by mDividerHeight.
    int lastVisibleEntry = firstVisibleEntry + mNumDisplayLines;
    if (lastVisibleEntry > mItems.size()) { lastVisibleEntry = mItems.size(); }

    r.top += FRAME_SIZE;
    r.top += TOP_MARGIN;
    r.bottom = r.top + mLineHeight;
    for (int i = firstVisibleEntry; i < lastVisibleEntry; i++)
    {
      MenuItem menuItem = (MenuItem)mItems.elementAt(i);

      // Divider?
      if (menuItem.isDivider())
      {
	pen.setColor(12303291);
	drawDivider(pen, r);
	r.translate(0, mDividerHeight);
	continue;
      }

      // Enabled?
      boolean enabled = !isItemDisabled(i);

      // Hilited?
      boolean selected = false;
      if (enabled && isMenuItemSelected(i)) selected = true;

      // Draw selection background
      if (selected) { drawSelection(pen, r); }

      // Draw Menu Item
      drawMenuItem(pen, r, menuItem, menuFont, checkMarkOffset, enabled, selected);

      r.translate(0, mLineHeight);
    }

    // Draw arrows to indicate off limits selection
    pen.setColor(0);

    // Reload the full bounds, because r was moved down one line per item in the loop above.
    getBounds(r);

    if (firstVisibleEntry != 0)
    {
      Style.drawArrow(pen, mStyle, r.left + (r.getWidth() - FRAME_ARC_SIZE) / 2, r.top + TOP_MARGIN, FRAME_ARC_SIZE, SELECTION_ARC_SIZE, false, 0);
    }

    // The lower arrow shows only when items remain below the window. The upper arrow above shows
    // only when the window does not start at item 0.
    if (mItems.size() != lastVisibleEntry)
    {
      Style.drawArrow(pen, mStyle, r.left + (r.getWidth() - FRAME_ARC_SIZE) / 2, r.bottom - SELECTION_ARC_SIZE - TOP_MARGIN, FRAME_ARC_SIZE, SELECTION_ARC_SIZE, false, 1);
    }
  }

  public void drawFocusBox(Pen pen)
  {
    // Hilite with frame color
    Rect frame = getBounds();
    pen.setColor(mStyle.getFrameColor(isFocused()));
    // The focus ring sits one shadow width outside the bounds. Its corners are left open, so it
    // reads as slightly rounded.
    frame.inset(-SHADOW_SIZE);
    frame.right--;
    frame.bottom--;
    pen.drawLine(frame.left + 1, frame.top, frame.right - 1, frame.top);
    pen.drawLine(frame.left, frame.top + 1, frame.left, frame.bottom - 1);
    pen.drawLine(frame.left + 1, frame.bottom, frame.right - 1, frame.bottom);
    pen.drawLine(frame.right, frame.top + 1, frame.right, frame.bottom - 1);

  }

  ////////////////////////////////////////
  //
  // drawMenuItem -- Draw one item with its check mark and shortcut.
  //
  void drawMenuItem(Pen pen, Rect r, MenuItem menuItem, Font font, int checkMarkOffset, boolean enabled, boolean selected)
  {
  
    // Compute some dimensions.
    int maxTextWidth = getWidth() - mTextOffset - FRAME_ARC_SIZE;

    // Draw text
    pen.setColor(mStyle.getLabelColor(enabled, selected));
    drawMenuText(pen, r.left + mTextOffset, r.top + font.getAscent(), menuItem.getTitle(), maxTextWidth, font, enabled);

    // Draw checked icon
    if (menuItem.isChecked())
    {
      int x = r.left + checkMarkOffset;
      int y = (r.top + r.bottom) / 2 - mCheckedIcon.getHeight() / 2;
      pen.drawBitmap(x, y, mCheckedIcon, selected);
    }

    // Draw shortcut text
    menuItem.drawShortcut(pen, mStyle, r.right, r.top, 2, selected);
  }

  //
  // drawMenuText -
  //     Truncates the label to fit the given width and draws it.
  //
  private final void drawMenuText(Pen pen,
  		      int left, int top,
    		      String label,
    		      int maxWidth,
    		      Font font,
    		      boolean menuEnabled)
  {
    // Truncate
    String truncation = StringUtils.truncate(label, maxWidth, font, 2);

    // Style and draw
    pen.setFont(mStyle.getMenuFont(menuEnabled));
    pen.drawText(left, top, truncation);
  }

  //
  //
  // drawDivider(Pen pen, Rect r) -- Draw divider bar
  //
  //
  void drawDivider(Pen pen, Rect r)
  {
    int left = r.left + FRAME_SIZE + ITEM_GAP;
    int right = r.right - (FRAME_ARC_SIZE + ITEM_GAP);
    int y = r.top + mDividerHeight / 2;
    pen.setColor(10066329);
    pen.drawLine(left, y, right, y);
  }

  //
  //
  // drawSelection() -- All selection are draw using this
  // function.  It allows for easy alteration of the graphics
  // were required.
  //
  //
  void drawSelection(Pen pen, Rect r)
  {
    // The selection background is drawn only while the list is popped up.
    if (!mActive) return;
    // The rect is narrowed for the fill and then restored, because the caller reuses the same Rect
    // for the following items.
    r.left += FRAME_SIZE;
    r.right -= FRAME_SIZE;
    pen.setColor(mStyle.getColor(30));
    pen.fillRoundRect(r, SELECTION_ARC_SIZE, SELECTION_ARC_SIZE);
    r.left -= FRAME_SIZE;
    r.right += FRAME_SIZE;
  }

  //
  //
  // getCheckmarkOffset() -- override!
  //
  //
  int getCheckMarkOffset()
  {
    return 2;
  }

  //
  //
  // getFirstVisibleEntry() -- override?
  //
  //
  int getFirstVisibleEntry()
  {
    int size = mItems.size();
    int i = 0;

    if (!mActive)
    {
      //
      //  If the list of items is not currently active or 'popped up'
      //  from clicking on a button, we need to make sure that some
      //  selection is visible.
      //
      for (int j = 0; j < size; j++) { if (isItemChecked(j)) { i = j; break; } }
      // Keep the checked item near the middle of the window; near the end, pin the window so the
      // last item fills the bottom line. With 10 items, 4 lines and item 8 checked, 8 + 2 >= 10
      // gives a first entry of 6. With fewer items than lines this goes negative, and drawItems
      // clamps it to 0.
      if ((i + mNumDisplayLines /2) >= size) { i = size - mNumDisplayLines; }
      return i;
    }

    //
    //  When the items are 'popped up', need to pick up either the
    //  first push position, or where the current selection moved to.
    //
    if (mCurrentSelection <= mNumDisplayLines / 2) { i = 0; }
    else if ((mCurrentSelection + mNumDisplayLines / 2) >= size)
    {
      i = size - mNumDisplayLines;
    }
    else
    {
      i = mCurrentSelection - mNumDisplayLines / 2;
    }

    return i;
  }

  //
  // Menu Item Management methods
  //

  public final boolean isItemDisabled(int pos)
  {
    MenuItem menuItem = getItemAt(pos);
    if (menuItem == null) { return false; }
    return menuItem.isDisabled();
  }

  ////////////////////////////////////////////////////////////////////////////////
  //
  // Event Management
  //

  public void takeFocus(boolean reverse)
  {
    super.takeFocus(reverse);
    if (!mSuperFocusMode)
    {
      // Entering forward starts the hilite at the top, and entering in reverse starts it at the
      // bottom. In super focus mode the selection is left as it was.
      mCurrentSelection = (!reverse) ? 0 : mItems.size() - 1;
      mActive = true;
    }
  }

  public void loseFocus()
  {
    // Clearing to -1 makes deactivate keep mValue unchanged.
    if (!mSuperFocusMode) { mCurrentSelection = -1; }
    super.loseFocus();
  }

  public boolean eventWidgetDown(int widget, Event event)
  {

    // Handle specific widgets

    switch(widget)
    {
      case -10:
      case -8:
      case -1:

        if (mActive)
        {
          if (advanceHilite(event.getWheelCount())) return true;
          // In super focus mode the event is consumed even if the
          // hilite did not move.
          if (mSuperFocusMode) return true;
        }
        break;

      case -6:

	if (mActive)
	{
	  if (reverseHilite(event.getWheelCount())) return true;
          // In super focus mode the event is consumed even if the
          // hilite did not move.
          if (mSuperFocusMode) return true;
	}
	break;

      case -12:

	if (mActive)
	{
	  selectLastEnabledItem();
	  return true;
	}
	break;
    }

    // Let the control look for shortcuts and handle navigation

    boolean handled = false;
    // In super focus mode, widgets this box does not handle are not passed up to Control, so the
    // event is reported as unhandled.
    if (!mSuperFocusMode) { handled = super.eventWidgetDown(widget, event); }

    return handled;
  }

  private final boolean dismissAndHandleButtonShortcut(char shortcut)
  {
    deactivate(false);
    return processShortcut(shortcut);
  }

  public boolean eventWidgetUp(int widget, Event event)
  {

    switch (widget)
    {

      // Hilighters

      case -10:
      case -1:
        if (mActive)
        {
          if (reverseHilite(event.getWheelCount())) return true;
          // See eventWidgetDown()
          if (mSuperFocusMode) return true;
        }
        break;

      // Activation

      case -2:
        if (mActive)
	{
	  select();
	  return true;
	}
	else
	{
	  // The first press of this widget only opens the box, starting at the committed value. A
	  // second press commits the hilited item through select().
	  mCurrentSelection = mValue;
	  mActive = true;
	  invalidate();
	}
        break;

      // When active, this case returns here. When inactive it falls through into -3, whose check
      // also fails, so it ends at the break.
      case -11:
	if (mActive)
	{
          selectFirstEnabledItem();
          return true;
        }
      case -3:
	if (mActive)
	{
	  if (mSuperFocusMode) { deactivate(false); return true; }
	}
        break;

      case -4:
	if (mActive)
	{
	  deactivate(false);
	  return true;
	}
        break;


      // Button shortcuts

      case -7:
        if (mActive)
        {
          return dismissAndHandleButtonShortcut('\004');
        }
        break;

      case -5:
        if (mActive)
        {
          return dismissAndHandleButtonShortcut('\003');
        }
        break;

      default:
        break;
    }

    // Let the control loook for shortcuts and handle navigation
    boolean handled = false;
    if (!mSuperFocusMode) { handled = super.eventWidgetUp(widget, event); }
    return handled;
  }

  public boolean eventKeyDown(char key, Event event)
  {
    if (mEnablePrefixHilite)
    {
      handlePrefixHilite(key);
      return true;
    }

    return false;
  }

  public boolean eventKeyUp(char key, Event event)
  {
    // Ignore unassigned shortcuts
    if (key < 1) return false;
 
    // Enter key
    if ('\r' == key)
    {
      if (!mActive)
      {
        mCurrentSelection = mValue;
        mActive = true;
      }
      else
      {
        select();
      }
      return true;
    }

    return processShortcut(key);
  }

  public boolean eventShortcut(char key, Event event)
  {
    processShortcut(key);
    return true;
  }

  // enablePrefixHilite() -- Enables feature that hilites the next
  // menu item starting with the character pressed.
  //
  public final void enablePrefixHilite(boolean value)
  {
    mEnablePrefixHilite = value;
  }
  
  private final void handlePrefixHilite(char key)
  {
    // Find start and stop of the shortcut range
    int size = mItems.size();
    int first = -1;
    int next = -1;

    // Find the last registered prefix; lowercase keys match either case
    boolean lowerCase = Character.isLowerCase(key);
    // A lowercase key is compared against lowercased titles, so it matches either case. An
    // uppercase key only matches titles that start with the same uppercase letter.
    if (lowerCase) { key = Character.toLowerCase(key); }
    // Scan from the end, so that first holds the last matching title. That is where the forward
    // search below wraps back to the earliest match.
    for (int i = size - 1; (i >= 0) && (first == -1); i--)
    {
      MenuItem menuItem = (MenuItem)mItems.elementAt(i);
      if (menuItem.isDivider()) { continue; }

      // charAt(0) assumes every non-divider title is non-empty.
      char prefix = menuItem.getTitle().charAt(0);
      if (lowerCase) { prefix = Character.toLowerCase(prefix); }
      if (prefix == key) { first = i; }
    }
    if (first == -1) { return; }

    // Advance hilite to the next registered prefix
    for (int i = 0; i < size; i++)
    {
      MenuItem menuItem = (MenuItem)mItems.elementAt(i);
      if (menuItem.isDivider()) { continue; }

      char prefix = menuItem.getTitle().charAt(0);
      if (lowerCase) { prefix = Character.toLowerCase(prefix); }
      if (prefix == key)
      {
        // Remember the earliest match in case we wrap around
        if (next == -1) next = i;

        // Should we advance the hilite?
        int adjustedPos = mCurrentSelection;
        // Take the first match after the current selection. If the selection is on or after the
        // last match, jump back to the earliest match.
        if (i > mCurrentSelection)
        {
          // If this is a later item, advance the hilite there.
          adjustedPos = i;
        }
        else if (i == first)
        {
          // If this is the last matching item, wrap around to the earliest one.
          adjustedPos = next;
        }

        // If nothing changed, keep looking at later matches. Listeners are notified only on a real
        // move.
        if (mCurrentSelection != adjustedPos)
        {
          mCurrentSelection = adjustedPos;
          invalidate();
          selectionChanged();
          return;
        }
      }
    }
  }

  // processShortcut() -- Look for the corresponding widget
  //
  private final boolean processShortcut(char key)
  {
    if (matchAndDispatchShortcut(key))
    {
      // A matched shortcut closes the box so its action runs with the popup dismissed. The base
      // matchAndDispatchShortcut never matches, so only subclasses that override it reach this.
      deactivate(true);
      return true;
    }
    return false;
  }

  // matchAndDispatchShortcut() -- Searches for a shortcut, and invokes
  // it if found, else does nothing.  Returns true if the shortcut was
  // found, else false.  
  //
  public boolean matchAndDispatchShortcut(char key)
  {
    return false;
  }
 
  // advanceHilite() -- Advance the hilite but
  // don't go over the end.
  //
  protected boolean advanceHilite(int delta)
  {
    int size = mItems.size();
    // Clamp the target into the list. On an empty list the upper bound is -1 and the loop below
    // never runs, so the selection is left unchanged.
    int pos = Math.clamp(mCurrentSelection + delta, 0, size - 1);
    int end = mCurrentSelection;
    // Scan forward to the first item that is neither a divider nor disabled. If none is found the
    // selection stays put and false is returned, so the caller may pass the event on.
    for (int i = pos; i < size; ++i)
    {
      MenuItem menuItem = (MenuItem)mItems.elementAt(i);
      if (!menuItem.isDivider() && !menuItem.isDisabled())
      {
	mCurrentSelection = i;
	break;
      }
    }

    boolean menuChanged = false;
    if (end != mCurrentSelection)  { menuChanged = true;  }

    if (menuChanged)
    {
      invalidate();
      selectionChanged();
    }
    return menuChanged;
  }

  // reverseHilite() -- Move the hilite back but
  // don't go past the start.
  //
  protected boolean reverseHilite(int delta)
  {
    // Mirror of advanceHilite: clamp, then scan backwards for a selectable item. If there is none,
    // the hilite does not move.
    int pos = Math.clamp(mCurrentSelection - delta, 0, mItems.size() - 1);
    int end = mCurrentSelection;
    for (int i = pos; i >= 0; --i)
    {
      MenuItem menuItem = (MenuItem)mItems.elementAt(i);
      if (!menuItem.isDivider() && !menuItem.isDisabled())
      {
	mCurrentSelection = i;
	break;
      }
    }

    boolean menuChanged = false;
    if (end != mCurrentSelection)  { menuChanged = true;  }

    if (menuChanged)
    {
      invalidate();
      selectionChanged();
    }
    return menuChanged;
  }

  // selectionChanged() -- The current selection changed, notify listeners.
  //
  private final void selectionChanged()
  {
    if (mSelectionChangedEventListener != null)
    {
      new Event(mSelectionChangedEventListener, mSelectionChangedEventType, 0).sendToTarget();
    }
  }

  // selectLastEnabeledItem() --
  //
  void selectLastEnabledItem()
  {
    for (int i = mItems.size() - 1; i >= 0; --i)
    {
      MenuItem menuItem = (MenuItem)mItems.elementAt(i);
      if (!menuItem.isDivider() && !menuItem.isDisabled())
      {
        mCurrentSelection = i;
        break;
      }
    }
    invalidate();
  }

  // selectFirstEnabledItem() --
  //
  void selectFirstEnabledItem()
  {
    int size = mItems.size();
    for (int i = 0; i < size; ++i)
    {
      MenuItem menuItem = (MenuItem)mItems.elementAt(i);
      if (!menuItem.isDivider() && !menuItem.isDisabled())
      {
        mCurrentSelection = i;
        break;
      }
    }
    invalidate();
  }

  // select() -- We have dismissied the popup, so take action
  // on the hilited item.
  //
  void select()
  {
    // Multi-select or single-select logic
    checkItem(mCurrentSelection);
    deactivate(false);

    invalidate();
    selectionChanged();
  }

  //
  //
  // setValue() -- change the current menu item selection
  //
  //
  public void setValue(int pos)
  {
    super.setValue(pos);
    mCurrentSelection = pos;
  }

  //
  //
  // deactivate() -- Deactivate the pop-up
  //
  //
  public final void deactivate(boolean close)
  {
    // -1 means nothing is hilited, so mValue keeps its previous committed value.
    if (-1 != mCurrentSelection) { mValue = mCurrentSelection; }
    mActive = false;
    invalidate();
  }

  //
  //
  // Menu Item Acessor methods
  //
  //
  
  //
  //
  // checkItem() -- Toggle the check icon is respect to the
  // mode we are in.
  //
  //
  public void checkItem(int pos)
  {
    MenuItem menuItem = getItemAt(pos);
    if (menuItem == null) { return; }

    // Single select: clicking an already checked item does nothing, so exactly one item stays
    // checked. Multi select toggles the item.
    if (!mMultiSelect)
    {
      if (!menuItem.isChecked())
      {
	uncheckAll();
	menuItem.check();
      }
    }
    else
    {
      if (!menuItem.isChecked())
      {
	menuItem.check();
      }
      else
      {
	menuItem.uncheck();
      }
    }
  }


  //
  //
  // Menu item utility methods
  //
  //
  public final MenuItem getItemAt(int pos)
  {
    if (pos < 0) return null; 
    if (pos >= mItems.size()) return null;
    return (MenuItem)mItems.elementAt(pos);
  }

  boolean isMenuItemSelected(int pos)
  {
    boolean selected = false;
    if (mActive && pos == mCurrentSelection)
    {
      selected = true;
    }
    return selected;
  }

  public final boolean isItemChecked(int pos)
  {
    MenuItem menuItem = getItemAt(pos);
    if (menuItem == null) { return false; }
    return menuItem.isChecked();
  }

  public final void uncheckAll()
  {
    int mSize = mItems.size();
    for (int i = 0; i < mSize; ++i)
    {
      MenuItem menuItem = (MenuItem)mItems.elementAt(i);
      if (menuItem.isChecked())  { menuItem.uncheck(); }
    }
  }

  public final MenuItem addItem(String title)
  {
    return addItem(new MenuItem(title));
  }

  public MenuItem addItem(MenuItem menuItem)
  {
    mItems.addElement(menuItem);
    // The first item added becomes the value, replacing the -1 that means an empty list.
    if (-1 == mValue) { mValue = 0; }
    return menuItem;
  }

  public final void removeAllItems()
  {
    mItems.removeAllElements();
    // -1 marks "no value" for an empty list. addItem restores it to 0 on the next add.
    mValue = -1;
  }

  public int itemCount()
  {
    return mItems.size();
  }

  // setSuperFocusMode() -- Enables or disables super focus mode.  See eventWidgetDown().
  //
  public void setSuperFocusMode(boolean value)
  {
    mSuperFocusMode = value;
  }

  // setSelectionChangedEvent() -- Sets the listener and event type
  // sent when the selection changes.
  //
  public void setSelectionChangedEvent(Listener l, int eventType)
  {
    mSelectionChangedEventListener = l;
    mSelectionChangedEventType = eventType;
  }

  private final void initSuperFocusMode()
  {
    mSuperFocusMode = true;
  }

  //
  //
  // Constructor
  //
  //
  public ListBox()
  {
    // Super focus mode is on by default. It must be turned off with setSuperFocusMode for focus
    // and navigation to behave normally.
    initSuperFocusMode();

    Font menuFont = mStyle.getMenuFont(true);
    mItems = new Vector();
    // One extra pixel of leading is added between lines.
    mLineHeight = 1 + menuFont.getAscent() + menuFont.getDescent();
    mDividerHeight = ITEM_GAP;
    mCheckedIcon = Bitmaps.get(BitmapIDs.ID_CHECK_MARK);
    mIndicatorWidth = mCheckedIcon.getWidth();
    // Text starts after the check mark's offset, its width and a one pixel gap.
    mTextOffset = getCheckMarkOffset() + mIndicatorWidth + 1;

    setHasBorder(true);
  }
}
