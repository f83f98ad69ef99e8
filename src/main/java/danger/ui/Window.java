package danger.ui;

import danger.app.Application;
import danger.app.Event;
import danger.app.Listener;
import danger.internal.Date;
import danger.system.SystemTimer;
import danger.util.VectorUtils;
import danger.util.format.DateFormat;
import danger.util.format.StringFormat;

import java.util.Stack;
import java.util.Vector;

/**
A window is a top-level <a href="Container.html">container</a> that is attached
to the <a HREF="WindowManager.html">window manager</a> and linked to its
<a href="../app/Application.html">application</a>.
It keeps a map from numeric control IDs to its child views, so controls
added from dialog resources can be looked up and modified by ID.
*/
public class Window extends Container {
    
    // BITS:
    
    /**
	Set when this window occupies the entire screen.
	@see #isFullScreen
    */
    protected final static int STATE_FULLSCREEN			= 0x00000040;
    
    protected final static int STATE_UNUSED1			= 0x00000080;
    
	/**
	If set, UI events are dropped while this window is not the front window.
    */
    protected final static int STATE_DROP_ORPHANED_EVENTS	= 0x00000100;
    /**
	If set, the window hides itself after it has been idle for a while.
    */
    protected final static int STATE_AUTO_HIDE_IF_IDLE		= 0x00000200;
    
    private static final int ANIM_STEPS = 4;

    /** The idle interval before the window hides itself */
    private static final int AUTO_DISMISS_INTERVAL = 15000;

	
	/** Link to my shadow (system-private data object). */
    Shadow mShadow;

	/**
	The <a href="Pen.html">pen</a> last handed out by the window manager.
	Cached and passed back on the next paint to avoid constant allocations.
	@see WindowManager
    */
    Pen mCachedPen;

    /** A timer answers the question is it time to hide yet? */
    private SystemTimer mIdleAutoHideTimer;

    /**
    window's default listener.
	Used for events assigned with setEventForControlWithID that
	carry no listener of their own.
    */
    protected Listener mDefaultListener;
	
    /** maps control IDs to indexes into mChildrenWithID; -1 means unused */
    int[] mIDMap;
	
    /** the children that have an ID */
    Vector mChildrenWithID;
    
    /** freed slots in mChildrenWithID, available for reuse */
    Stack mEmptyChildrenWithID;
    
    // metrics
    
    protected int mBusyPaintCount;
    
    // dialog creation methods:
    
    /** add controls to this window from a dialog resource */
    public void addFromDialogResource( int kid ) {
		addFromDialogResource( kid, null );
    }

    /** add controls to this window from a dialog resource, using the specified <a HREF="../app/Application.html">listener</a> */
    public void addFromDialogResource( int kid, Listener h ) {
		getApplication().getResources().addToWindowFromDialogResource( this, kid, h );
    }

    // lifecycle methods:

    /** moves this window */
    public void setPosition( int x, int y ) {
	WindowManager.setPosition( this, x, y );
    }
    
    /** sizes this window */
    public void setSize( int w, int h ) {
	WindowManager.setSize( this, w, h );
    }
    
    /** shows this window */
    public void show() {
		// The next pulse starts a fresh timer, so auto-hide waits at least one full interval
		// counted from that pulse.
		mIdleAutoHideTimer = null;		// give me a full wait period before decision to hide
        if (!isVisible()) {
	        // Bit 0 is the visible bit. The active menu is hidden unconditionally, but only when
	        // the window was hidden before; showing an already visible window leaves the menu
	        // alone.
	        mState |= 1;	// visible
	        hideActiveMenu(false);
        }
		WindowManager.show( this );
    }
	
	/** hides this window */
	public void hide() {
		mState &= ~1;	// visible
		WindowManager.hide( this );
		// Runs only after the visible bit is cleared and the window manager hide call has
		// returned.
		hideActiveMenu(true);
	}

	protected void hideActiveMenu(boolean onlyIfOrphaned)
	{
		Application app = getApplication();
		if (onlyIfOrphaned)
			app.hideActiveMenuIfOrphaned();
		else
			app.hideActiveMenu();
	}

	/**
	Paints this window with the pen from the window manager.
	Exceptions thrown while painting are reported and do not stop the paint from ending.
	*/
	protected final void onWindowPaint()
	{
		// The pen from the last paint is handed back for reuse. A null result means nothing is
		// painted and endPaint is not called.
		Pen p = WindowManager.startPaint( this, mCachedPen );
		if ( p != null ) {
			mCachedPen = p;
			try {
				paint( p );
				// state bit 0x20 outlines the window in green
				if ( (mState & 0x20) != 0 ) {
					p.setColor( 0x00FF00 );
					p.drawRect( 0, 0, mWidth, mHeight );
				}
			}
			catch ( Throwable t ) {
				// Any Throwable, Errors included, is printed and swallowed, so endPaint below
				// still runs after every non-null startPaint.
				System.err.println( "Window exception: " + t );
				t.printStackTrace();
			}
			WindowManager.endPaint( this );
		}
	}

	protected final void onPeriodicPulse()
	{
		doAutoHide();
	}

	/**
	Returns true if the event should be dropped. Any UI event restarts the idle wait.
	*/
	protected final boolean shouldDropEvent( Event e )
	{
		// Any UI event restarts the idle wait, even one that is then dropped.
		if ( e.isUIEvent() ) {
			mIdleAutoHideTimer = null;
			// Dropping needs both conditions: this window is not in front of its application and
			// STATE_DROP_ORPHANED_EVENTS is set.
			if ( WindowManager.getFrontWindow( mShadow.app ) != this
					&& (mState & STATE_DROP_ORPHANED_EVENTS) != 0 ) {
				return true;
			}
		}
		return false;
	}

    
    /**
	override this to handle messages
    */
    public void receiveMessage( int cmd, int bits, Object o ) {}

	/**
	Override this to adjust the action menu state.
	*/
    public void adjustActionMenuState() {}

	/**
	Override this to state whether or not the action menu is visible.
	Returns false by default.
    */
    public boolean isActionMenuVisible() {
		return false;
	}
	
	/**
	Centers this window on the screen
	*/
	public void centerOnScreen()
	{
		centerHorizontal();
		centerVertical();
	}

	/**
	Centers this window horizontally on the screen.
	*/
	public void centerHorizontal()
	{
		int swidth = Screen.getWidth();
		int wwidth = getWidth();
		// Each half is rounded down separately: screen 240 and window 101 give 120 - 50 = 70,
		// while centerVertical's (240 - 101) / 2 gives 69.
		setLeft(swidth / 2 - wwidth / 2);
	}

	/**
	Centers this window vertically on the screen.
	*/
	public void centerVertical()
	{
		int wheight = getHeight();
		int sheight = Screen.getHeight();
		setTop((sheight - wheight) / 2);
	}

	/**
	Calculates a position that centers the window just under the titlebar.
	Does not alter the window's dimensions -- those should be set beforehand.
	Does not attempt to compensate for the case when the window is too large
	to fit in its centered position; instead it will start drawing the window
	up off the top of the screen.
	*/
	public void centerUnderTitleBar()
	{
		TitleBar tb = TitleBar.getInstance();
		int tbheight = tb.getHeight();
		int sheight = Screen.getHeight();
		int wheight = getHeight();

		int usableheight = sheight - tbheight;
		// Centers within the area below the title bar: screen 240, title bar 20 and window 100
		// give 220 / 2 - 50 + 20 = 80.
		int newTop = (usableheight / 2 - wheight / 2) + tbheight;
		setTop(newTop);
		centerHorizontal();
	}

	/**
	Returns the application this window belongs to.
	*/
	public Application getApplication()
	{
		return mShadow.app;
	}
	
	/**
	Returns the handler for this window.
	*/
	public final Listener getListener()
	{
		return mShadow.handler;
	}
	
	/**
	Returns true if this window is occupying the entire screen.
	*/
	public boolean isFullScreen()
	{
		boolean b = false;
		if ( (mState & STATE_FULLSCREEN) != 0 ) {
			b = true;
		}
		return b;
	}

	/**
	Sets whether this window is titled.
	*/
	public void setTitled(boolean titled)
	{
		WindowManager.setTitled(this, titled);
	}

	/**
	Returns the window displayed just beneath this one.
	*/
	public Window getWindowBelow()
	{
		// Unlike getApplication and getListener, this accepts a window with no shadow and returns
		// null.
		if ( mShadow == null || mShadow.below == null ) {
			return null;
		}
		else {
			return mShadow.below.window;
		}
	}

	/**
	Override if this window blocks the chooser. Returns false by default.
    */
	public boolean blocksChooser() {
		return false;
	}
	
	/**
	Override if this window blocks floating controls. Returns false by default.
	*/
	public boolean blocksFloatingControls() {
		return false;
	}

	/** set to true (the default) to drop UI events while this window is not in front */
	public void dropOrphanedEvents( boolean drop ) {
		if ( drop ) {
			mState |= STATE_DROP_ORPHANED_EVENTS;
		}
		else {
			mState &= ~STATE_DROP_ORPHANED_EVENTS;	
		}
	}
	
	/** is app unresponsive? */
	public boolean isUnresponsive() {
		boolean is = false;
		if ( (mShadow.app.getShadow().flags & 0x40) != 0 ) {	// unresponsive flag
			is = true;
		}
		return is;
	}

	/** turn this to true and the window will hide itself when idle. */
	public void autoHideIfIdle( boolean hide ) {
		if ( hide ) {
			mState |= STATE_AUTO_HIDE_IF_IDLE;
		}
		else {
			mState &= ~STATE_AUTO_HIDE_IF_IDLE;	
		}
	}
	
	/** returns true if this window is using the auto-hide if idle feature */
	public boolean autoHideIfIdle() {
		boolean b = false;
		if ( (mState & STATE_AUTO_HIDE_IF_IDLE) != 0 ) {
			b = true;
		}
		return b;
	}

	private final void doAutoHide() {
		if ( !autoHideIfIdle() ) {
			return;		// no thanks!
		}
		// The first pulse after a reset only starts the timer. Hiding happens on a later pulse
		// once it has expired, so it comes at least one interval after the pulse that started it.
		// The timer is not cleared here; only show() and UI events clear it.
		if ( mIdleAutoHideTimer == null ) {
			mIdleAutoHideTimer = new SystemTimer(AUTO_DISMISS_INTERVAL);
		}
		else if ( mIdleAutoHideTimer.hasExpired() ) {
			autoHide();		// ok, the idle interval has passed...
		}
	}
	
	/**
	 * Override to replace the hide done once the idle interval has passed.
	 */
	protected void autoHide() {
		hide();
	}

	// Window "control ID" synthesis:

	// setMaxControlID is converted into a setMaxChildID:
	public void setMaxControlID( int max ) {
		setMaxChildID(max);
	}

	/** gets the child controls with this ID */
	public Control getControlWithID(int id)
	{
		// Null both for unknown IDs and for IDs that map to a view that is not a Control.
		View child = getDescendantWithID(id);
		if (child instanceof Control)
			return (Control)child;
		else
			return null;
	}

	/** enables the child control with this ID */
	public void enableControlWithID(int id)
	{
		Control child = getControlWithID(id);
		if (child != null)
			child.enable();
	}

	/** disables the child control with this ID */
	public void disableControlWithID(int id)
	{
		Control child = getControlWithID(id);
		if (child != null)
			child.disable();
	}

	/** shows the child control with this ID */
	public void showControlWithID(int id)
	{
		Control child = getControlWithID(id);
		if (child != null)
			child.show();
	}

	/** hides the child control with this ID */
	public void hideControlWithID(int id)
	{
		Control child = getControlWithID(id);
		if (child != null) {
			child.hide();
        }
	}


	/** sets the default listener for this window */
	public void setDefaultListener(Listener dl)
	{
		mDefaultListener = dl;
	}

	/** assigns a copy of the event to the child control with this ID. If the copy has
	no listener, the window's default listener is used. A null event clears the control's event.
	Does nothing if there is no control with this ID.
	@see #setMaxControlID(int)
	*/
	public void setEventForControlWithID(int id, Event e)
	{
		Control child = getControlWithID(id);
		if (child != null) {
			if (e == null)
				child.setEvent(null);
			else {
				Event eClone = new Event(e);
				// The default listener is read now; later setDefaultListener calls do not reach
				// events already assigned.
				if (eClone.getListener() == null)
					eClone.setListener(mDefaultListener);
				child.setEvent(eClone);
			}
		}
	}

	/** assign this listener to all our child controls */
	public void setListenerForAllControls(Listener lis) {
		// Walks only direct children through the sibling chain; controls nested inside child
		// containers are not changed.
		for ( View child = mChild; child != null; child = child.mNext ) {
			if ( child instanceof Control ) {
				((Control) child).setEventListener(lis);
			}
		}
	}
	
	/** sets the transient format string for the child button text. */
	public void setFormatTextForControlWithID (int id, String s1)
	{
		setFormatTextForControlWithID (id, s1, null, null);
	}

	/** sets the transient format string for the child button text. */
	public void setFormatTextForControlWithID (int id, String s1, String s2)
	{
		setFormatTextForControlWithID (id, s1, s2, null);
	}

	/** sets the transient format string for the child button text. */
	public void setFormatTextForControlWithID (int id, String s1, String s2, String s3)
	{
		// Unused trailing arguments are passed as null.
		String[] strings = new String[] { s1, s2, s3 };
		setFormatTextForControlWithID(id, strings);
	}

	/** sets the transient format strings for the child button text. */
	public void setFormatTextForControlWithID (int id, String[] s)
	{
		Control child = getControlWithID(id);
		if (child != null) {
			// The base is the control's current title, so a second call formats the already
			// formatted text, not the resource text.
			String base = child.getTitle();

			String result = StringFormat.withFormat(base, s);
			child.setTitle(result);
			// Only buttons are resized to the new title; other controls keep their size.
			if (child instanceof Button)
				((Button)child).calcSize();
		}
	}
	
	/** sets the transient format string for the child static text. */
	public void setFormatTextForTextControlWithID (int id, String s1)
	{
		setFormatTextForTextControlWithID (id, s1, null, null);
	}

	/** sets the transient format string for the child static text. */
	public void setFormatTextForTextControlWithID (int id, String s1, String s2)
	{
		setFormatTextForTextControlWithID (id, s1, s2, null);
	}

	/** sets the transient format string for the child static text. */
	public void setFormatTextForTextControlWithID (int id, String s1, String s2, String s3)
	{
		String[] strings = new String[] { s1, s2, s3 };
		setFormatTextForTextControlWithID(id, strings);
	}

	/** sets the transient format string for the child static text. */
	public void setFormatTextForTextControlWithID (int id, String[] s)
	{
		Control child = getControlWithID(id);
		String result;
		
		// Controls other than StaticText and StaticTextBox, and unknown IDs, are ignored.
		// StaticText is resized to fit; StaticTextBox keeps its size.
		if (child instanceof StaticText) {
			String base = ((StaticText)child).getText();

			result = StringFormat.withFormat(base, s);
			((StaticText)child).setText(result);
			((StaticText)child).calcSizeToFit();
		}
		else if (child instanceof StaticTextBox) {
			String base = ((StaticTextBox)child).getText();

			result = StringFormat.withFormat(base, s);
			((StaticTextBox)child).setText(result);
		}
	}

	/** sets the transient format date for the child button text. */
	public void setFormatDateForControlWithID (int id, Date d)
	{
		Control child = getControlWithID(id);
		if (child != null) {
			// As with the string form, the current title is the format base.
			String base = child.getTitle();

			String result = DateFormat.withFormat(base, d);
			child.setTitle(result);
			if (child instanceof Button)
				((Button)child).calcSize();
		}
	}
	
	/** sets the transient format date for the child static text. */
	public void setFormatDateForTextControlWithID (int id, Date d)
	{
		Control child = getControlWithID(id);
		String result;
		
		if (child instanceof StaticText) {
			String base = ((StaticText)child).getText();

			result = DateFormat.withFormat(base, d);
			((StaticText)child).setText(result);
			((StaticText)child).calcSizeToFit();
		}
		else if (child instanceof StaticTextBox) {
			String base = ((StaticTextBox)child).getText();

			result = DateFormat.withFormat(base, d);
			((StaticTextBox)child).setText(result);
		}
	}

	/**
	Call this to indicate the highest control ID expected.
	@param max The highest control ID expected
	*/
	public void setMaxChildID(int max)
	{
		// max <= 0 keeps the existing map. The array has max + 1 slots so an ID indexes it
		// directly: max 5 gives slots 0 to 5, with 0 never used because ID 0 means none. A new
		// call discards all earlier ID mappings.
		if (max > 0) {
			mIDMap = new int[max + 1];
			for (int i = 0; i <= max; ++i)
				mIDMap[i] = -1;
		}
	}

	/**
	Returns the descendant of this object with the specified ID, if any.
	@param id The numeric ID of the view to fetch.
	*/
	public View getDescendantWithID(int id)
	{
		// ID 0 means no ID.
		if (id == 0) return null;
		// An ID outside the map, a map never created, an unmapped -1 entry or a freed slot all end
		// up as null here.
		try {
			int idx = mIDMap[id];
			return (View)mChildrenWithID.elementAt(idx);
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	Given one of our child views, returns the ID associated with it.
	@param child The child view whose ID we want.
	@return The ID of that view, or 0 if it has none.
	*/
	public int getIDOfChild(View child)
	{
		int idx = VectorUtils.eqIndexOf(mChildrenWithID, child);
		if (idx < 0)
			return 0;
		// Linear scan of the ID map; the lowest ID pointing at the child's slot wins. Needs
		// setMaxChildID to have been called.
		int cnt = mIDMap.length;
		for (int i = 1; i < cnt; ++i) {
			if (mIDMap[i] == idx)
				return i;
		}
		return 0;
	}
	
	protected void addToChildIDList(View child, int id)
	{
		// IDs of 0 or less are not recorded. The id must not exceed the max given to
		// setMaxChildID; the list slot is taken before the map store, which throws for a larger
		// id.
		if (id > 0) {
			int idx = addToChildIDList(child);
			mIDMap[id] = idx;
		}
	}

	protected int addToChildIDList(View child)
	{
		// Freed slots are reused last-freed first; appending only when none is free keeps every
		// other child's index, and so the ID map, valid.
		if (mEmptyChildrenWithID.size() > 0) {
			int idx = ((Integer)mEmptyChildrenWithID.pop()).intValue();
			mChildrenWithID.setElementAt(child, idx);
			return idx;
		}
		else {
			int idx = mChildrenWithID.size();
			mChildrenWithID.addElement(child);
			return idx;
		}
	}

	protected void removeChildFromIDList(View child)
	{
		int idx = VectorUtils.eqIndexOf(mChildrenWithID, child);
		if (idx >= 0) {
			Integer iIdx = new Integer(idx);
			// The slot is nulled rather than removed so later indexes do not shift under the ID
			// map. ID map entries pointing at the slot are reset to -1 so a reused slot is not
			// found under the removed ID.
			mChildrenWithID.setElementAt(null, idx);
			if (mIDMap != null) {
				for (int i = 0; i < mIDMap.length; ++i) {
					if (mIDMap[i] == idx)
						mIDMap[i] = -1;
				}
			}
			mEmptyChildrenWithID.push(iIdx);
		}
	}
	// private methods:

	private final void removeAllFromIDList()
	{
		mChildrenWithID.removeAllElements();
		mEmptyChildrenWithID.removeAllElements();
	}

	/** resets the busy paint count */
	private final void resetBusyPaintCount() {
		mBusyPaintCount = 0;
	}

	// constructors:
	
	/** Creates a new non-modal screen-sized window. */
	public Window() {
		this( false, 0, 0, Screen.getWidth(), Screen.getHeight() );
	}
		
	/** Creates a new non-modal window according to a rect. */
	public Window( Rect r ) {
		this( false, r.left, r.top, r.right, r.bottom );
    }
    	
	/** Creates a new modal or non-modal window according to a rect. */
	public Window( boolean isModal, Rect r ) {
		this( isModal, r.left, r.top, r.right, r.bottom );
	}

	/** Creates a new non-modal window according to a rect. */
	public Window( int left, int top, int right, int bottom ) {
		this( false, left, top, right, bottom );
    }

	/** Creates a new modal or non-modal window according to a rect. */
	public Window( boolean isModal, int left, int top, int right, int bottom ) {
		super( left, top, right, bottom );
		// defaults:
		resetBusyPaintCount();
		mWindow = this;
		// Dropping orphaned UI events is on by default; dropOrphanedEvents(false) turns it off.
		mState |= STATE_DROP_ORPHANED_EVENTS;
		WindowManager.attach( this, isModal );
		// The ID lists exist once the constructor returns, but no ID can be mapped until
		// setMaxChildID creates the map.
		mChildrenWithID = new Vector();
		mEmptyChildrenWithID = new Stack();
	}
}
