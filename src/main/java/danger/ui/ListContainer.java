package danger.ui;

import danger.app.Event;
import danger.app.Listener;

/** A subclass of ScrollView designed for list applications.
ListContainer is very similar to ScrollView, except children are
resized to the width of the list and stacked vertically, with space
left between children.
<p>
The select widget and the enter keys send the list's event (see
setEvent) for the currently focused item.
<p>
@see View  */


public class ListContainer extends ScrollView{
	/**
	 * Vertical gap in pixels between consecutive items.
	 */
	int mSpacing;

	boolean mAutoResize;
	Listener mListener;
	int mEventType;
	

/** Add an item (e.g. a button) below the last item of the list,
		resized to the width of the list. */
		public void addItem(View view){
		View child = getBottomChild();
		// Each item takes the container's current width before it is positioned.
		view.setWidth(getWidth());
		if(child != null)
		{
			Layout.positionBelow(view, child, 0, mSpacing);
		}
		else
		{
			// The first item goes at the origin.
			view.setPosition(0, 0);
		}
		addChild(view);
		// Focus follows the new item only when the list already has focus.
		if(isFocused())
			setFocusedChild(view);
		if(mAutoResize)
			autoResize();
	}
/** Remove item from list */
	public void removeItem(View view)
	{
		int dist;
		View child, nextChild;
		if (view == null)
			return;
		
		// When the loop ends, child is the item just before view, or null if view is the first
		// child or not in the list.
		for(child = mChild; child != null; child = nextChild)
		{
			nextChild = child.mNext;
			if(nextChild == view)
				break;
		}
		
		// Taken before removal. Example: height 20 and spacing 4 move every later item up 24.
		dist = view.getHeight() + mSpacing;
		// Read before removeChild so the item after the removed one is still known.
		View pickChild = view.mNext;
		removeChild(view);
		// Move the items after the removed item up
		reflowChildren(child, -dist); 
		// Once the following children are moved up, then set
		// the focused child
		if (isFocused()) {
			//if pickChild is null then we are probably deleting
			//the last item in the list. So set the focus on
			//the previous item
			if(pickChild != null)
				setFocusedChild(pickChild,true);
			else
				setFocusedChild(child,false);
		}
		else {
			// Without focus, the item to focus later is kept: the next item, or the previous one
			// if the last was removed.
			mSaveFocus = pickChild !=null? pickChild : child;
		}
		
	}

	
	/** Remove item from list */
	public void removeItemAt(int index){
		removeItem(getChildAt(index));
	}
	
	/**removes all items from a list container.
	 */
	public void removeAllItems()
	{
		removeAllChildren();
		if(mAutoResize)
			autoResize();
	}

	
/** Override reflowChildren in ScrollView and call autoResize */
	public void reflowChildren(View topChild, int heightDelta)
	{
		super.reflowChildren(topChild, heightDelta);
		if(mAutoResize)
			autoResize();
	}
	/** Resize the list based on the last item in the list.  Also
			set the coordinate origin so the top left corner of the list
			view is scrolled into view. */
	public void autoResize(){
		int height;
		int origHeight;
		View item = getLastChild();
		// The height follows the bottom of the last item; an empty list shrinks to 0.
		if(item!= null)
			height=item.getTop() + item.getHeight();
		else
			height = 0;

		origHeight = getHeight();
		// The parent is reflowed only on a real change, by the same delta, so views after the list
		// shift with it.
		if(height != origHeight)
		{
			setActualSize(getWidth(), height);
			if(mParent != null)
				mParent.reflowChildren(this, height - origHeight);
		}
		// The origin is reset on every call, even when the size is unchanged.
		setOrigin(0,0); 
		invalidate();
	} 



	void select(){
		if(getFocusedChild() == null)
			return;
		// An event type of 0 means select sends nothing.
		if(mEventType != 0)
			sendEventToWindow(getEvent());
	}
	public void setEvent(Listener listener, int type){
		mListener = listener;
		mEventType = type;
	}

	Event getEvent(){
		View view;
		int N=0;
		view = getFocusedChild();
		if(view != null)
			N = getChildIndex(view);
		return new Event(mListener, mEventType, 0, N, view);
	}

	/** Responds to the select widget and selects the focused view (sends the event if needed)*/
	public boolean eventWidgetUp(int widgetID, Event event){
		if(widgetID == -2) // select widget
		{
			select();
			return true;
		}
		return super.eventWidgetUp(widgetID, event);
	}

			public boolean eventWidgetHeld(int widgetID, Event event){
				Event e;
				if(widgetID == -2) // select widget
				{
					e = getEvent();
					if(e != null)
					{
						// Unlike select, the hold event is sent even with no focused item and even
						// when mEventType is 0.
						e.what = -9; // sent as a hold event
						sendEventToWindow(e);
					}
					return true;
				}
				return super.eventWidgetHeld(widgetID, event);
			}

		/** Enter keys select the currently focused item. */
		public boolean eventKeyUp(char key, Event event){
			if(key == '\r' || key == '\n')
			{
				select();
				return true;
			}
			// Other keys are not passed to the superclass.
			return false;
		}

			/** Returns false when the rect lies (within a 30 pixel margin)
			outside the vertical extent of the list. */
			 		public boolean willFocusWithin(Rect rect){
							// Example: list top 0, height 200. A rect whose top is 171 or more, or
							// whose bottom is below 30, returns false.
							if(rect.top + 30  > getTop() + getHeight())
						return false;
					if(rect.bottom - 30 < getTop())
						return false;
							 		return true;
					}

	
			 		/** Return the frame of the current focused child (or the bounds
					of the container itself, if no child has focus). */
					public Rect getInterestingRect(Rect rect){
								View tmp = getFocusedChild();
								if(tmp != null)
											tmp.getFrame(rect);
								else
											getBounds(rect);
							return rect;
				}

				/**  Create a list
						<p>@param spacing 		is the amount of vertical space left between
						items in the list
						@param resize whether the list resizes itself to fit its items */
						public ListContainer(int spacing, boolean resize){
							mSpacing = spacing;
									mAutoResize = resize;
								}
								
		}
