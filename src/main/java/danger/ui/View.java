package danger.ui;

import danger.app.Event;
import danger.app.Listener;
import danger.audio.Meta;
import danger.system.SysApp;

/**
 * A <code>View</code> is a rectangular area of the screen.
 * It can receive events, and it can paint itself in the graphics domain.
 * <p>
 * A View can contain other Views.
 * Setting the <em>transparent</em> attribute of a view makes
 * <code>paint</code> skip clearing its background.
 * <p>
 * Views internally manage their coordinates in local space,
 * where <code>(0, 0)</code> is the upper left corner of the view.
 * Converting to global space adds the position and origin of the view
 * and of each of its ancestors.
 */
public class View extends Listener
{
	/**
	 * The state flags of a view.
     */
	public static final int STATE_VISIBLE = 1 << 0;
	/**
	 * These bits are combined in mState. For example, 13 is visible, enabled and can-focus.
	 */
	public static final int STATE_FOCUSED = 1 << 1;
	public static final int STATE_ENABLED = 1 << 2;
	public static final int STATE_CAN_FOCUS = 1 << 3;
	public static final int STATE_TRANSPARENT = 1 << 4;
	public static final int STATE_DEBUG_BOUNDS = 1 << 5;

	int mLeft;
	int mTop;
	/**
	 * Width and height are kept non-negative by setSize and the coordinate constructor.
	 */
	int mWidth;
	int mHeight;
	protected int mOriginX;
	protected int mOriginY;
	View mParent;
	View mNext;
	Window mWindow;
	int mState;
	protected Style mStyle;

	/** Called after the view has been decoded.
	  The default implementation does nothing. */
	public void onDecoded() {
	}

	/**
	 * Set a keyed value.
	 * You can set the value of this view's property identified by the <i>key</i>.  Different
	 * types of views can have different 'keyed' properties.
	 * The default implementation does nothing.
	 * @param key The key of the value to set.
	 * @param value The value to set for this <i>key</i>.
	 */
	public void setKeyedValue(int key, int value) {
	}

	/** This routine returns a rectangle that can be used to index this
	  view for the purposes of keyboard based UI control. */
	public Rect getInterestingRect() {
		return getInterestingRect(new Rect());
	}

	/**
	 * This routine fills in the given rectangle to reflect
	 * an area of the view that can be used to index this view.
	 * This method is polymorphic, so if you subclass <code>View</code>, you may return any
	 * rectangle you like.  Whatever it is will be used to index the view
	 * when it is being navigated.
	 * The default implementation returns the view's bounds.
	 * @param rect A container for the rect object. 
	 */
	public Rect getInterestingRect(Rect rect) {
		getBounds(rect);
		return rect;
	}

	/**
	 * Return the parent view.<br>
	 * This method will return <code>null</code> if the view hasn't been attached.
	 * @see #removeChild
	 * @see #addChild
	 */
	public final View getParent() {
		return mParent;
	}

	/**
	 * Return the next sibling view. Return <code>null</code> if it is the last child.
	 */
	public final View getSibling() {
		return mNext;
	}

	/**
	 * Return the first (top) child view of this view.
	 * The base implementation throws a <code>UIException</code>, since it is not a container.
	 */
	public View getFirstChild() {
		throw new UIException("not a container");
	}

	/**
	 * Return the last (bottom) child view.
	 * The base implementation throws a <code>UIException</code>, since it is not a container.
	 */
	public View getLastChild() {
		throw new UIException("not a container");
	}

	/**
	 * Return the last (bottom) child view.
	 * The base implementation throws a <code>UIException</code>, since it is not a container.
	 */
	public View getBottomChild() {
		throw new UIException("not a container");
	}

	/**
	 * Add a child view.
	 * The base implementation throws a <code>UIException</code>, since it is not a container.
	 * @see #onAddedToParent
	 */
	public void addChild(View child) {
		throw new UIException("not a container");
	}

	/**
	 * Remove a child view.
	 * The base implementation throws a <code>UIException</code>, since it is not a container.
	 * @see #onRemovedFromParent
	 */
	public void removeChild(View child) {
		throw new UIException("not a container");
	}

	/**
	 * Called when a child view has changed size.
	 * The base implementation throws a <code>UIException</code>, since it is not a container.
	 */
	public void reflowChildren(View child, int delta) {
		throw new UIException("not a container");
	}

	/**
	 * Return true if the child is visible in screen coordinates.
	 * The base implementation throws a <code>UIException</code>, since it is not a container.
	 */
	public boolean childIsOnScreen(View child) {
		throw new UIException("not a container");
	}

	/**
	 * Asks the parent whether this view is visible on screen.
	 */
	public boolean isOnScreen() {
		// This requires a parent. A parent that does not override childIsOnScreen throws
		// UIException.
		return mParent.childIsOnScreen(this);
	}

	/**
	 * Write this view's frame into <var>frame</var> and return it.
	 * The frame of a view is relative to its parent.
	 * @see #getBounds
	 * @see #localToGlobal
	 */
	public final Rect getFrame(Rect frame) {
		frame.left = mLeft;
		frame.top = mTop;
		frame.right = mLeft + mWidth;
		frame.bottom = mTop + mHeight;
		return frame;
	}

	/**
	 * Return the frame of the view.
	 * The frame of a view is relative to its parent.
	 * @see #getBounds
	 */
	public final Rect getFrame() {
		return getFrame(new Rect());
	}

	/**
	 * Write this view's bounds into <var>bounds</var> and return it.
	 * This rectangle is always [0, 0, width, height].
	 * @see #getFrame
	 * @see #localToGlobal
	 * @see #globalToLocal
	 */
	public final Rect getBounds(Rect bounds) {
		bounds.left = 0;
		bounds.top = 0;
		bounds.right = mWidth;
		bounds.bottom = mHeight;
		return bounds;
	}

	/**
	 * Return this view's bounds.
	 * This rectangle is always [0, 0, width, height].
	 * @see #getFrame
	 */
	public final Rect getBounds() {
		return getBounds(new Rect());
	}

	/**
	 * Return <code>true</code> if <code>rect</code> intersects this view's bounds <code>[0, 0, width, height]</code>.
	 */
	public final boolean boundsIntersect(Rect rect) {
		return boundsIntersect(rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * Return <code>true</code> if the rectangle <code>[left, top, right, bottom]</code> intersects this view's bounds <code>[0, 0, width, height]</code>.
	 */
	public final boolean boundsIntersect(int left, int top, int right, int bottom) {
		// The comparisons are strict, so a rectangle that only touches an edge does not intersect.
		// For example, with width 50, a rectangle whose left is 50 misses.
		return (left < mWidth && top < mHeight && right > 0 && bottom > 0);
	}

	/**
	 * Return the width of the view.
	 * @see #getHeight
	 */
	public final int getWidth() {
		return mWidth;
	}

	/**
	 * Return the height of the view.
	 * @see #getWidth
	 */
	public final int getHeight() {
		return mHeight;
	}

	/**
	 * Retrieve the left side of this view frame.
	 * @see #getTop
	 * @see #getFrame
	 */
	public final int getLeft() {
		return mLeft;
	}

	/**
	 * Retrieve the right side of this view frame.
	 * @see #getTop
	 * @see #getFrame
	 */
	public final int getRight() {
		return mLeft + mWidth;
	}

	/**
	 * Retrieve the top of this view frame.
	 * @see #getLeft
	 * @see #getBottom
	 * @see #getFrame
	 */
	public final int getTop() {
		return mTop;
	}

	/**
	 * Retrieve the bottom of this view frame.
	 * @see #getTop
	 * @see #getFrame
	 */
	public final int getBottom() {
		return mTop + mHeight;
	}

	/**
	 * Move the view to a new location in its parent's coordinate system.
	 */
	public void setPosition(int left, int top) {
		mLeft = left;
		mTop = top;

		// The parent is invalidated rather than this view, so the area the view moved away from is
		// also redrawn.
		if (mParent != null && (mState & STATE_VISIBLE) != 0)
			mParent.invalidate();
	}

	/**
	 * Set the size of the view.
	 * A negative dimension throws a <code>UIException</code>.
	 */
	public void setSize(int width, int height)
	{
		// OR-ing sets the sign bit when either value is negative. For example, 5 | -1 is -1 and
		// throws, while two non-negative values give a non-negative result.
		if ((width | height) < 0)
			throw new UIException("cannot have a negative dimension");
		mWidth = width;
		mHeight = height;

		if (mParent != null && (mState & STATE_VISIBLE) != 0)
			mParent.invalidate();
	}

	/**
	 * Move and resize the receiver to the new rectangle in parent coordinates.
	 */
	public void setFrame(Rect frame) {
		// Position is applied first, so a frame with a negative size throws after the view has
		// already moved.
		setPosition(frame.left, frame.top);
		setSize(frame.right - frame.left, frame.bottom - frame.top);
	}

	/**
	 * Resize the receiver to the new width while preserving the location of its top left point.
	 */
	public void setWidth(int width) {
		setSize(width, mHeight);
	}

	/**
	 * Resize the receiver to the new height while preserving the location of its top left point.
	 */
	public void setHeight(int height) {
		setSize(mWidth, height);
	}

	/**
	 * Convert a graphical point from local space to global space.
	 */
	public Point localToGlobal(Point point) {
		View v = this;
		int x = point.h;
		int y = point.v;
		do {
			// Each level adds its frame position and its origin. For example, x 2 in a view at
			// left 10 with origin 0, inside a root at left 5 with origin -3, gives 2 + 10 + 5 - 3
			// = 14.
			x += v.mLeft + v.mOriginX;
			y += v.mTop + v.mOriginY;
		} while ((v = v.mParent) != null);

		point.h=x;
		point.v=y;

		return point;
	}

	/**
	 * Convert a graphical rectangle from local space to global space.
	 */
	public Rect localToGlobal(Rect rect) {
		View v = this;
		int left = rect.left;
		int top = rect.top;
		int right = rect.right;
		int bottom = rect.bottom;
		do {
			int deltaH = v.mLeft + v.mOriginX;
			int deltaV = v.mTop + v.mOriginY;
			left += deltaH;
			right += deltaH;
			top += deltaV;
			bottom += deltaV;
		} while ((v = v.mParent) != null);
		rect.left = left;
		rect.top = top;
		rect.right = right;
		rect.bottom = bottom;
		return rect;
	}

	/**
	 * Convert a graphical rectangle from global space to local space.
	 */
	public Rect globalToLocal(Rect rect) {
		View v = this;
		int left = rect.left;
		int top = rect.top;
		int right = rect.right;
		int bottom = rect.bottom;
		// This subtracts exactly the offsets localToGlobal adds, so the two calls undo each other.
		do {
			int deltaH = v.mLeft + v.mOriginX;
			int deltaV = v.mTop + v.mOriginY;
			left -= deltaH;
			right -= deltaH;
			top -= deltaV;
			bottom -= deltaV;
		} while ((v = v.mParent) != null);
		rect.left = left;
		rect.top = top;
		rect.right = right;
		rect.bottom = bottom;
		return rect;
	}

	/**
	 * Convert a rectangle from local coordinates to window coordinates.
	 */
	public Rect localToWindow(Rect rect) {
		View view = this;
		Window window = getWindow();
		int left = rect.left;
		int top = rect.top;
		int right = rect.right;
		int bottom = rect.bottom;
		do {
			int deltaH = view.mLeft + view.mOriginX;
			int deltaV = view.mTop + view.mOriginY;
			left += deltaH;
			right += deltaH;
			top += deltaV;
			bottom += deltaV;
		} while ((view = view.mParent) != null && view != window);
		rect.left = left;
		rect.top = top;
		rect.right = right;
		rect.bottom = bottom;
		return rect;
	}

	/**
	 * Convert a rectangle from window coordinates to local coordinates.
	 */
	public Rect windowToLocal(Rect rect) {
		View view = this;
		Window window = getWindow();
		int left = rect.left;
		int top = rect.top;
		int right = rect.right;
		int bottom = rect.bottom;
		do {
			int deltaH = view.mLeft + view.mOriginX;
			int deltaV = view.mTop + view.mOriginY;
			left -= deltaH;
			right -= deltaH;
			top -= deltaV;
			bottom -= deltaV;
		} while ((view = view.mParent) != null && view != window);
		rect.left = left;
		rect.top = top;
		rect.right = right;
		rect.bottom = bottom;
		return rect;
	}

	/**
	 * Paint the view contents using the given Pen.
	 * If the view is transparent, this method will do nothing.
	 * Otherwise it clears the graphics area to the view's
	 * background colour.
	 * @see #clear
	 */
	public void paint(Pen p) {
		if ((mState & STATE_TRANSPARENT) == 0)
			clear(p);
	}

	/**
	 * Clear the graphics domain to the receiver's background color.
	 * Clears the rectangle <code>[0, 0, width, height]</code>.
	 */
	public void clear(Pen p) {
		int color = p.getColor();
		p.setColor(mStyle.getColor(0));
		// Local coordinates are shifted by the origin, so the view's own area starts at minus the
		// origin. For example, origin (0, 30) fills y from -30 to height - 30. The caller's pen
		// color is restored afterwards.
		p.fillRect(-mOriginX, -mOriginY, -mOriginX + mWidth, -mOriginY + mHeight);
		p.setColor(color);
	}

	/**
	 * Invalidate the entire view so that it gets redrawn.
	 */
	public void invalidate() {
		invalidate(0, 0, mWidth, mHeight);
	}

	/**
	 * Invalidate a subregion of a view so that it gets redrawn.
	 * Nothing happens if the view has no window or it or an ancestor is hidden.
	 * @see danger.ui.WindowManager#invalidate
	 */
	public void invalidate(int left, int top, int right, int bottom) {
		View view = this;
		// Each level, this view included, must be visible, or nothing is invalidated. The
		// rectangle is converted to global coordinates the same way as localToGlobal.
		if (mWindow == null)
			return;

		do {
			if ((view.mState & STATE_VISIBLE) == 0)
				return;
			int deltaH = view.mLeft + view.mOriginX;
			int deltaV = view.mTop + view.mOriginY;
			left += deltaH;
			right += deltaH;
			top += deltaV;
			bottom += deltaV;
		} while ((view = view.mParent) != null);

		WindowManager.invalidate(mWindow, left, top, right, bottom);
	}

	/**
	 * Invalidate the rectangle described in <var>rect</var>.
	 * If rect is null, no invalidation will take place.
	 * @see danger.ui.View#invalidate(int,int,int,int)
	 */
	public void invalidate(Rect rect) {
		if (rect != null)
			invalidate(rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * Returns <code>true</code> if the view is visible (<em>shown</em>), otherwise returns <code>false</code>.
	 */
	public final boolean isVisible() {
		return (mState & STATE_VISIBLE) != 0;
	}

	/**
	 * Make the receiver visible (see <code>#isVisible</code>).
	 * <em>Note: a visible view inside an invisible parent will not be seen.</em>
	 * @see #hide
	 * @see #isVisible
	 */
	public void show() {
		// The flag must be set before invalidate, which returns early for a hidden view.
		mState |= STATE_VISIBLE;
		if (mParent != null)
			invalidate();
	}

	/**
	 * Make the receiver invisible (see <code>#isVisible</code>).
	 * @see #show
	 * @see #isVisible
	 */
	public void hide() {
		mState &= ~STATE_VISIBLE;
		// This view's own invalidate would now return early because it is hidden, so the parent is
		// invalidated to erase it.
		if (mParent != null)
			mParent.invalidate();
	}

	/**
	 * Programmatically show or hide the receiver.
	 * @param visible <em>true</em> makes the view visible, <em>false</em> makes it invisible
	 */
	public final void setVisible(boolean visible) {
		if (visible)
			show();
		else
			hide();
	}

	/**
	 * Returns <code>true</code> if the view is enabled.
	 * @see #enable
	 * @see #disable
	 */
	public final boolean isEnabled() {
		return (mState & STATE_ENABLED) != 0;
	}

	/**
	 * Enable the view.
	 * @see #disable
	 * @see #isEnabled
	 */
	public void enable() {
		mState |= STATE_ENABLED;
		// The hook runs after the flag changes, so isEnabled already reports the new state inside
		// it.
		onEnabledStateChanged();
		invalidate();
	}

	/**
	 * Disable the view.
	 * @see #enable
	 * @see #isEnabled
	 */
	public void disable() {
		mState &= ~STATE_ENABLED;
		onEnabledStateChanged();
		invalidate();
	}

	/**
	 * Programmatically enable or disable the receiver.
	 * @param enabled if <em>true</em>, enable, otherwise disable
	 */
	public final void setEnabled(boolean enabled) {
		if (enabled)
			enable();
		else
			disable();
	}

	/**
	 * A method which tells the view that it has been enabled or disabled.
	 */
	protected void onEnabledStateChanged() {
	}

	/**
	 * Return the focused child view.
	 * The base implementation returns <code>null</code>.
	 */
	public View getFocusedChild() {
		return null;
	}

	/**
	 * Return <code>true</code> if the view has key focus.
	 */
	public final boolean isFocused() {
		return ((mState & STATE_FOCUSED) != 0);
	}

	/**
	 * Take key focus for this view.
	 */
	public void takeFocus(boolean gotFocus) {
		mState |= STATE_FOCUSED;
		invalidate();
	}

	/**
	 * Remove the receiver's keyboard focus.
	 * @see #takeFocus
	 * @see #isFocusable
	 */
	public void loseFocus() {
		mState &= ~STATE_FOCUSED;
		// The flag is cleared first. An exception during redraw is only printed, so focus is lost
		// regardless.
		try {
			invalidate();
		} catch (Exception t) {
            t.printStackTrace();
		}
	}

	/**
	 * The receiving view will be <em>transparent</em>.
	 * If transparent, a view does not clear its background when painted.
	 */
	public void setTransparent(boolean transparent) {
		if (transparent)
			mState |= STATE_TRANSPARENT;
		else
			mState &= ~STATE_TRANSPARENT;
	}

	/**
	 * Return <code>true</code> if the view is transparent.
	 */
	public final boolean isTransparent() {
		return ((mState & STATE_TRANSPARENT) != 0);
	}

	/**
	 * Determines whether the view will be allowed to take key focus.
	 * @see #isFocusable
	 * @see #takeFocus
	 * @see #getAcceptFocus
	 */
	public void setAcceptFocus(boolean trueFalse) {
		if (trueFalse)
			mState |= STATE_CAN_FOCUS;
		else
			mState &= ~STATE_CAN_FOCUS;
	}

	/**
	 * Returns <code>true</code> if this view will accept keyboard focus.
	 */
	public final boolean getAcceptFocus() {
		return ((mState & STATE_CAN_FOCUS) != 0);
	}

	/**
	 * Return <code>true</code> if a view can take focus.
	 */
	public boolean isFocusable() {
		// All three bits are required. For example, visible and enabled without can-focus gives
		// false.
		return ((mState & (STATE_VISIBLE|STATE_ENABLED|STATE_CAN_FOCUS)) == (STATE_VISIBLE|STATE_ENABLED|STATE_CAN_FOCUS));
	}

	/**
	 * Set the background colour of the view.
	 * @see #getBackgroundColor
	 */
	public void setBackgroundColor(int pixel) {
		setStyleColor(0, pixel);
	}

	/**
	 * Return the background color of the view.
	 * @see #setBackgroundColor
	 */
	public int getBackgroundColor() {
		return mStyle.getColor(0);
	}

	/**
	 * Turn on or off the debug bounds flag.
	 * @param trueFalse sets or clears the flag
	 */
	public void setDebugBounds(boolean trueFalse) {
		if (trueFalse)
			mState |= STATE_DEBUG_BOUNDS;
		else
			mState &= ~STATE_DEBUG_BOUNDS;
	}

	/**
	 * Called when the view has been inserted into the parent/child hierarchy.
	 * The default implementation does nothing.
	 * @see #onRemovedFromParent
	 * @see #addChild
	 */
	public void onAddedToParent() {
	}

	/**
	 * Called when the view has been removed from the parent/child hierarchy.
	 * The default implementation does nothing.
	 * @see #onAddedToParent
	 * @see #removeChild
	 */
	public void onRemovedFromParent() {
	}

	/**
	 * This method is called when a window paint event is received.
	 */
	protected void onWindowPaint() {
	}

	protected void onPeriodicPulse() {
	}

	/**
	 * Return <code>true</code> to drop the event before it is dispatched.
	 * The default implementation drops nothing.
	 */
	protected boolean shouldDropEvent(Event event) {
		return false;
	}

	protected final boolean receiveEventInternal(Event event) {
		// A dropped event reports as handled, so no other view tries it.
		if (shouldDropEvent(event))
			return true;
		boolean handled = false;

		switch (event.type) {
		case Event.EVENT_WINDOW_PAINT:
			onWindowPaint();
			handled = true;
			break;

		case Event.EVENT_KEY_DOWN:
            // The character comes from event.what, cast to char.
            handled = eventKeyDown((char)event.what, event);
			break;
        case Event.EVENT_KEY_REPEAT:
            handled = eventKeyRepeat((char)event.what, event);
            break;
        case Event.EVENT_KEY_HELD:
            handled = eventKeyHeld((char)event.what, event);
            break;
        case Event.EVENT_KEY_UP:
            handled = eventKeyUp((char)event.what, event);
            break;

        case Event.EVENT_WIDGET_UP:
            handled = eventWidgetUp(event.what, event);

            // Jump to the chooser when widget -9 is released unhandled.
            if (event.what==-9) {
                if (!handled) {
                    SysApp.jumpToChooser(true);    
                    handled = true;
                }
                // This completion call runs for every widget -9 release, handled or not.
                EventManager.jumpEventCompleted();
            }
            break;

		case Event.EVENT_WIDGET_DOWN:
            handled = eventWidgetDown(event.what, event);
            break;
            
        case Event.EVENT_WIDGET_HELD:
            handled = eventWidgetHeld(event.what, event);
            break;
            
        case Event.EVENT_SHORTCUT:
            // handled stays false here. The shortcut's outcome is reported only through
            // onShortcutConsumed.
            onShortcut(event.modifierIsActive(1) ? (char)event.what : (char)event.data, event);
            break;


        case Event.EVENT_PERIODIC_PULSE:
            // Both the overridable handler and the onPeriodicPulse hook run on each pulse. Only
            // the handler's result is returned.
            handled = eventPeriodicPulse(event.timestamp);
			onPeriodicPulse();
            break;

		default:
			break;
		}
		return handled;
	}

	protected void onShortcutConsumed(char c, boolean handled) {
        // One sound is played when the shortcut was handled and a different one when it was not.
        Meta.play(handled ? 0x70000052 : 0x70000002);
    }

    /**
     * Same as <code>onShortcut(c, null)</code>.
     */
    protected void onShortcut(char c) {
        onShortcut(c, null);
    }

    protected void onShortcut(char c, Event event) {
        boolean handled = eventShortcut(c, event);
        onShortcutConsumed(c, handled);
    }

	/**
	 * Handle a key down event.
	 * Return <code>true</code> if you handled the event, <code>false</code> if you want to allow the view(s) under you to try to handle it.
	 */
	public boolean eventKeyDown(char c, Event event) {
		return false;
	}

	/**
	 * Handle a key repeat event.
	 * Return <code>true</code> if you handled the event, <code>false</code> if you want to allow the view(s) under you to try to handle it.
	 */
	public boolean eventKeyRepeat(char c, Event event) {
		return false;
	}

	/**
	 * Handle a key up event.
	 * Return <code>true</code> if you handled the event, <code>false</code> if you want to allow the view(s) under you to try to handle it.
	 */
	public boolean eventKeyUp(char c, Event event) {
		return false;
	} 
	
	/**
	 * Handle a key held event.
	 * Return <code>true</code> if you handled the event, <code>false</code> if you want to allow the view(s) under you to try to handle it.
	 */
	public boolean eventKeyHeld(char c, Event event) {
		return false;
	}

	/**
	 * Handle a widget up event.
	 * Return <code>true</code> if you handled the event, <code>false</code> if you want to allow the view(s) under you to try to handle it.
	 */
	public boolean eventWidgetUp(int widget, Event event) {
		return false;
	}

	/**
	 * Handle a widget down event.
	 * Return <code>true</code> if you handled the event, <code>false</code> if you want to allow the view(s) under you to try to handle it.
	 */
	public boolean eventWidgetDown(int widget, Event event) {
		return false;
	}

	/**
	 * Handle a widget held event.
	 * Return <code>true</code> if you handled the event, <code>false</code> if you want to allow the view(s) under you to try to handle it.
	 */
	public boolean eventWidgetHeld(int widget, Event event) {
		return false;
	}

	/**
	 * Handle a shortcut key event.
	 * Return <code>true</code> if you handled the event, <code>false</code> if you want to allow the view(s) under you to try to handle it.
	 */
    public final boolean eventShortcut(char c) {
        return eventShortcut(c, null);
	}
    
	/**
	 * Handle a shortcut key event.
	 * Return <code>true</code> if you handled the event, <code>false</code> if you want to allow the view(s) under you to try to handle it.
     @param c Specifies the character of the shortcut key
     @param e Specifies an event
	 */
    public boolean eventShortcut(char c, Event e) {
        return false;
    }

	/**
	 * Handle a periodic pulse event.
	 * Return <code>true</code> if you handled the event, <code>false</code> if you want to allow the view(s) under you to try to handle it.
	 */
	public boolean eventPeriodicPulse(int ticks) {
		return false;
	}

	/** Send an event to the window of this view, or to its own listener if the event has one. */
	public final void sendEventToWindow(Event event) {
        try {
            // An event without its own listener goes to the window's listener. Any exception,
            // including one from a view with no window, is printed and not rethrown.
            if (null == event.getListener())
                mWindow.getListener().sendEvent(event);
            else
                super.sendEvent(event);
        } catch (Exception t) {
            t.printStackTrace();
        }
	}

	/**
	 * Move the view to a new position, given as a displacement from the current position.
	 */
	public void moveBy(int deltaH, int deltaV) {
		setPosition(mLeft + deltaH, mTop + deltaV);
	}

	/**
	 * Set the top edge of the view, without changing the position on the left.
	 */
	public void setTop(int top) {
		setPosition(mLeft, top);
	}

  	/**
	 * Set the bottom edge of the view, without changing the position on the left.
	 */
	public void setBottom(int bottom) {
		// The height is kept. For example, bottom 100 with height 20 gives top 80.
		setPosition( mLeft, bottom - mHeight );
	}

	/**
	 * Set the left edge of the view, without changing the position on top.
	 */
	public void setLeft(int left) {
		setPosition(left, mTop);
	}

	/**
	 * Set the right edge of the view, without changing the position on top.
	 */
	public void setRight(int right) {
		// The width is kept. For example, right 100 with width 30 gives left 70.
		setPosition(right - mWidth, mTop);
	}

	/**
	 * Set the origin point of the receiver.
	 * The effect is to offset the reference of the coordinate system without actually moving the view.
	 */
	public void setOrigin(int h, int v) {
		// Nothing is invalidated here, so callers that scroll by changing the origin must trigger
		// the redraw.
		mOriginX = h;
		mOriginY = v;
	}

	/**
	 * Set the vertical origin of the receiver.
	 * @param v the new vertical origin
	 */
	public void setOrigin(int v) {
		setOrigin(mOriginX, v);
	}

	/**
	 * Instructs the view to restore its origin point to <code>(0, 0)</code>.
	 * @see #setOrigin
	 */
	public void resetOrigin() {
		setOrigin(0, 0);
	}

	/**
	 * Gets the origin point of the receiver.
	 */
	public final Point getOrigin() {
		return getOrigin(new Point());
	}

	/**
	 * Gets and writes the origin point to a Point object.
	 */
	public final Point getOrigin(Point point) {
		point.h = mOriginX;
		point.v = mOriginY;
		return point;
	}

	/**
	 * Gets the <em>x</em> (horizontal) of the origin point of the receiver.
	 */
	public final int getOriginX() {
		return mOriginX;
	}

	/**
	 * Gets the <em>y</em> (vertical) of the origin point of the receiver.
	 */
	public final int getOriginY() {
		return mOriginY;
	}

	/**
	 * Offsets the origin point of the receiver.
	 * This can be used for emulating scrolling.
	 */
	public void offsetOrigin(int h, int v) {
		setOrigin(mOriginX + h, mOriginY + v);
	}

	/**
	 * Offsets the vertical origin of the receiver.
	 * This can be used for emulating scrolling.
	 */
	public void offsetOrigin(int v) {
		setOrigin(mOriginX, mOriginY + v);
	}

	/**
	 * Return the window that owns this view.
	 */
	public final Window getWindow() {
		return mWindow;
	}
	
	/**
	 * Let the receiver know which window owns it.
	 * @param w the new window object to set as the owning window of the receiver
	 */
	public void setWindow(Window w) {
		mWindow = w;
	}

	/**
	 * Returns <code>true</code> when the vertical extent of this view's frame lies within <var>bounds</var>.
	 * <code>false</code> is returned if the top of bounds is below the view's top or the bottom of bounds is above the view's bottom.
	 */
	public boolean willFocusWithin(Rect bounds) {
		// Only the vertical extent of the frame, in parent coordinates, is tested. For example,
		// top 10 and height 20 need bounds.top <= 10 and bounds.bottom >= 30.
		if (bounds.top > mTop)
			return false;
		if (bounds.bottom < mTop + mHeight)
			return false;
		return true;
	}

	/**
	 * A version of <code>willFocusWithin</code> with partial/selective modes.
	 * The base implementation ignores <code>isPartial</code>.
	 * @param bounds a rectangle in the coordinate system of the receiving <code>View</code>
	 * @param isPartial the mode <code>true</code> indicates a partial, <code>false</code> a total enclosure check
     * @see #keepRectInView
     * @see #willFocusWithin(Rect)
	 */
	public boolean willFocusWithin(Rect bounds, boolean isPartial) {
		return willFocusWithin(bounds);
	}

	/**
	 * Attempts to translate the view to render the given rectangle visible.
	 * Returns <code>true</code> if the view needed to be translated.
	 * The base implementation does nothing and returns <code>false</code>.
	 * @param bounds a rectangle in the coordinate system of the receiving <code>View</code>
     * @see #willFocusWithin
	 */
	public boolean keepRectInView(View view, Rect bounds) {
		return false;
	}

	/**
	 * Obtain the view's style.
	 */
	public Style getStyle() {
		return mStyle;
	}

	/**
	 * Set a new style object for this view. If <code>inStyle</code> is <code>null</code>, the system style is set.
	 */
	public void setStyle(Style inStyle) {
		// This falls back to the shared system style rather than storing null, so style reads
		// never see null.
		mStyle = (inStyle != null) ? inStyle : Style.getSystemStyle();
		invalidate();
	}

	/**
	 * Return a copy of the receiving view's style.
	 * @see #setStyle(Style)
	 */
	public Style copyStyle()
	{
		return new Style(mStyle);
	}

	/**
	 * Check if the style is the default (<code>System</code>) style.
	 * If we change it, we must copy it.
	 */
	public boolean styleIsDefault()
	{
		return (mStyle == Style.getSystemStyle());
	}

	/**
	 * Set a single index in the style.
	 */
	public void setStyleColor(int index, int rgb)
	{
		// An unchanged value returns early. This avoids copying the shared system style and firing
		// onStyleChanged for nothing.
		if (mStyle.getColor(index) == rgb)
			return;
		// The system style is one shared instance, so it is copied before being changed. Otherwise
		// the change would reach every view still using it.
		if(styleIsDefault())
			mStyle = copyStyle();
		mStyle.setColor(index, rgb);
		onStyleChanged(index);
	}

	/**
	 * Set a single index in the style.
	 */
	public void setStyleFont(int index, Font font)
	{
		// Fonts are compared by reference, so an equal but distinct Font still copies the style
		// and fires onStyleChanged.
		if (mStyle.getFont(index) == font)
			return;
		if (styleIsDefault())
			mStyle = copyStyle();
		mStyle.setFont(index, font);
		onStyleChanged(index);
	}

	/**
	 * Gets a single index in the style.
	 */
	public int getStyleColor(int index)
	{
		return mStyle.getColor(index);
	}

	/**
	 * Gets a single index in the style.
	 */
	public Font getStyleFont(int index)
	{
		return mStyle.getFont(index);
	}

	/**
	 * Set the frame indexes in the style to the same value.
	 */
	public void setStyleFrameColor(int color)
	{
		// Each call may fire onStyleChanged separately, up to three times.
		setStyleColor(2, color);
		setStyleColor(18, color);
		setStyleColor(10, color);
	}

	/**
	 * A utility method to swap two style colours.
	 */
	public final void swapStyleColors(int index1, int index2)
	{
		if (index1 == index2)
			return;

		// The first color is saved before it is overwritten. Each set can fire onStyleChanged.
		int swap = getStyleColor(index1);
		setStyleColor(index1, getStyleColor(index2));
		setStyleColor(index2, swap);
	}

	/**
	 * Override this method to implement a custom handler when the style changes.
	 * @param i the style color or font index that has changed
	 */
	protected void onStyleChanged(int i)
	{
	}

	private final void init() 
    {
		mStyle = Style.getSystemStyle();
    }
	    
    public View()
    {
		init();
		// New views start enabled but hidden and not focusable, so show is needed before they
		// draw.
		mState = STATE_ENABLED;
    }

	/**
	 * Construct a View object from a <code>Rect</code>.
	 * @param rect Initializes bounding rect of the view.
	 */
    public View(Rect rect)
    {
		this(rect.left, rect.top, rect.right, rect.bottom); 
    }

	/**
	 * Construct a View object from co-ordinates.
	 * @param left initializes left location of the bounding rect.
	 * @param top initializes top location of the bounding rect.
	 * @param right initializes right location of the bounding rect.
	 * @param bottom initializes bottom location of the bounding rect.
	 */
    public View(int left, int top, int right, int bottom) 
    {
		init();
		// reject negative dimensions
		int width = right-left;
		int height = bottom-top;
		// For example, left 10 and right 5 give width -5, which throws before any field is set.
		if ((width | height) < 0)
			throw new UIException("impossible size");
		mLeft = left;
		mTop = top;
		mWidth = width;
		mHeight = height;
		mState = STATE_ENABLED;
    }
};
