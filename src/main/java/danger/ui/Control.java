package danger.ui;

import danger.app.Event;
import danger.app.Listener;

/**
 * A <code>Control</code> is a <code>Container</code> that can respond to
 * user input in a well defined way.
 * <p>
 * <code>Control</code> keeps track of a second <code>Event</code>
 * (in addition to the normal container events), which can be sent to a
 * listener to report user activity.
 * <p>
 * Controls also hold a current integer <i>value</i>.
 * <p>
 * A control can send its stashed event at any time by calling
 * <code>sendEvent()</code>. While the <code>Control</code> event is set,
 * it is also returned by <code>getEvent()</code>.
 *
 * <h2>Drawing Helper Routines</h2>
 * Controls can draw frames with an optional title around an area,
 * called <i>idle boxes</i> and <i>focus boxes</i>. It is up to each
 * control to call them. These methods honor the <code>hasBorder</code>
 * attribute of the control.
 *
 * @see danger.app.EventConstants
 */
public abstract class Control extends Container {
    /*
     * because we must support the Container Events, call the type
     * by a different name.
     */
    int             mEventType;
    int             mEventWhat;
    int             mEventData;
    Object          mEventArg;
    Listener        mEventListener;
    /**
     * True once any setEvent() form has run. Nothing in this class clears it.
     */
    boolean         mEventSet;
    protected int   mValue;
    private String  mTitle;
    private boolean mHasBorder;
    /**
     * Horizontal distance in pixels from the frame's left edge to where the title text starts, in
     * both box styles.
     */
    final static int IDLE_BOX_DEFAULT_TITLE_OFFSET = 7;
    /**
     * Used as the gap left before the title in drawFocusBox and as the corner size in drawIdleBox.
     */
    final static int LABEL_RECT_CORNER = 3;

    public void
    setValue(int value)
    {
        mValue = value;
    }

    public int
    getValue()
    {
        return mValue;
    }

    /**
     * Send the stashed event, if one is set, to the window.
     */
    public void
    sendEvent()
    {
        // getEvent() builds a fresh Event on each call, so the window gets a copy and the stashed
        // fields cannot be changed through it. With no event set this does nothing.
        Event e = getEvent();
        if (e != null)
            sendEventToWindow(e);
    }
    
    
    /**
     * Set the event this control sends.
     *
     * @param   listener    the listener to receive events
     * @param   type        the type of event to be sent
     * @see #getEvent
     */
    public void
    setEvent(Listener listener, int type)
    {
        setEvent(listener, type, 0, 0, null);
    }

    /**
     * Set the event this control sends.
     *
     * @param   listener    the listener to receive events
     * @param   type        the type of event to be sent
     * @param   data        the "data" data to put in the event
     * @param   argument    the argument to put in the event
     * @see #getEvent
     */
    public void
    setEvent(Listener listener, int type, int data, Object argument)
    {
        // This form always stores 0 as the what value.
        setEvent(listener, type, 0, data, argument);
    }

    /**
     * Set the event this control sends.
     *
     * @param   listener    the listener to receive events
     * @param   type        the type of event to be sent
     * @param   what        the "what" data to put in the event
     * @param   data        the "data" data to put in the event
     * @param   argument    the argument to put in the event
     * @see #getEvent
     */
    public void
    setEvent(Listener listener, int type, int what, int data, Object argument)
    {
        mEventListener = listener;
        mEventType = type;
        mEventWhat = what;
        mEventData = data;
        mEventArg = argument;
        mEventSet = true;
    }

    /**
     * Set the event this control sends.
     *
     * @param   event       The event to be sent.  The control extracts the
     *                      event's listener, type, what, data, and argument
     *                      fields, and subsequent calls to getEvent() will
     *                      construct a new event.  The event passed in is
     *                      not, itself, saved.
     * @see danger.app.Event
     * @see #getEvent
     */
    public void
    setEvent(Event event)
    {
        // event must not be null. Its fields are copied and the object itself is not kept.
        setEvent(event.getListener(),
                 event.type, event.what, event.data, event.argument);
    }

    /**
     * Set the event this control sends.  The event has no listener until
     * one is set with setEventListener().
     *
     * @param   type        the type of event to be sent
     * @see #getEvent
     */
    public void
    setEvent(int type)
    {
        setEvent(null, type, 0, 0, null);
    }

    /**
     * @return event corresponding to the stashed data in this Control,
     * or null if no event is set.
     * @see danger.app.Event
     */
    public Event
    getEvent()
    {
        if (!mEventSet)
            return null;
        return new Event(mEventListener, mEventType,
                         mEventWhat, mEventData, mEventArg);
    }

    /**
     * Set the listener to receive the event defined.
     *
     * @param   listener    the listener to receive events
     * @see #setEvent
     * @see #getEventListener
     */
    public void
    setEventListener(Listener listener)
    {
        // This does not mark an event as set. If setEvent() was never called, getEvent() still
        // returns null.
        mEventListener = listener;
    }

    /**
     * @return listener that will receive the event defined for this control.
     * @see #setEventListener
     * @see #setEvent
     */
    public Listener
    getEventListener()
    {
        return mEventListener;
    }

    /**
     * @return type of event stashed away for this control.
     * @see #setEvent
     * @see #setEventListener
     */
    public int
    getEventType()
    {
        return mEventType;
    }

    /**
     * Draw a double-lined box at <code>frame</code> in Pen <code>p</code>
     * with the Control <code>title</code> near its top-left corner.
     */
    public void 
    drawFocusBox(Pen p, Rect frame)
    {
        // With the border off nothing is drawn and frame is left untouched.
        if (!mHasBorder)
            return;
        int baseOffset = frame.top;
        Font titleFont = mStyle.getLabelFont(isEnabled());
        
        p.setFont(titleFont);
        // Shrinking right and bottom by one makes them the last pixel drawn rather than one past
        // it. This changes the caller's Rect, as do the later edits to top and left.
        frame.right--;
        frame.bottom--;
        
        p.setColor(mStyle.getFrameColor(isEnabled(), false));
        // Without a title this draws an outer outline whose corner pixels are skipped, then a full
        // rectangle one pixel inside it, using the shifted left and top.
        if (mTitle.length() == 0) {
            p.drawLine(frame.left+1, frame.top, frame.right-1, frame.top);
            p.drawLine(frame.left, frame.top+1, frame.left, frame.bottom-1);
            p.drawLine(frame.left+1, frame.bottom, frame.right-1, frame.bottom);
            p.drawLine(frame.right, frame.top+1, frame.right, frame.bottom-1);
            frame.left++;
            frame.top++;                  
            p.drawRect(frame);
            return;
        }
        int height = titleFont.getAscent() + titleFont.getDescent();
        // The top line goes at half the title height, rounded up, measured from 0 rather than from
        // the original frame.top. For example, ascent 9 and descent 3 give height 12, the top line
        // at 6 and the baseline at baseOffset + 9.
        frame.top = height - height/2;
        int ascent = height - titleFont.getDescent();    
        // top line, leaving a gap for the title
        p.drawLine(frame.left+1, frame.top,
                   frame.left + IDLE_BOX_DEFAULT_TITLE_OFFSET - LABEL_RECT_CORNER,
                   frame.top);
        // The top line resumes one pixel past the title's right end. With a title 30 pixels wide
        // it runs from left + 38, and the first segment stops at left + 4, leaving the gap the
        // text is drawn in.
        p.drawLine(frame.left + IDLE_BOX_DEFAULT_TITLE_OFFSET + 1 +
                   titleFont.getWidth(mTitle), frame.top,
                   frame.right-1, frame.top);
        // The title is drawn in the label color after the top line so it sits over the frame
        // color. The frame color is restored afterwards for the other sides.
        p.setColor(mStyle.getLabelColor(isEnabled(), false));    
        p.drawText(frame.left + IDLE_BOX_DEFAULT_TITLE_OFFSET,
                   baseOffset + ascent, mTitle);
        
        // outer remaining sides, then the inner lines one pixel inside
        p.setColor(mStyle.getFrameColor(isEnabled(), false));    
        p.drawLine(frame.left, frame.top+1, frame.left, frame.bottom-1);
        p.drawLine(frame.left+1, frame.bottom, frame.right-1, frame.bottom);
        p.drawLine(frame.right, frame.top+1, frame.right, frame.bottom-1);
        p.drawLine(frame.left+1, frame.top+1,
                   frame.left + IDLE_BOX_DEFAULT_TITLE_OFFSET - LABEL_RECT_CORNER,
                   frame.top+1);
        p.drawLine(frame.left + IDLE_BOX_DEFAULT_TITLE_OFFSET +
                   1 + titleFont.getWidth(mTitle),
                   frame.top+1, frame.right-1, frame.top+1);    
        // These inner left, bottom and right lines sit one pixel inside the outer ones and
        // complete the double border.
        p.drawLine(frame.left+1, frame.top+2, frame.left+1, frame.bottom-2);
        p.drawLine(frame.left+1, frame.bottom-1, frame.right-1, frame.bottom-1);
        p.drawLine(frame.right-1, frame.top+2, frame.right-1, frame.bottom-2);    
    }

    /**
     * Draw a solid box at <code>frame</code> in Pen <code>p</code>
     * with the Control <code>title</code> near its top-left corner.
     */
    public void 
    drawIdleBox(Pen p, Rect frame)
    {
        drawIdleBox(p, frame, false);
    }

    /**
     * Draw a solid box at <code>frame</code> in Pen <code>p</code>
     * with the Control <code>title</code> near its top-left corner.
     * If the <code>circularCorners</code> flag is true, a rounded
     * rectangle is drawn.
     */
    public void                
    drawIdleBox(Pen p, Rect frame, boolean circularCorners)
    {
        if (!mHasBorder)
            return;
        // The title baseline comes from the original top, read before frame.top is replaced below.
        int baseOffset = frame.top;
        Font titleFont = mStyle.getLabelFont(isEnabled());    
        p.setFont(titleFont);
        int titleLen = mTitle.length();
        if (titleLen != 0)
            frame.top = titleFont.getAscent() - 1;
        p.setColor(mStyle.getFrameColor(isEnabled(), false));
        if (circularCorners)
            p.drawRoundRect(frame.left, frame.top, 
                            frame.right, frame.bottom,
                            LABEL_RECT_CORNER, LABEL_RECT_CORNER);
        else
            p.drawRect(frame.left, frame.top, frame.right, frame.bottom);
    
        if (titleLen != 0) {
            int ascent = titleFont.getAscent();
            int titleRectWidth = titleFont.getWidth(mTitle) - 1;
            // erase the border behind the label using the background color,
            // a couple of pixels wider than the label on each side.
            int fillColor = mStyle.getBackgroundColor(false);
            final int SLEFT_PIX_OFFSET = 2;
            final int SRIGHT_PIX_OFFSET = 2;
            p.setColor(fillColor);    
            // Painting over the frame line in the background color opens the gap for the title.
            // For example, a 30-pixel title blanks the top line from left + 5 to left + 38.
            p.drawLine(frame.left + IDLE_BOX_DEFAULT_TITLE_OFFSET - SLEFT_PIX_OFFSET,
                       frame.top, 
                       frame.left + IDLE_BOX_DEFAULT_TITLE_OFFSET + titleRectWidth + SRIGHT_PIX_OFFSET,
                       frame.top);
            
            p.setColor(mStyle.getLabelColor(isEnabled(), false));
            p.drawText(frame.left + IDLE_BOX_DEFAULT_TITLE_OFFSET,
                       baseOffset + ascent, mTitle);
        }
    }

    /**
     * Set the label associated with this control.  Interpretation is
     * up to each control.
     *
     * @param   title   the label to associate with the control; null is
     *                  stored as an empty string
     */
    public final void
    setTitle(String title)
    {
        if (title == null)
            title = "";
        // onSetTitle is called only when the text actually changes. Setting the same title again,
        // or null when the title is already empty, does nothing.
        if (!title.equals(mTitle)) {
            mTitle = title;
            onSetTitle(title);
        }
    }
    
    /**
     * Get the label associated with this control.
     *
     * @return  the label that is associated with the control at drawing time
     */
    public final String
    getTitle()
    {
        return mTitle;
    }
    
    /**
     * Set whether this object draws a border or not.  Subclasses can
     * override {@link #onSetHasBorder(boolean)} to handle other special
     * actions associated with setting the border.
     * 
     * @param includeBorder if true, border is drawn, else no border is drawn.
     */    
    public final void
    setHasBorder(boolean includeBorder)
    {
        // Only a real change reaches onSetHasBorder, so a repeated call does not cause a repaint.
        if (includeBorder != mHasBorder) {
            mHasBorder = includeBorder;
            onSetHasBorder(includeBorder);
        }
    }

    /**
     * @return true if this Control is currently configured to draw a border.
     */    
    public final boolean
    getHasBorder()
    {
        return mHasBorder;
    }
    
    /**
     * A notification entry point for subclasses who want to know
     * when the title is changed by {@link Control#setTitle(String)}.
     * @param title the new label for this object.
     */
    protected void
    onSetTitle(String title)
    {           
    }
    
    /**
     * A notification entry point for subclasses who want to know
     * when the border setting is changed by
     * {@link Control#setHasBorder(boolean)}.
     * @param hasBorder if true, border is drawn, else no border is drawn.
     */
    protected void
    onSetHasBorder(boolean hasBorder) 
    {   
        // This repaint is what makes a border change visible. An override that skips
        // super.onSetHasBorder must repaint on its own.
        invalidate();
    }

    /** 
     * Constructor for a new control without a title.
     */
    public Control()
    {
        this(null);
    }
    
    /** 
     * Constructor for a new control with title <code>title</code>.
     * 
     * @param title the title to associate with this control.
     */
    public Control(String title)
    {
        // mTitle is never null, since the drawing helpers call mTitle.length() without a check.
        // Borders are on by default.
        mTitle = (title == null) ? "" : title;
        mHasBorder = true;
    }
}
