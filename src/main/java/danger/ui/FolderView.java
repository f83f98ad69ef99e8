package danger.ui;

import danger.app.Event;
import danger.audio.Meta;
import danger.util.Collections;
import danger.util.Folder;
import danger.util.StringUtils;

import java.util.Comparator;
import java.util.Vector;

/**
 * FolderView displays a list of folders that can be opened and closed.
 * An open folder shows its items on the lines below it.
 */
public class FolderView extends Container
{
        public static final int COLUMN_GAP = 2;
        static final int CONTEXT_LINES = 2;
        static final int BORDER_SIZE = 2;
protected int mLineHeight;

    //  mFolders is Vector<Folder>
protected Vector mFolders;

protected int mNumDisplayLines;
protected boolean mHasBorder;
public Font mFontPlain;
public Font mFontBold;
public int mAscent;

protected Rect mSelectionRect;

    //  Index into mFolders
protected int mCurrentFolder;

    //  Index into mFolders.get(mCurrentFolder); -1 == the folder itself.
protected int mCurrentItem;

    //  The first visible line.
private int mFirstVisible;

    //  Variables used for saving and restoring the selection by the
    //      recordSelection and restoreSelection methods.
private Object mSavedSelection;        //  Used to recover the index
private Folder mSavedFolder;           //  Used to see if mSavedSelection is in the current folder
private int mSavedFolderNum;           //  Used to restore the current folder pointer
private int mSavedItemNum;             //  Used to restore the current item pointer
private int mSavedVisibleItemsAbove;   //  The visible entries in the display above the current selection.

private boolean mHasScrollbar;
private Scrollbar mScrollbar;

  /**
   * Create a new, empty folder in this view with the specified title.  It
   * is added to the end of the list of folders in the FolderView.
   * @param folderTitle The name of the new folder.
   * @return A reference to the new folder that was created.
   */
  public Folder createFolder(String folderTitle)
  {
    return(addFolder(new Folder(folderTitle)));
  }
  
  /**
   * Add the specified folder to the folder list.  It will be added to the
   * end of the list.  If you want to add a folder when there is already a
   * folder in the view with that name it will not be added.
   * @param folder The folder to add to the list of folders
   * @return If a folder with that name already exists then the return value
   * is a reference to that folder.  If no folder with that name is
   * in the list already then a reference to folder is returned.  null is
   * returned if you pass in a null folder reference.
   */
  public Folder addFolder(Folder folder)
  {
    if (folder == null)
      return(null);
    // Titles are compared without regard to case, so "Inbox" and "inbox" count as the same folder
    // and the duplicate is not added.
    Folder ret = getFolder(folder.getTitle());
    if (ret == null)
    {
      folder.setView(this);
      mFolders.addElement(folder);
      // The first folder added becomes the selection.
      if (-1 == mCurrentFolder)
        mCurrentFolder = 0;
      ret = folder;
    }
    adjustActionMenuState();
    invalidate();
    return ret;
  }

  /**
   * Remove all folders from the FolderView.  All Folders and their entries
   * are removed.  There is no return value.
   */
  public void removeAll()
  {
    mFolders = new Vector();
    mCurrentFolder = -1;
    mCurrentItem = -1;
    invalidate();
  }

  /**
   * Remove folder with the specified title from the view.
   * @param folderTitle The name of the folder to remove
   * @return Removed folder or null if the title did not match any existing
   * folder.
   */
  public Folder removeFolder(String folderTitle)
  {
    return(removeFolder(getFolderIndex(folderTitle)));
  }

  /**
   * Remove the folder at the specified index in the folder list.  If the index
   * is negative, too big or the folder list is empty then no folder is removed
   * and the return value is null.
   * @param folderIndex The index of the folder to remove.
   * @return The deleted folder object.
   */
  public Folder removeFolder(int folderIndex)
  {
    if (folderIndex < 0)
      return(null);

    int count = mFolders.size();
    if (folderIndex >= count)
      return(null);

    // Removing a folder before the current one shifts the current index down by one so the same
    // folder stays selected.
    if (folderIndex < mCurrentFolder)
      mCurrentFolder--;
    else if (folderIndex == mCurrentFolder)
    {
      if (1 == count)
      {
        mCurrentFolder = -1;
        mCurrentItem = -1;
      }
      else if (mCurrentFolder == (count - 1))
      {
        mCurrentFolder--;
        mCurrentItem = -1;
      }
    }
    Folder folderEntry = (Folder)mFolders.elementAt(folderIndex);
    mFolders.removeElementAt(folderIndex);
    // setSelection clamps the item index against whichever folder now sits at mCurrentFolder.
    setSelection(mCurrentFolder, mCurrentItem);
    invalidate();
    return(folderEntry);
  }

  /**
   * Remove an item from a folder.  If the item is removed from the current
   * folder and the selection is past the end of the folder afterwards, the
   * selection moves to the folder's last item.
   * @param folderIndex Specifies the folder containing the item to remove.
   * @param itemIndex Identifies the item in folder to remove.
   * @return The object that was removed.
   */
  public Object removeFolderItem(int folderIndex, int itemIndex)
  {
    // getFolder returns null for an unknown index, so this throws rather than returning null.
    Folder folderEntry = getFolder(folderIndex);
    Object removedItem = folderEntry.getItem(itemIndex);
    folderEntry.removeItemAt(itemIndex);
    if (folderIndex == mCurrentFolder)
    {
      if (-1 != mCurrentItem)
      {
        // For an emptied folder lastItem is -1, which moves the selection to the folder line.
        int lastItem = folderEntry.size() - 1;
        if (mCurrentItem > lastItem)
        {
          mCurrentItem = lastItem;
        }
        setSelection(mCurrentFolder, mCurrentItem);
        invalidate();
        return(removedItem);
      }
    }
    updateScrollbar();
    invalidate();
    return(removedItem);
  }

  /**
   * Remove a specified item from the specified folder list.  The item to
   * remove is identified by object identity
   * <P>
   * For more information, see removeFolderItem(int,int).
   * @param folderTitle Title of the folder to remove the item from.
   * @param item The item to remove from the folder.
   * @return null if the object is not in the folder, otherwise the item
   * removed is returned.
   */
  public Object removeFolderItem(String folderTitle, Object item)
  {
    int folderIndex = getFolderIndex(folderTitle);
    // An unknown title gives index -1, getFolder returns null, and this line throws.
    int itemIndex = getFolder(folderIndex).eqIndexOf(item);
    if (itemIndex == -1)
      return(null);
    return(removeFolderItem(folderIndex, itemIndex));
  }

  /**
   * Remove the item at the index specified from the folder with the
   * title provided.
   *
   * @param folderTitle Title of the folder to remove the item from.
   * @param itemIndex The item to remove from the folder.
   * @return The item removed.
   */
  public Object removeFolderItem(String folderTitle, int itemIndex)
  {
    int folderIndex = getFolderIndex(folderTitle);
    return(removeFolderItem(folderIndex, itemIndex));
  }

  /**
   * Remove all of the items in the specified folder.
   * @param folderTitle The folder containing the items to remove.
   */
  public void removeAllFolderItems(String folderTitle)
  {
    int folderIndex = getFolderIndex(folderTitle);
    getFolder(folderIndex).removeAllItems();
    if (folderIndex == mCurrentFolder)
    {
      mCurrentItem = -1;
      setSelection(mCurrentFolder, mCurrentItem);
    }
    invalidate();
  }

  /**
   * Sort the list of folders using the specified sorter method.
   * @param sorter Specifies how to sort the list.
   */
  public void sortFolders(Comparator sorter)
  {
    Folder current = getFolder(mCurrentFolder);
    Collections.sort(mFolders, sorter);
    if (current != null)
      mCurrentFolder = getFolderIndex(current);
    updateScrollbar();
    invalidate();
  }
  
  /**
   * Sort the items in each of the folders in the folder list using the
   * specified sorter.
   * @param sorter The comparator to use to sort the folder contents. 
   */
  public void sortAllFolderItems(Comparator sorter)
  {
    int folderCount = mFolders.size();
    for (int i = 0; i < folderCount; i++)
      ((Folder)mFolders.elementAt(i)).sort(sorter);
    updateScrollbar();
    invalidate();
  }

  /**
   * Returns the number of folders in the folder list.
   * @return The number of folders in the folder list.
   */
  public int folderCount()
  {
    return mFolders.size();
  }

  /**
   * Return the folder in the folder list with the specified name.  The folder
   * list is searched linearly by name and the first match is returned.
   * @param folderTitle The name to look for in the folder list titles.
   * @return Null if the folder does not exist, otherwise the folder in the
   * list with the name specified.
   */
  public Folder getFolder(String folderTitle)
  {
      Folder fd;
    int lim = mFolders.size();
    for (int i = 0; i < lim; i++)
    {
      fd = (Folder)mFolders.elementAt(i);
      if (fd.getTitle().equalsIgnoreCase(folderTitle))
        return(fd);
    }
    return(null);
  }

  /**
   * Return the folder entry specified by the provided index from the folder
   * list.
   * @param folderIndex Specifies the entry in the list to return.
   * @return Null if the index is out of range, otherwise the folder at that
   * index.
   */
  public Folder getFolder(int folderIndex)
  {
    if(folderIndex < 0)
      return(null);

    if(folderIndex >= mFolders.size())
      return(null);

    return((Folder)mFolders.elementAt(folderIndex));
  }

  /**
   * Return the index in the folder list for the specified Folder
   * @param folder The Folder to look for in the folder list.
   * @return -1 if the Folder is not in the list, otherwise the index of the
   * match.
   */
  public int getFolderIndex(Folder folder)
  {
    return(getFolderIndex(folder.getTitle()));
  }
    
  /**
   * Return the index in the folder list for the specified Folder
   * @param folderTitle The Folder to look for in the folder list.
   * @return -1 if the Folder is not in the list, otherwise the index of the
   * match.
   */
  public int getFolderIndex(String folderTitle)
  {
      Folder fd;
    int i;
    int lim = mFolders.size();
    for (i = 0; i < lim; i++)
    {
      fd = (Folder)mFolders.elementAt(i);
      if (fd.getTitle().equalsIgnoreCase(folderTitle))
        return(i);
    }
    return(-1);
  }

  /**
   * getFolders returns the list of folders.  This is a handle to the actual
   * internal data.  The caller may change the data in this list at will.  The
   * implications of doing so are that the appearance of the folder list may
   * not be valid and the current selection may not be in synch with the data.
   * @return A direct reference to the the internal folder list being managed
   * by the FolderView object.
   */
  public Vector getFolders()
  {
    return mFolders;
  }

  /**
   * Return a reference to the currently selected item in the FolderView.
   */
  public Object getSelection()
  {
    if (-1 == mCurrentFolder)
      return(null);

    if (-1 == mCurrentItem)
      return(mFolders.elementAt(mCurrentFolder));
    else
      return(getFolder(mCurrentFolder).getItem(mCurrentItem));
  }

  /**
   * Set the size of this FolderView and recalculate its metrics.
   * @param width Width of the view.
   * @param height Height of he view.
   * @see #recalcMetrics
   */
  public void setSize(int width, int height)
  {
    super.setSize(width, height);
    recalcMetrics();
  }
  
  /**
   * recalcMetrics recalculates the number of lines that will fit into the
   * current window.  It should be called anytime that the number of lines
   * that will fit changes.
   *
   * @see #setSize
   */
  protected void recalcMetrics()
  {
    mFontPlain = Font.findSystemFont();
    mFontBold = Font.findBoldSystemFont();
    // The line height is the font height plus one pixel of spacing. With a border, 4 pixels are
    // left for the 2-pixel inset on each side before counting lines.
    mLineHeight = mFontPlain.getAscent() + mFontPlain.getDescent() + 1;
    if(mHasBorder)
      mNumDisplayLines = (getHeight() - 4) / mLineHeight;
    else
      mNumDisplayLines = getHeight() / mLineHeight;
    mAscent = mFontPlain.getAscent();
    invalidate();
  }


//----------------------------------------------------------------
//  Selection Methods

  /**
   * Save the current selection so that restoreSelection can re-establish
   * it after the folder contents change.
   */
  protected final void recordSelection()
  {
    //  Set up to restore the selection
    mSavedFolderNum = mCurrentFolder;
    mSavedItemNum = mCurrentItem;
    // recordSelection requires a current folder. With mCurrentFolder at -1, elementAt throws.
    mSavedFolder = (Folder) mFolders.elementAt(mSavedFolderNum);
    if (mSavedItemNum != -1)
    {
      mSavedSelection = mSavedFolder.getItem(mSavedItemNum);
    }
    else
    {
      mSavedSelection = null;
    }
    mSavedVisibleItemsAbove = getVisibleItemsAbove(mCurrentFolder, mCurrentItem);
  }

  /**
   * Restore the selection from a previous call to recordSelection.  The
   * object that was the current selection when recordSelection was called is
   * located in the folder and re-established as the current selection.
   */
  protected final void restoreSelection()
  {
    // When the selection was a folder line, nothing was saved and the selection and scroll
    // position are left as they are.
    if (mSavedSelection == null)
      //  There was no saved object, so forget about it.
      return;
    // This assumes the saved folder index is still within mFolders. If the folder count has shrunk
    // below it, elementAt throws.
    Folder folderOfSavedSelection = (Folder) mFolders.elementAt(mSavedFolderNum);
    if (folderOfSavedSelection != mSavedFolder)
      //  The folder object was replaced.
      setSelection(0, -1);

    else
    {
      //  Ok, there should be an object with the saved selection
      //  Verify that it is still there.
      Object item = folderOfSavedSelection.getItem(mSavedItemNum);
      // The identity check on the same slot avoids a linear search in the common case.
      if (item == mSavedSelection)
      {
        //  Selection didn't change; keep its position on the screen.
        int visibleItemsAbove = getVisibleItemsAbove(mSavedFolderNum, mSavedItemNum);
        // This shifts the first visible line by as many lines as were added or removed above the
        // selection, so it stays at the same screen row.
        mFirstVisible += visibleItemsAbove - mSavedVisibleItemsAbove;
      }
      else
      {
        //  May have been moved, look for it
        int limit = folderOfSavedSelection.size();
        for (int i = 0; i < limit; i++)
        {
          if (folderOfSavedSelection.getItem(i) == mSavedSelection)
          {
            int visibleItemsAbove = getVisibleItemsAbove(mSavedFolderNum, i);
            mFirstVisible += visibleItemsAbove - mSavedVisibleItemsAbove;
            setSelection(mSavedFolderNum, i);
            return;
          }
        }
        //  The saved object has been removed... make the selection the folder
        //  itself and be done with it.
        setSelection(mSavedFolderNum, -1);
      }
    }
  }

//----------------------------------------------------------------
//  Helper Methods
  /**
   * Returns the number of "visible" items in the display.  This includes the
   * folders, and all items in open folders.
   */
  protected final int getVisibleItemCount()
  {
    int ret = 0;
    int limit = mFolders.size();
    for (int i = 0; i < limit; i++)
    {
      Folder fdr = (Folder) mFolders.elementAt(i);
      ret++;
      if (fdr.isOpen())
      {
        ret += fdr.size();
      }
    }
    return (ret);
  }

  /**
   * Return the display line of the specified item, counting the visible
   * entries of all folders before the specified folder.
   * @param folder The folder containing the item.
   * @param item The index of the item in the specified folder, -1 for the
   * folder itself.
   * @see #getVisibleItemCount
   */
  private final int getVisibleItemsAbove(int folder, int item)
  {
    int offset = 0;
    int limit = mFolders.size();
    for (int i = 0; i < limit && i < folder; i++)
    {
      Folder fdr = (Folder) mFolders.elementAt(i);
      offset++;
      if (fdr.isOpen())
      {
        offset += fdr.size();
      }
    }
    // The display line counts from 0 with the first folder on line 0, so the folder itself (item
    // -1) is at offset and item k is at offset + k + 1. Example: a closed folder 0 and folder 1
    // with item 2 give 1 + 2 + 1 = 4.
    return (item + offset + 1);
  }

//----------------------------------------------------------------
//  Scrollbar methods
  /**
   * Controls whether or not the list should be drawn using a scrollbar on
   * the right side.
   * @param hasit Value indicating the presence of the scroll bar.
   * @see #getHasScrollbar
   * @see #setHasBorder
   */
  public void setHasScrollbar(boolean hasit)
  {
    mHasScrollbar = hasit;
  }
   

  /**
   * Returns the current scrollbar mode of the FolderView.
   * @return The current state of the scroll bar.
   * @see #setHasScrollbar
   */
  public boolean getHasScrollbar()
  {
    return (mHasScrollbar);
  }

  /**
   * Update the scrollbar to reflect the state of the view when there are
   * visible items... visible as in not Closed folders.
   */
  private final void updateScrollbar()
  {
    updateScrollbar(getVisibleItemCount());
  }

  private final void updateScrollbar(int totalVisible)
  {
    Rect rect = getBounds();
	if( totalVisible < mNumDisplayLines )
      rect.bottom = rect.top + (totalVisible * mLineHeight) + 6;
	else
      rect.bottom = rect.top + (mNumDisplayLines * mLineHeight) + 6;

    mScrollbar.setSize(0, rect.getHeight() - 1);
    mScrollbar.setData(getFirstEntry(totalVisible),
                       mNumDisplayLines, totalVisible);
  }

  /**
   * Return the "available" width for the content area.  If a scrollbar
   * is being used then remove the width of the scrolling area.
   * @return The width to use for the content area of this FolderView.
   */
  public int getContentWidth()
  {
    int narrow = 0;
    if (mHasScrollbar)
      narrow = mScrollbar.getWidth();
    return (getWidth() - narrow);
  }

//----------------------------------------------------------------
//  Painting related methods.    
  public void paint(Pen g)
{
    Rect r = getBounds();
    Rect cr;
int i;

    int selection = selectionIndex();
    int totalVisible = getVisibleItemCount();
    boolean up = true;
    boolean down = true;
    if (mFolders.size() == 0)
    {
        //  No folders, draw an empty list
        drawBackground(g, r, false, false);
        drawEmptyList(g);
        return;
    }

    //  Get the first visible line
    mFirstVisible = getFirstEntry(totalVisible);
    // The view draws at most one page, and fewer lines when the list is shorter.
    int end = mFirstVisible + mNumDisplayLines;
	if( end > totalVisible )
	    end = totalVisible;
    if (mFirstVisible == 0)
        up = false;
    if (end == totalVisible)
        down = false;

    //  Draw the background.
    drawBackground(g, r, up, down);
    cr = g.getClip();

    if (mHasBorder)
    {
        r.left = 2;
        r.top = 2;
        r.right = r.left + getWidth() - 4;
    }
    else
    {
        r.left = 0;
        r.top = 0;
        r.right = r.left + getWidth();
    }
    r.bottom = r.top + mLineHeight;
    int[] indices = new int[2];

    // indices is walked forward in step with the lines, which avoids a search for every line
    // drawn.
    getVisibleItemAt(mFirstVisible, indices, totalVisible);
    boolean isSelection;
    for( i = mFirstVisible; i < end; i++ )
    {
        isSelection = false;
        if (i == selection)
            isSelection = true;

        // Lines outside the clip rectangle are skipped, though the walk still advances.
        if ((r.bottom > cr.top) && (r.top < cr.bottom))
        {
            Object item = null;
            if (indices[1] >= 0)
                item = getFolder(indices[0]).getItem(indices[1]);
            else
                item = getFolder(indices[0]);
            if (isSelection && isFocused())
            {
                g.setColor(mStyle.getColor(30));
                g.fillRoundRect(r, 3, 3);
            }

            g.setColor(mStyle.getLabelColor(true, isSelection && isFocused()));

            if (item instanceof Folder)
                drawFolderLine(g, item, r, isSelection);
            else
                drawItemLine(g, item, r, isSelection);
        }
        r.translate(0, mLineHeight);
        getNextVisibleItem(indices);
    }

    if (mHasScrollbar)
    {
        g.offset(getWidth() - mScrollbar.getWidth(), 0);
        // The scrollbar is drawn after the rows, with the pen offset to the right edge.
        updateScrollbar(totalVisible);
        mScrollbar.paint(g);
    }
}

protected void drawFolderLine(Pen g, Object obj, Rect r, boolean selection)
{
    Folder fd = (Folder) obj;
    // The title is indented past the open icon so closed and open folders line up.
    int indent = fd.getOpenIcon().getWidth() + 2;

    String title = fd.getTitle();
    title = StringUtils.truncate(title, r.right - (r.left + indent), mFontBold, 2);

    g.setFont(mFontBold);
    g.drawText(r.left + indent, r.top + mAscent, title);

    Bitmap bmp;
    if (fd.isOpen())
        bmp = fd.getOpenIcon();
    else
        bmp = fd.getClosedIcon();

    int x0 = r.left;
    int y0 = (r.top + r.bottom - bmp.getHeight()) / 2;

    g.drawBitmap(x0 + 1, y0, bmp);
}

protected void drawItemLine(Pen g, Object obj, Rect r, boolean selection)
{
    int indent = 2;
    // Items are drawn as strings. A non-String item throws a ClassCastException here.
    String s = "Null Pointer";
    if (obj != null)
        s = (String) obj;
    s = StringUtils.truncate(s, r.right - (r.left + indent), mFontPlain, 2);
    g.setFont(mFontPlain);
    g.drawText(r.left + indent, r.top + mAscent, s);
}

protected void drawEmptyList(Pen g)
{}

    /**
     * Open a closed folder or close an open one.
     * @param folder The folder to toggle; nothing happens if it is null.
     */
    protected void toggleFolder(Folder folder)
    {
        if (folder == null)
            return;
        folder.setOpen(!folder.isOpen());
        invalidate();
    }

    /**
     * Called when an item (not a folder) is chosen.  Does nothing by default.
     * @param item The chosen item.
     */
    protected void selectItem(Object item)
    {}

  /**
   * Initialize user interface related default values.
   */
  private final void initDefaults()
  {
    mHasBorder = true;
  }
  
  /**
   * Create a new FolderView with a default set of parameters.  The
   * bounds of the folder view will be empty.  It will have no folders and
   * it will accept focus.
   */
  public FolderView()
  {
    this(0, 0, 0, 0);
  }

  /**
   * Create an empty FolderView using the provided rectangle as its bounds.
   * @param rect The bounds for the new FolderView.
   */
  public FolderView(Rect rect)
  {
    this(rect.left, rect.top, rect.right, rect.bottom);
  }

public FolderView(int X, int Y, int Width, int Height)
  {
    initDefaults();
    mFolders = new Vector();
    setPosition(X, Y);
    // The last two arguments are right and bottom coordinates, not a size, so the width and height
    // are derived here.
    setSize(Width - X, Height - Y);
    recalcMetrics();
    mCurrentFolder = -1;
    mCurrentItem = -1;
    mSelectionRect = new Rect();
    setAcceptFocus(true);         // act as a widget
    // setSize and recalcMetrics already ran above, and this scrollbar is created only after them.
    // updateScrollbar must not be reached before this point.
    mScrollbar = new Scrollbar(true);
  }

/**
 * This returns the display line of the current selection, the same value getVisibleItemsAbove
 * gives for the current folder and item. It is -1 when there are no folders.
 */
int selectionIndex()
{
    int retVal;
    if (mFolders.size() == 0)
    return(-1);

    // For folder 0 no folders come above, so the line is just the item index plus one, and the
    // folder line itself is 0.
    if (mCurrentFolder == 0)
    retVal = (mCurrentItem) + 1;
    else
    {
        int depth = 0;
        for (int i = 0; i < mCurrentFolder; i++)
        {
           Folder folderEntry = getFolder(i);
           depth++;
           if (folderEntry.isOpen())
         depth += folderEntry.size();
        }
        depth += (mCurrentItem) + 1;

        return(depth);
    }
    return(retVal);
}

protected void invalidateEntry(int folder, int item)
{
    int top = mScrollbar.getValue();
    int index = getEntryNumOfItem(folder, item);

    Rect r = getBounds();
    if (mHasBorder)
    {
        r.left = 2;
        r.top = 2;
        r.right = r.left + getWidth() - 4;
    }
    else
    {
        r.left = 0;
        r.top = 0;
        r.right = r.left + getWidth();
    }
    r.bottom = r.top + mLineHeight;
    // The line is positioned relative to the scrollbar value, which setSelection has already
    // updated, so it matches the first line paint draws.
    r.translate(0, (index - top) * mLineHeight);
    invalidate(r);
}

    /**
     * This returns the display line of the given entry, or 0 when the folder index is out of
     * range. The size of an open folder and its own line are added only after the match test, so a
     * matching folder counts only the folders before it.
     */
    protected int getEntryNumOfItem(int folder, int item)
    {
        int i;
        int index = 0;
        int count = mFolders.size();
        for (i = 0; i < count; i++)
        {
            Folder fdr = (Folder) mFolders.elementAt(i);
            if (i == folder)
            return(index + item + 1);
            if (fdr.isOpen())
            index += fdr.size();
            index++;
        }
        return(0);
    }
public boolean eventWidgetDown(int wid, Event e)
    {
    //  Modifier bit 2 moves the selection by whole folders.
    switch (wid)
    {
        case -12:
          return(pageDown(e.getWheelCount()));

        case -10:
        case -1:
          if ((e.modifiers & 2) != 0)
          {
            folderDown(e.getWheelCount());
            return(true);
          }
          return(advanceHilite(e.getWheelCount()));

        case -8:
          if ((e.modifiers & 2) != 0)
          {
            folderDown(1);
            return(true);
          }
          return(advanceHilite(1));

        case -6:
          if ((e.modifiers & 2) != 0)
          {
            folderUp(1);
            return(true);
          }
          return(reverseHilite(1));
        }
        return (super.eventWidgetDown(wid, e));
    }

public boolean eventWidgetUp(int wid, Event e)
    {
    switch (wid)
    {
        case -11:
          return(pageUp(e.getWheelCount()));

        case -10:
        case -1:
          if ((e.modifiers & 2) != 0)
          {
            folderUp(e.getWheelCount());
            return(true);
          }
          return(reverseHilite(e.getWheelCount()));

        case -2:
          //  Open/close a folder or choose an item
          if (-1 == mCurrentItem)
            toggleFolder(getFolder(mCurrentFolder));
          else
            selectItem(getFolder(mCurrentFolder).getItem(mCurrentItem));
          return(true);
        }
        return (super.eventWidgetUp(wid, e));
    }

    public boolean eventKeyDown(char keyCode, Event e)
{
    if (keyCode < 1)
    return(false);

    switch (keyCode)
    {
        case ' ':
          return(pageDown(1));

        case '@':
          return(pageUp(1));
    }
    return(false);
}
    public boolean eventKeyRepeat(char key, Event e)
    {
        // A held key repeats the page movement and is always reported as handled.
        eventKeyDown(key, e);
        return(true);
    }

    public boolean eventKeyUp(char keyCode, Event e)
{
    if (keyCode < 1)
    return(false);

    switch (keyCode)
    {
        case '\b':
          //  Folders themselves are not deleted
          if (-1 == mCurrentItem)
            return(true);
          Meta.play(1879048283);
          removeFolderItem(mCurrentFolder, mCurrentItem);
          return(true);

        case '\r':
          if (-1 == mCurrentItem)
            toggleFolder(getFolder(mCurrentFolder));
          else
            selectItem(getFolder(mCurrentFolder).getItem(mCurrentItem));
          return(true);
    }
    return(false);
}

    /**
     * Move the selection up the specified number of pages.  This method
     * mimics the operation of the Page Up key on the keyboard.  It will
     * move the selection and the display up by snapping the selection up.
     * The display keeps a minimum of two context lines around the selection.
     * @param lines The number of pages to move
     */
    private final boolean pageUp(int lines)
    {
        // Each page recomputes the selection and first line, since the previous step has already
        // moved both.
        boolean ret = false;
        int totalVisible = getVisibleItemCount();

        for (int t = 0; t < lines; t++)
        {
            int selection = selectionIndex();
            mFirstVisible = getFirstEntry(totalVisible);

            // At the top of the list, a page up moves to line 0 by stepping back the selection's
            // full line number.
            if (mFirstVisible == 0)
            {
                if (reverseHilite(selection) || ret)
            ret = true;
            }
            else
            {
                // When the selection is already within the top context lines, a full page is
                // moved. Otherwise the selection moves to the top context line of the current
                // view.
                if (selection - mFirstVisible <= CONTEXT_LINES)
            {
                if (reverseHilite(mNumDisplayLines) || ret)
                ret = true;
            }
            else
            {
                if (reverseHilite(selection - mFirstVisible - CONTEXT_LINES) || ret)
                ret = true;
            }
            }
        }
        return (ret);
    }

    /**
     * Move the selection down the specified number of pages.  This method
     * mimics the operation of the Page Down key on the keyboard.  It will
     * move the selection and the display down by snapping the selection down.
     * The display keeps a minimum of two context lines around the selection.
     * @param lines The number of pages to move
     */
    private final boolean pageDown(int lines)
    {
        boolean ret = false;
        int totalVisible = getVisibleItemCount();

        for (int t = 0; t < lines; t++)
        {
            int selection = selectionIndex();
            mFirstVisible = getFirstEntry(totalVisible);

            // When the last line is already visible, a page down moves to the end. advanceHilite
            // stops at the last line, so the count may overshoot.
            if (mFirstVisible + mNumDisplayLines >= totalVisible)
            {
                if (advanceHilite(totalVisible - selection) || ret)
            ret = true;
            }
            else
            {
                // The bottom context row is line mNumDisplayLines - CONTEXT_LINES - 1 of the view.
                // Example: 8 lines gives row 5.
                if (selection - (mFirstVisible) >= (mNumDisplayLines - CONTEXT_LINES - 1))
            {
                if (advanceHilite(mNumDisplayLines) || ret)
                ret = true;
            }
            else
            {
                if (advanceHilite(mNumDisplayLines - CONTEXT_LINES - 1 -
                                          (selection - mFirstVisible)) ||
                    ret)
                    ret = true;
            }
            }
        }
        return (ret);
    }

  protected boolean advanceHilite(int lines)
{
  int         startFolder = 0, endFolder, startItem = 0, endItem;
  Folder      folder;
  int         folderTotal = mFolders.size();
  boolean     result;

      startFolder = mCurrentFolder;
  startItem = mCurrentItem;
  folder = getFolder(startFolder);
  endFolder = startFolder;
  endItem = startItem;


  if (-1 == mCurrentFolder)
    return (false);

  int i;
  // Each step moves one display line down, skipping the items of closed folders. The loop stops
  // early at the last line, so a large count such as a page moves only as far as the end.
  for (i = 1; i <= lines; i++)
    {
      folder = getFolder(endFolder);
      if (!folder.isOpen())
      {
        if (endFolder + 1 < folderTotal)
        {
          endFolder++;
          endItem = -1;
        }
        else
          break;
      }
    else
    {
        if (endItem < (folder.size() - 1))
        endItem++;
        else
        {
        if (endFolder < folderTotal - 1)
        {
            endFolder++;
            endItem = -1;
        }
        else
            break;
        }
    }
    }
  // The sound plays only when nothing moved and there is no further focusable child to hand focus
  // to.
  result = ((endFolder != startFolder) || (endItem != startItem));
  if (result)
  {
      setSelection(endFolder, endItem);
  }
  else if (null == getFocusableChildInWindow(true))
    Meta.play(1879048202);

  return (result);
}  //advanceHilite()

    /**
     * Move the selection up to the entry of a folder that is "above" the
     * currently selected one.  The movement is actually done by calling
     * setSelection, which clamps the index to the existing folders.
     * @param offset The number of folders to move up.
     */
    private final void folderUp(int offset)
    {
        // From an item line, the first step only returns to that item's own folder line.
        if (mCurrentItem != -1)
            offset--;
        setSelection(mCurrentFolder - offset, -1);
    }

    private final void folderDown(int offset)
    {
    Folder t;
    int itemCount = mFolders.size();
        if (itemCount > 0)
        {
        // Moving past the last folder lands on its last item when it is open, which is the bottom
        // display line. setSelection clamps the out-of-range folder index otherwise.
        if (mCurrentFolder + offset >= itemCount)
        {
            t = getFolder(itemCount - 1);
            if (t != null && t.isOpen())
                setSelection(itemCount - 1, t.size() - 1);
            else
                setSelection(mCurrentFolder + offset, -1);
        }
        else
        setSelection(mCurrentFolder + offset, -1);
        }
    }

  protected boolean reverseHilite(int lines)
{
  int startFolder = 0, endFolder, startItem = 0, endItem;
  Folder folder;
      boolean     result;

  startFolder = mCurrentFolder;
  startItem = mCurrentItem;
  folder = getFolder(startFolder);
  endFolder = startFolder;
  endItem = startItem;


  if (-1 == mCurrentFolder)
    return (false);


  for (int i = 1; i <= lines; i++)
    {
      folder = getFolder(endFolder);
      // In folder 0 the walk stops at the folder line. It never goes to item -2.
      if (endFolder == 0)
      {
        if (endItem - 1 >= -1)
          endItem--;
        else
          break;
      }
      else if (endItem > -1)
        endItem--;
      else if (endFolder - 1 >= 0)
      {
        endFolder--;
        folder = getFolder(endFolder);
        // Stepping up into an open folder lands on its last item, the line directly above the next
        // folder.
        if (folder.isOpen())
          endItem = folder.size() - 1;
        else
          endItem = -1;
      }
    else
      break;
    }
  result = ((endFolder != startFolder) || (endItem != startItem));
  if (result)
  {
      setSelection(endFolder, endItem);
  }
  else if (null == getFocusableChildInWindow(false))
    Meta.play(1879048202);

  return (result);
}    //reverseHilite()

    /**
     * setSelection will move the selection to the item in the Folder folderIndex
     * at the index itemIndex.  If itemIndex is -1 then the selection is moved to
     * the folder itself.
     * @param folderIndex The folder to move the selection to
     * @param itemIndex The item in folder folderIndex to move the selection to.
     */
    public void setSelection(int folderIndex, int itemIndex)
{
    int last;
    int oldFolder;
    int oldItem;
    Folder fdr;

    // Out-of-range indices are clamped rather than rejected. When there are no folders, last is
    // -1, folderIndex becomes -1, getFolder returns null and the selection is left alone.
    if (folderIndex < 0)
    folderIndex = 0;
    last = mFolders.size() - 1;
    if (folderIndex > last)
    folderIndex = last;

    //  Verify the folder specified exists
    fdr = getFolder(folderIndex);
    if (fdr == null)
    return;

    //  Verify that the item index makes sense
    if (itemIndex < -1)
    itemIndex = -1;

    last = fdr.size() - 1;
    if (itemIndex > last)
    itemIndex = last;

    // A closed folder shows no items, so the selection falls back to the folder line.
    if (!fdr.isOpen())
    itemIndex = -1;

    oldFolder = mCurrentFolder;
    oldItem = mCurrentItem;

    // The old indices are kept first so both the previously selected line and the new one get
    // repainted.
    mCurrentFolder = folderIndex;
    mCurrentItem = itemIndex;

    adjustActionMenuState();

    // A selection move that scrolls the view needs a full repaint. Otherwise only the old and new
    // lines are invalidated.
    int t = mScrollbar.getValue();
    updateScrollbar();
    if (t != mScrollbar.getValue())
    invalidate();
    else
    {
        invalidateEntry(oldFolder, oldItem);
        invalidateEntry(mCurrentFolder, mCurrentItem);
    }
}
    public void adjustSelection()
{
    setSelection(mCurrentFolder, mCurrentItem);
}

    int getFirstEntry()
{
    return (getFirstEntry(getVisibleItemCount()));
}

    /**
     * Picks the first display line so the selection keeps CONTEXT_LINES lines of context above and
     * below. Example: 20 visible, 8 display lines, selection at line 9, first visible 0: 9 + 2 >=
     * 0 + 8, so the first line becomes 9 - 8 + 2 + 1 = 4, and line 9 is then the sixth of lines
     * 4..11. The result is then clamped so the view never scrolls past the end or above zero.
     */
    int getFirstEntry(int totalVisible)
{
    int ret;
    int pos = selectionIndex();
    if (totalVisible <= mNumDisplayLines)
    ret = 0;
    else if (pos - CONTEXT_LINES < mFirstVisible)
    ret = pos - CONTEXT_LINES;
    else if (pos + CONTEXT_LINES >= mFirstVisible + mNumDisplayLines)
    ret = pos - mNumDisplayLines + CONTEXT_LINES + 1;
    else
    ret = mFirstVisible;

    if (ret + mNumDisplayLines > totalVisible)
    ret = totalVisible - mNumDisplayLines;
    if (ret < 0)
    ret = 0;

    return (ret);
}

    /**
     * Return the Object that is being displayed in the display
     * at index.  The FolderView works with all of the Folders
     * created and it looks at them hierarchically.  If a folder is collapsed
     * then none of the items in the folder are visible.  This method can be
     * used instead of keeping track of the elements in folders that may not be
     * visible.
     * @param index The index of the object to return.
     * @return The Folder or Item in a Folder that is being displayed
     * at index.  If the index is out of range then null is returned.
     */
    Object getVisibleItemAt(int index)
{
int[] f = new int[2];
    getVisibleItemAt(index, f);
if (f[0] < 0)
    return(null);
if (f[1] < 0)
    return(getFolder(f[0]));
    return(getFolder(f[0]).getItem(f[1]));
}
    void getVisibleItemAt(int index, int[] indices)
    {
        getVisibleItemAt(index, indices, getVisibleItemCount());
    }
    void getVisibleItemAt(int index, int[] indices, int totalVisible)
{
int visible = 0;

    if (index < 0)
    {
    indices[0] = -1;
    return;
    }
    if (index >= totalVisible)
    {
    indices[0] = -1;
    return;
    }
Folder fdr;
    int limit = mFolders.size();

    for (int i = 0; i < limit; i++)
    {
        fdr = (Folder) mFolders.elementAt(i);
        if (visible == index)
        {
        indices[0] = i;
        indices[1] = -1;
        return;
        }
        if (fdr.isOpen())
        {
        int sub = fdr.size();
        if (sub > 0)
        {
            // The test uses >= because the folder line itself takes position visible, so its items
            // take visible+1 through visible+sub. Example: visible 3, sub 2, index 5 gives item 5
            // - 3 - 1 = 1, the folder's last item.
            if (visible + sub >= index)
            {
            indices[0] = i;
            indices[1] = index - visible - 1;
            return;
            }
            visible += sub;
        }
        }
        // This counts the folder line itself after its items, so visible is always the display
        // line of the next folder.
        visible++;
    }
indices[0] = -1;
}
    void getNextVisibleItem(int[] indices)
    {
        // An index of -1 marks the end of the list and stays there.
        if (indices[0] < 0)
            return;
        Folder fdr = getFolder(indices[0]);
        if (!fdr.isOpen())
        {
            //  Folder is not open, so move to the next folder
            indices[0]++;
            indices[1] = -1;
            return;
        }

        int limit = fdr.size();
        // After an open folder's last item, or straight from an empty open folder, the walk moves
        // on to the next folder's line.
        if (indices[1] + 1 < limit)
            indices[1] += 1;
        else
        {
            indices[0] += 1;
            indices[1] = -1;
        }
    }

  protected void adjustActionMenuState()
{
    if (mWindow == null)
    return;
    if (mWindow.isActionMenuVisible())
    mWindow.adjustActionMenuState();
}

  public void drawBackground(Pen g, Rect r)
{
  int  totalVisible = getVisibleItemCount();
  clear(g);

  if (!mHasBorder)
    return;

  if (totalVisible == 0)
  {
    return;
  }

  // The background is inset one pixel and sized to the visible rows, capped at one page.
  r.inset(1, 1);
  g.setColor(mStyle.getBackgroundColor(false));
  if (totalVisible < mNumDisplayLines)
    r.bottom = r.top + (totalVisible * mLineHeight);
  else
    r.bottom = r.top + (mNumDisplayLines * mLineHeight);

  g.fillRoundRect(r, 3, 3);
}

public void drawBackground(Pen g, Rect r, boolean upArrow, boolean downArrow)
{
    drawBackground(g, r);
}

  public void setHasBorder(boolean hasit)
{
  mHasBorder = hasit;
  if (mHasBorder)
  {
  mScrollbar.setFloating(false);
  mScrollbar.setTransparent(true);
  }
  else
  {
  mScrollbar.setFloating(true);
  mScrollbar.setTransparent(false);
  }
  invalidate();
}

    public boolean getHasBorder()
{
    return (mHasBorder);
}

    /**
     * Return the index of the current Folder.  If nothing is selected then this
     * method will return -1.
     * @return The index of the current Folder, or -1 if no item is selected.
     */
    public int getCurrentFolderIndex()
{
    return(mCurrentFolder);
}

    /**
     * Return the index of the current item in the current folder.  If the current
     * selection is a Folder then this method will return -1.
     * @return The index of the current item in the current Folder.
     */
    public int getCurrentItemIndex()
{
    return(mCurrentItem);
}

public void renameFolder(String oldName, String newName)
{
    Folder temp = getFolder(oldName);
    if (temp != null)
    temp.setTitle(newName);
    invalidate();
}
}
