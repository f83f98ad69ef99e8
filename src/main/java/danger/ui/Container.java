package danger.ui;

import danger.app.Event;

/*
CLASS MEMBERS
	*  Container(Rect rect)
    *  Container(int left, int top, int width, int height)
    *  getChildWithID(int id)
    *  getDescendantWithID(int id)
    *  getBottomChild()
    *  getRightMostChild()
    *  getFirstChild()
    *  getLastChild()
    *  getChildAt(int index)
    *  getChildIndex(View child)
    *  childCount()
    *  addChild(View child)
    *  addChild(View child, int id)
    *  addChildAt(View child, int index)
    *  removeChild(View child)
    *  removeAllChildren()
    *  moveChildToIndex(View child, int index)
    *  showAllChildren()
    *  hideAllChildren() - also removes focus from children
    *  paint(Pen pen)
    *  paintChildren(Pen pen)
    *  boolean receiveEvent(Event e)
    *  eventWidgetDown(int id, Event e)
    *  eventWidgetUp(int id, Event e)
    *  eventWidgetHeld(int id, Event e)
    *  eventShortcut(char ch, Event e)
    *  eventKeyDown(char ch, Event e)
    *  eventKeyRepeat(char ch, Event e)
    *  eventKeyUp(char ch, Event e)
    *  eventKeyHeld(char ch, Event e)
    *  eventPeriodicPulse(int duration)
    *  View getFocusedChild()
    *  setFocusedChild(View child, boolean advance)
    *  setFocusedChild(View child)
    *  setFocusedDescendant(View descendent, boolean advance)
    *  setFocusedDescendant(View child)
    *  setWindow(Window w)
    *  boolean advanceFocus()
    *  advanceFocusInWindow()
    *  View getFocusableChildInWindow(boolean up)
    *  View getNextFocusableChild()
    *  View getNextFocusableChild(View child)
    *  boolean reverseFocus()
    *  View getPrevFocusableChild()
    *  View getPrevFocusableChild(View child)
    *  reflowChildren(View pivot, int deltaY)
    *  setReflowAdjustHeight(boolean reform)
    *  childIsOnScreen(View c)
    *  snapToChildren(int left, int top, int right, int bottom)
    *  snapHeightToChildren(int padding)
    *  snapWidthToChildren(int padding)
    *  enable()
    *  disable()
    *  getFirstFocusableChild()
    *  getLastFocusableChild()
    *  takeFocus(boolean up)
    *  loseFocus()
    *  setDefaults()
    *  Container()
    

    
INSTANCE VARIABLES
	* mChild
    * mChildCount
    * mFocused
    * mSaveFocus
    * mReflowAdjustHeight
    * mImportantRect


*/

public class Container extends View {
	
	/**
	 * The children of this container. This is actually a linked list. The container 
	 * only knows about the first child, and from there children follow children.
	 */
 	View mChild;
 	
 	/**
 	 * The number of children of this container. 
 	 */
    int mChildCount;
    
    /**
     * The child of this container that has the focus (null if none).
     */
    View mFocused;
    
    /** 
     * When this contanier take the focus, we want to restore
     * the focus to the child that had it before we lost it.
     */
    View mSaveFocus;

    /** 
     * When reflowing children, the flag determines whether we adjust our height 
     * according to how much our children shift. 
     */
    private boolean mReflowAdjustHeight;
    
    /** 
     * This rect is used for focus management.  When a child gets the focus,
     * its interesting rect is stored here and kept in view.
     */
    Rect mImportantRect;
    
//*****************************************************************************
//  Getting Children
//*****************************************************************************

	/**
	 * Returns the child with the specified id or null if not found.
	 */
	public View getChildWithID(int id) {
		// Looks the id up in the window-wide registry and accepts the result only if this
		// container is its direct parent.
		View child = mWindow.getDescendantWithID(id);
		if (child == null ||
			child.mParent != this)  {
			return null;
		}
		return child;
	}

	/**
	 * Returns the descendant with the specified id or null if not found.
	 */
	public View getDescendantWithID(int id) {
		// The window's registry is searched first; the result counts only if this container
		// appears somewhere in its parent chain.
		View child = mWindow.getDescendantWithID(id);
		if (child != null) {
			View ancestor = child.mParent;
			while (ancestor != null) {
				if (ancestor == this) {
					return child;
				}
				ancestor = ancestor.mParent;
			}
		}
		return null;
	}
	
	public View getBottomChild() {
		if (mChild == null) {
			return null;
		}
		
		int bottomValue;
		View lowestChild = mChild;
		View nextChild = mChild;
		// Ties keep the earlier child, since only a strictly greater bottom replaces the current
		// one.
		bottomValue = nextChild.getBottom();
		do {
			nextChild = nextChild.mNext;
			if (nextChild == null) {
				break;
			} else {
				int currentBottom = nextChild.getBottom();
				if (currentBottom > bottomValue) {
					bottomValue = currentBottom;
					lowestChild = nextChild;
				}
			}
		} while (true);
		return lowestChild;
	}
	
	public View getRightMostChild() {
		View rightMostChild = null;
		View nextChild =mChild;
		// A child is returned only if its right edge is greater than this starting value;
		// otherwise the result is null.
		int rightValue = -240;
		
		do {
			if (nextChild == null) {
				break;
			} else {
				int currentRight = nextChild.getRight();
				if (currentRight > rightValue) {
					rightValue = currentRight;
					rightMostChild = nextChild;
				}
				nextChild = nextChild.mNext;
			}
		} while (true);
		return rightMostChild;
	}
	
	public View getFirstChild() {
		return mChild;
	}
	
	public View getLastChild() {
		for (View curChild = mChild; curChild != null; curChild = curChild.mNext)
			if (curChild.mNext == null)
				return curChild;
		
		return null;
	}

	/**
	 * Returns the index'th child of this container.  Returns null if index is
	 * too large or too small.
	 */
	public View getChildAt(int index) {
		// Walks index links from the head. Example: index 2 returns the third child, and an index
		// past the end returns null.
		View curChild = mChild;
		if (index < 0) return null;
		for (; index > 0 && curChild != null; curChild = curChild.mNext)
			index--;
		return curChild;
	}	
	
	/**
	 * Returns the index of the given child as if mChild was and array
	 * pointing to the first element.
	 */
	public int getChildIndex(View child) {
		int max = 0;
		for (View curChild = mChild; curChild != null; curChild = curChild.mNext) {
			if (curChild == child) return max;
			max++;
		}
		// -1 means the view is not in this container's list.
		return -1;
	}

	/**
	 * Returns the number of children of this container.
	 */
	public final int childCount() { 
		return mChildCount;
	}
	
//******************************************************************************
//  Adding Children
//******************************************************************************

    /**
     * Adds a new child to this container. The child will be added to the end
     * of the linked list of children.
     * @param child the child to add 
     */
	public void addChild(View child) {
	    // Id 0 registers the child without an id, so it may be used before this container is in a
	    // window.
	    addChild(child, 0);
	}
	
    /**
     * Adds a new child to this container. The child will be added to the end
     * of the linked list of children, and registered with the window under
     * the given id. A positive id requires this container to already be in
     * a window.
	 * @param child child to add.
	 * @param id an id for this child to "register" this child with
     */	
	public void addChild(View child, int id) {

		if (child == null) {
			throw new UIException("cannot add a null child");
		}
		if (child.mParent != null) {
			throw new UIException("child may only have one parent");
		}
		if (mChild == null) {
			mChild = child;
		} else {
			View curChild;
			for (curChild = mChild; curChild.mNext != null; curChild = curChild.mNext)
				if (curChild.mNext == child) 
					return; 
			curChild.mNext = child;
		}
		// The child is linked first; then its parent, window, repaint, notification and id
		// registration follow.
		mChildCount++;
		child.mParent = this;
		child.setWindow(mWindow);
		if (isVisible() && child.isVisible()) {
			child.invalidate();
		}
		child.onAddedToParent();
		if (mWindow != null) {
			mWindow.addToChildIDList(child, id);
		} else if (id > 0){
		    throw new UIException("You must add the parent container to a window before calling addChild() with an id!");
		}
	}

    /**
     * Adds a new child to this container. The child will be inserted into this
     * container's list of children so that specifed child is at the specified
     * index
     * @param child the child to add 
     * @param index the index which the child you want to be at
     */	
	public void addChildAt(View child, int index) {

		if (child == null) {
			throw new UIException("cannot add a null child");
		}
	        if (child.mParent != null) {
			throw new UIException("child may only have one parent");
		}
	        if (index < 0) {
			throw new UIException("index cannot be negative");
		}
		if (mChild == null) {
			mChild = child;
		} else {
			View curChild = mChild;
			if (index == 0) {
			    View temp = mChild;
			    mChild = child;
			    child.mNext = temp;
			}
			else {
			    // The child is spliced in after the view at index - 1, so it ends up at exactly
			    // the requested index.
			    View v = getChildAt(index - 1);
			    View temp = v.mNext;
			    v.mNext = child;
			    child.mNext = temp;
			}
		}
		mChildCount++;
		child.mParent = this;
		child.setWindow(mWindow);
		if (isVisible() && child.isVisible()) {
			child.invalidate();
		}
		child.onAddedToParent();
		if (mWindow != null) {
			mWindow.addToChildIDList(child);
		}
	}
	
//******************************************************************************
//  Removing Children
//******************************************************************************	
  
  	/**
  	 * Removes the given child from this container's list of children.
  	 * @param child thre child to remove
  	 */
	public void removeChild(View child) {
		View curChild = mChild;
		if (child == null) {
			throw new UIException("cannot remove null child");
		}
		if (child.mParent != this) {
			throw new UIException("child is not ours");
		}
		if (isVisible() && child.isVisible()) {
			// The container is invalidated rather than the child, so the area the child leaves
			// gets repainted.
			invalidate();
		}
		if (child == curChild) {
			mChild = mChild.mNext;
		} else {
			while (curChild != null) {
				if (curChild.mNext == child) {
					curChild.mNext = child.mNext;
					break;
				}
				curChild = curChild.mNext;
			}
		}
		if (child == mFocused) setFocusedChild(null);
		mChildCount--;
		// Parent, window and link are cleared so the view can be added again, since addChild
		// rejects a view that still has a parent.
		child.mParent = null;
		child.mWindow = null;
		child.mNext = null;
		// takeFocus() must not restore focus to a view that is no longer a child.
		if (child == mSaveFocus) mSaveFocus = null;
		child.onRemovedFromParent();

        if (mWindow != null) {
            mWindow.removeChildFromIDList(child);
        }
	}
	
	/**
	 * Removes all the children belonging to this container.
	 */
	public void removeAllChildren() {
		View nextChild;
		View curChild = mChild;
		if (curChild != null) {
			// Focus is dropped before unlinking so no removed child keeps it.
			setFocusedChild(null, true); // remove focus
			do {
				if (curChild == null) {
					break;
				}
				// The next link is read first because removeChild() sets the child's mNext to
				// null.
				nextChild = curChild.mNext;
				removeChild(curChild);
				curChild = nextChild;
			} while (true);
		}
		mChild = null;
		mChildCount = 0;
	}
	
//******************************************************************************
//  Reorganizing Children
//******************************************************************************	
	
	/**
	 * Moves a given child so that it ends up at the given index in this
	 * container's list of children.
	 * @param child the child to move
	 * @param index where in the list to put the child
	 */
	public void moveChildToIndex(View child, int index) {
		View curChild = mChild;
		if (child == curChild) {
			// Unlink the child first. The index then counts positions in the list without it.
			// mChildCount stays the same.
			mChild = mChild.mNext;
		} else {
			while (curChild != null) {
				if (curChild.mNext == child) {
					curChild.mNext = child.mNext;
					break;
				}
				curChild = curChild.mNext;
			}
		} // now the list is the list without the child being moved
		if (mChild == null) {
			mChild = child;
		} else {
			curChild = mChild;
			if (index == 0) {
			    View temp = mChild;
			    mChild = child;
			    child.mNext = temp;
			}
			else {
			    View v = getChildAt(index - 1);
			    View temp = v.mNext;
			    v.mNext = child;
			    child.mNext = temp;
			}
		}
	}
	
	public void showAllChildren() {
		View nextChild;
		View curChild = mChild;
		if (curChild != null) {
			do {
				nextChild = curChild.mNext;
				curChild.show();
				if (nextChild == null) {
					break;
				}
				curChild = nextChild;
			} while (true);
		}
	}
	
	public void hideAllChildren() {
		View nextChild;
		View curChild = mChild;
		if (curChild != null) {
			// Focus is cleared first, since hidden children should not keep it.
			setFocusedChild(null, true); // remove focus
			do {
				nextChild = curChild.mNext;
				curChild.hide();
				if (nextChild == null) {
					break;
				}
				curChild = nextChild;
			} while (true);
		}
	}
	
//******************************************************************************
//  Painting
//******************************************************************************	
	
	public void paint(Pen pen) {
	    // An invisible container paints neither its background nor its children.
	    if (!isVisible()) return;								
		if ((mState & 0x10) == 0) {
			clear(pen); 
		}
		paintChildren(pen);
	}
	
	public void paintChildren(Pen pen) {
		View curChild;
		int bx1, by1, bx2, by2;
		int ox = mOriginX;
		int oy = mOriginY;
		
		// Each child is tested against the dirty area in this container's shifted coordinates,
		// then painted with the pen clipped to its bounds and moved to its own origin. Example: a
		// child at left 10, width 30, in a container with mOriginX -5 is tested over x 5..35.
		for (curChild = mChild; curChild != null; curChild = curChild.mNext) {
			if ((curChild.mState & 1) != 0) {
				bx1 = curChild.mLeft;
				by1 = curChild.mTop;
				bx2 = bx1 + curChild.mWidth;
				by2 = by1 + curChild.mHeight;

				if (boundsIntersect(bx1 + ox, by1 + oy, bx2 + ox, by2 + oy)) {
					// push/pop keeps one child's clip and offset from leaking into the next
					// sibling.
					pen.push();
					pen.setClip(bx1, by1, bx2, by2);
					pen.offset(bx1 + curChild.mOriginX, by1 + curChild.mOriginY);
					if (!pen.isClipEmpty()) {
						curChild.paint(pen);

						// outline the child's bounds in red
						if ((curChild.mState & 0x20) != 0)
{
pen.setColor(0x00ff0000);
pen.drawRect(0, 0, curChild.mWidth, curChild.mHeight);
} //if	
					}
					pen.pop();
				}
			}
		}
	}
		
//******************************************************************************
//  Event Handling
//******************************************************************************

	/**
	 * Lets our current child handle the event if it can.
	 * @return true if the event was handled, false otherwise
	 */
	public boolean receiveEvent(Event e) {
		boolean handled = false;
		if (mFocused != null) {
			// Events go to the focused child only. With no focused child, nothing is handled.
			handled = mFocused.receiveEvent(e);
		}
		return handled;
	}
	
	public boolean eventWidgetDown(int what, Event e) {
		boolean handled = false;
		if (mFocused != null) {
			handled = mFocused.eventWidgetDown(what, e);
		}
		// When the focused child ignores the code, the container treats these codes as focus
		// moves. -8, -7 and -1 advance; -6 and -5 reverse.
		if (!handled) {
		    switch (what) {
    		    case -8:
    		    case -7:
    		    case -1: handled = advanceFocus(); break;
    		    case -6:
    		    case -5: handled = reverseFocus(); break;
    		}
		}
		return handled;
	}
	
	public boolean eventWidgetUp(int what, Event e) {
		boolean handled = false;
		if (mFocused != null) {
			handled = mFocused.eventWidgetUp(what, e);
		}
		if (!handled) {
		    // On release only code -1 falls back to reversing focus.
		    handled = (-1 == what) ? reverseFocus() : false;
	    }
	    return handled;
	}
	
	public boolean eventWidgetHeld(int what, Event e) {
		boolean handled = false;
		if (mFocused != null) {
			handled = mFocused.eventWidgetHeld(what, e);
		}
		return handled;
	}
	
	public boolean eventShortcut(char c, Event e) {
		boolean handled = false;
		if (mFocused != null) {
			handled = mFocused.eventShortcut(c, e);
		}
		return handled;
	}

	public boolean eventKeyDown(char c, Event e) {
		boolean handled = false;
		if (mFocused != null) {
			handled = mFocused.eventKeyDown(c, e);
		}
		return handled;
	}
	
	public boolean eventKeyRepeat(char c, Event e) {
		boolean handled = false;
		if (mFocused != null) {
			handled = mFocused.eventKeyRepeat(c, e);
		}
		return handled;
	}
	
	public boolean eventKeyUp(char c, Event e) {
		boolean handled = false;
		if (mFocused != null) {
			handled = mFocused.eventKeyUp(c, e);
		}
		return handled;
	}
	
	public boolean eventKeyHeld(char c, Event e) {
		boolean handled = false;
		if (mFocused != null) {
			handled = mFocused.eventKeyHeld(c, e);
		}
		return handled;
	}
	
	public boolean eventPeriodicPulse(int duration) {
		boolean handled = false;
		if (mFocused != null) {
			handled = mFocused.eventPeriodicPulse(duration);
		}
		return handled;
	}
	
//****************************************************************
//    Focus management
//****************************************************************
	
	/**
	 * Returns the child of this container that has the focus (or null if 
	 * none of this container's children have the focus).
	 * @return the child of this container that has the focus.
	 */
	public View getFocusedChild() {
	    return mFocused;
	}
	
	/**
	 * Makes newFocus the focused child, keeping mSaveFocus in step. Null clears focus and
	 * mSaveFocus; a non-focusable child is ignored without error; a view that is not a direct
	 * child throws.
	 */
	public void setFocusedChild(View newFocus, boolean upward) {
		if (mFocused == newFocus) return;
		
		// If newFocus is null, just zero it out.
		if (newFocus == null) {
			if (mFocused != null) {
				mFocused.loseFocus();
				mFocused = null;
			}
			mSaveFocus = null;
			return;
		}
		
		if (newFocus.mParent != this) {
			throw new IllegalArgumentException("not a child: " + newFocus);
		}
		if (!newFocus.isFocusable()) return;

		// Remember the choice so takeFocus() can return focus to this child later.
		mSaveFocus = newFocus;
		// The old child loses focus before the new one takes it, so at no point do two children of
		// this container hold focus.
		if (mFocused != null) mFocused.loseFocus();
		mFocused = newFocus;
		mFocused.takeFocus(upward);
		
		// Scroll the child into view
		mFocused.getInterestingRect(mImportantRect);
		keepRectInView(mFocused, mImportantRect);		
	}
	
	public void setFocusedChild(View newFocus) {
		setFocusedChild(newFocus, true);
	}
	
	/**
	 * Sets the focused descentand.  This is a helper function which goes
	 * up the container hierachy, setting the focused object in each container.
	 */
	public void setFocusedDescendant(View newFocus, boolean upward) {
		// Focuses a view anywhere below this container by setting the focused child in each
		// container from the view's parent up to this one.
		if (mFocused == newFocus) return;
		
		// Make sure it's a descendant and that it's focusable.
		if (newFocus != null) {
			View cont = newFocus;
			boolean isFocusable = true;
			// Walks from newFocus up to this container. Every view on the way, newFocus included
			// but not this container, must be focusable; otherwise the call does nothing.
			try {
				while (cont != this) {
					if (!cont.isFocusable()) {
						isFocusable = false;
					}
					cont = (Container)cont.mParent;
				}
			} catch (NullPointerException ex) {
				// Reaching a null parent means the walk passed the root without meeting this
				// container.
				throw new IllegalArgumentException("not a descendant: " 
					+ newFocus);
			} catch (ClassCastException ex) {
				// Each ancestor between newFocus and this container must be a Container.
				throw new IllegalArgumentException("non-Container in heritage: "
					+ newFocus);
			}	
			if (!isFocusable) return;
		}
		
		// Clear the current focus chain: find the deepest focused container
		// below us, then clear the focused child in it and in every
		// container above it, up to (but not including) this one.
		
        if (mFocused != null) {
            // Descend to the deepest container in the current focus chain so focus is cleared
            // bottom-up and every level gets its loseFocus().
            View cont = (mFocused instanceof Container) ? mFocused : this;
            do {
                View focusedChild = cont.getFocusedChild();
                if (!(focusedChild instanceof Container)) break;
                cont = focusedChild;
            } while (cont != null);
            for (; cont != this; cont = cont.mParent) {
                ((Container)cont).setFocusedChild(null);
            }
            if (newFocus == null) {
                setFocusedChild(null);
                return;
            }
        }
		
		// Focus upwards from new child at s (to d) as follows:
		//   a - b - c - d where s = c
		// setFocusedChild(c) on b, then setFocusedChild(b) on a.
		View child = newFocus;
		// Bottom-up: the innermost container focuses newFocus, and each container then becomes the
		// focused child of its parent.
		Container s = (Container)newFocus.mParent; 
		while (s != this) {
			s.setFocusedChild(child, upward);
			child = s;
			s = (Container)s.mParent;
		}
		setFocusedChild(child, upward);
	}
	
	public void setFocusedDescendant(View newFocus) {
		setFocusedDescendant(newFocus, true);
	}
	
    /**
     * Overrides View.setWindow so we set the Window pointer in all of our
     * children as well.
     */
    public void setWindow(Window w) {
    	// Children get the window before this container does, so the whole subtree refers to the
    	// same window.
    	View curChild = mChild;
        while (curChild != null) {
			curChild.setWindow(w);
			curChild = curChild.mNext;
		}

        super.setWindow(w);
    }

	/**
	 * Focuses the next focusable child if there is one
	 * @return returns whether or not we found another widget to focus
	 */
	public boolean advanceFocus() {
		View NextFocusableChild = getNextFocusableChild();
		if (NextFocusableChild != null) {
			setFocusedChild(NextFocusableChild, true);
			return true;
		} else return false;
	}

	public boolean advanceFocusInWindow() {
		// If no later child here can take focus, the search moves to the parent and continues
		// after this container there.
		if (advanceFocus()) return true;
		Container parent =(Container)getParent();
    	if (parent != null)
    		return parent.advanceFocusInWindow();
    	else
    		return false;
	}

    /**
     * @return the next widget to get focus (or null if none), travels
     * up the hierarchy tree if necessary.
     */
	public View getFocusableChildInWindow(boolean upward) {
	    View candidate;
	    if (upward) {
			candidate = getNextFocusableChild();
		} else {
			candidate = getPrevFocusableChild();
		}
		// No candidate here passes the search up to the parent, and the result is null at the
		// root.
		if (candidate != null) return candidate;
		Container parent =(Container)getParent();
    	if (parent != null)
    		return parent.getFocusableChildInWindow(upward);
    	else
    		return null;
	}

	public View getNextFocusableChild() {
		return getNextFocusableChild(mFocused);
	}
	
	/**
	 * Returns the child that ought to get the next focus after the given 
	 * child in our list of children.
	 */
	public View getNextFocusableChild(View child) {
	    // With no reference child there is no "next", so null is returned even if focusable
	    // children exist.
	    if (child == null) return null;
		if (child.mParent != this) {
			throw new IllegalArgumentException("not a child: " + child);
		}
		// Only children strictly after the given one are checked. There is no wrap to the start.
		do {
			child = child.mNext;
			if (child == null) break;
			if (!child.isFocusable()) continue;
			return child;
		} while (true);

		return null;
	}

	

	/**
	 * Focuses the previous focusable child
	 * @return returns whether or not we found another widget to focus
	 */
	public boolean reverseFocus() {
		View PrevFocusableChild = getPrevFocusableChild();
		if (PrevFocusableChild != null) {
			setFocusedChild(PrevFocusableChild, false);
			return true;
		} else return false;
	}

	public View getPrevFocusableChild() {
		return getPrevFocusableChild(mFocused);
	}
	
	/**
	 * Returns the last focusable child that is before the given child in our
	 * list of children.
	 */
	public View getPrevFocusableChild(View child) {
        if (child == null) return null;
        View prevFocusable = null;
        View curChild;
		try {
			// Keeps the last focusable child seen before reaching the given one. Running off the
			// end of the list throws NullPointerException, which is reported as "not a child".
			curChild = this.mChild;
	        while (curChild != child) {
	            if (curChild.isFocusable()) {
	                prevFocusable = curChild;
	        	}
	        curChild = curChild.mNext;
	        }
		} catch (NullPointerException ex) {
			throw new IllegalArgumentException("not a child: " + child);
		}
        return prevFocusable;
	}
	
//****************************************************************
//    Reflowing Children
//****************************************************************	
	
	/**
	 * Shifts the children's y values by a given delta. With a pivot child,
	 * only the other children at or below the pivot's shifted bottom move.
	 */
	public void reflowChildren(View c, int deltaY) {
		View curChild = mChild;
		int pivotBottom = 0;
		if (c != null) pivotBottom = c.getBottom();
		for (; curChild != null; curChild = curChild.mNext) {
			if (c == null) {
				curChild.setPosition(curChild.mLeft, 
					curChild.mTop + deltaY);
			} else {
				// Only other children whose top is at or below pivotBottom - deltaY move. Example:
				// the pivot's bottom is now 100 after growing by 20, so children with top >= 80,
				// which sat below its old bottom, move down 20. The pivot itself never moves.
				if (curChild != c && (curChild.mTop >= pivotBottom - deltaY))
				{
					curChild.setPosition(curChild.mLeft, 
						curChild.mTop + deltaY);
				}
			}
		}
		
		// mReflowAdjustHeight is true by default (setDefaults), so the container grows or shrinks
		// by the same delta.
		if (mReflowAdjustHeight) {
			setHeight(getHeight() + deltaY);
		}
		invalidate();
	}
	
	/**
	 * Sets wether or not reflowChildren() on this container increases this
	 * containers height or not
	 * @param reform - whether or not to change our height with a reflow
	 */
	public void setReflowAdjustHeight(boolean reform) {
		mReflowAdjustHeight = reform;
	}
	
//*****************************************************************************
// 	Child position operations
//*****************************************************************************
	
	
	public boolean childIsOnScreen(View c) {
		if (c.mParent != this) 
            throw new UIException("child is not ours");
        
        // Finds the nearest ScrollView, starting with this container itself. Without one, the
        // result is just the child's visibility.
        View firstScrollView = null;
        View curParent = this;
        while (curParent != null && firstScrollView == null) {
            if (curParent instanceof ScrollView) {
                firstScrollView = curParent;
            }
            curParent = curParent.mParent;
        }

        if (firstScrollView == null)
            return c.isVisible(); // simple, no scrolling
        if (!firstScrollView.isVisible()) return false;

        Rect rect = firstScrollView.getFrame();
        // The scroll view's frame is moved by its scroll origin and then into global coordinates,
        // so it can be compared with the child's global bounds.
        rect.translate(-firstScrollView.mOriginX, -firstScrollView.mOriginY);
        firstScrollView.localToGlobal(rect);
        
        Rect childRect = c.getBounds();
        c.localToGlobal(childRect);
        return childRect.intersects(rect);		
	}
	
    /**
     * Resizes this container to fit its children and translates the children
     * so that there is a padding around the outside specified by the
     * parameters.
     * @param left the left padding of the outer rim
     * @param top the top padding of the outer rim
     * @param right the right padding of the outer rim
     * @param bottom the bottom padding of the outer rim
     */
	public void snapToChildren(int left, int top, int right, int bottom) {
		View child = mChild;
		// With no children the size is the padding alone.
		if (child == null) {
		    setSize(left + right, top + bottom);
		    return;
		}
		
		int lf = child.mLeft;
		int rt = lf + child.mWidth;
		int tp = child.mTop;
		int bt = tp + child.mHeight;
		View cur = child.mNext;
		while (cur != null) {
			if (cur.mLeft < lf) lf = cur.mLeft;
			if (cur.mTop < tp) tp = cur.mTop;
			if (cur.mLeft + cur.mWidth > rt) rt = cur.mLeft + cur.mWidth;
			if (cur.mTop + cur.mHeight > bt) bt = cur.mTop + cur.mHeight;
			cur = cur.mNext;
		}
		
		// New size is the children's bounding box plus padding, and children are shifted so the
		// box starts at (left, top). Example: children spanning x 5..45 with left and right
		// padding 4 give width 48; lf becomes 1, so every child moves left by 1 and the leftmost
		// lands at 4.
		mWidth = left + right + (rt - lf);
		mHeight = top + bottom + (bt - tp);
		lf -= left;
		tp -= top;
		
		for (child = mChild; child != null; child = child.mNext) {
			child.mLeft -= lf;
			child.mTop -= tp;
		}
	}
	
	/**
	 * Changes the height of this container so that it is based on the bottom
	 * of the container's children, with an additional padding.
	 */
	public void snapHeightToChildren(int padding) {
	    View bottomChild = getBottomChild();
	    if (bottomChild != null) {
	        Rect frame = bottomChild.getFrame();
	        setHeight(frame.bottom + padding);
	    }
	    else {
	        setHeight(padding);
	    }
	}
	
	public void snapWidthToChildren(int padding) {
	    View rightChild = getRightMostChild();
	    if (rightChild != null) {
	        Rect frame = rightChild.getFrame();
	        setWidth(frame.right + padding);
	    }
	    else {
	        setWidth(padding);
	    }
	}
	
	/**
	 * Enables all of our children, then this container.
	 */
	public void enable() {
	    // Children are changed first, then this container.
	    View curChild = mChild;
	    while (curChild != null) {
	        curChild.enable();
	        curChild = curChild.mNext;
	    }
	    super.enable();
	}
	
	/**
	 * Disables all of our children, then this container.
	 */
	public void disable() {
	    View curChild = mChild;
	    while (curChild != null) {
	        curChild.disable();
	        curChild = curChild.mNext;
	    }
	    super.disable();
	}
    
    protected View getFirstFocusableChild() {
        View curChild = getFirstChild();
        while (curChild != null) {
            if (curChild.isFocusable()) return curChild;
            curChild = curChild.getSibling();
        }
        return null;
    }
    
    protected View getLastFocusableChild() {
        View curChild = getFirstChild();
        View lastChild = null;
        while (curChild != null) {
            if (curChild.isFocusable()) lastChild = curChild;
            curChild = curChild.getSibling();
        }
        return lastChild;
    }
    
    public void takeFocus(boolean upward) {
        super.takeFocus(upward);
        // Restores the saved child if there is one. Otherwise focus goes to the first focusable
        // child when moving forward and the last when moving backward.
        if (mSaveFocus == null) {
            setFocusedChild(upward ? getFirstFocusableChild() :
                getLastFocusableChild(), upward);
        } else setFocusedChild(mSaveFocus, upward);

    }
    
    public void loseFocus() {
        View saved = getFocusedChild();
        if (saved != null) setFocusedChild(null);
        mSaveFocus = saved;
        super.loseFocus();
    }

//*****************************************************************************
//    Constructors / Intialization
//*****************************************************************************     

    private final void setDefaults() {
        mReflowAdjustHeight = true;
    }

	public Container() { 
		this(0,0,0,0);
	}

    public Container(Rect rect) {
        this(rect.left, rect.top, rect.right, rect.bottom);
	}

	public Container(int left, int top, int width, int height) {
	    super(left, top, width, height);
	    setDefaults();
	    // Containers accept focus by default so focus can pass through them to their children.
	    setAcceptFocus(true);
	    mImportantRect = new Rect();
	}


}
