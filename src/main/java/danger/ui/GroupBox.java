/*
 * Draws a rounded, bordered box around a group of child controls and can host an optional on/off
 * control. That control is kept as the first child, and its value enables or disables every other
 * child. Its value is also mirrored into the box's own value, and the event is passed on. With
 * auto-resize on, adding, removing or reflowing children sets the box's height to the bottom
 * child's bottom plus a margin. The parent is then asked to reflow its other children by the
 * change in height.
 */
package danger.ui;

import danger.app.Event;

/* GroupBox
 * This class implements a specialized view that can be used to group
 * a number of controls inside a container with a nametag.
 */
public class GroupBox extends Control
{
    public static final int CONTROL_POS_TOP = 0;
    public static final int CONTROL_POS_LEFT = 1;

    /**
     * Event type that the on/off control is bound to at setOnOffControl; receiveEvent turns it
     * into a value change on this box.
     */
    static final int UPDATE_ON_OFF_STATE    = 1;
    static final int TOP_MARGIN        = 14;
    static final int BOTTOM_MARGIN        = 4;
    static final int ON_OFF_CONTROL_OFFSET    = 6;
    static final int SCROLL_HOT_ZONE_MARGIN   =20;

    Control mOnOff;
    boolean mAutoResize;
    int mControlPos;

public GroupBox()
{
    setHasBorder(true);
}

public GroupBox(String text)
{
    super(text);
    setHasBorder(true);
}

protected void drawBackground(Pen pen, Rect rect)
{
    /* fill the rounded background */
    pen.setColor(getBackgroundColor());
    pen.fillRoundRect(rect, 8, 8);
}

public void paint(Pen pen)
{
    Rect r = getBounds();
    drawBackground(pen, r);

    if (mOnOff != null)
    {
        switch (mControlPos)
        {
            case CONTROL_POS_TOP:
                // With the control on top, the outline starts just above the control's bottom
                // edge, so the control overlaps the top border. For example, a 20-pixel-high
                // control moves the outline's top down by 16.
                r.top += (mOnOff.getHeight() - BOTTOM_MARGIN);
                break;
            case CONTROL_POS_LEFT:
                r.left += ON_OFF_CONTROL_OFFSET;
                break;
        }
    }
    
    drawIdleBox(pen, r, true);
    paintChildren(pen);
}

void setOnOffControl(Control on)
{
    setOnOffControl(on, CONTROL_POS_TOP);
}

public void setOnOffControl(Control on, int controlPos)
{
	setOnOffControl(on, controlPos, false);
}

public void setOnOffControl(Control on, int controlPos, boolean delayed)
{
    mOnOff = on;
    mControlPos = controlPos;
    // The control is positioned before it is added. When delayed is true, it gets its event
    // binding but is neither added nor shown here, so the caller must add it later.
    layoutOnOffControl();
    if (mOnOff != null)
    {
        mOnOff.setEvent(this, UPDATE_ON_OFF_STATE);
        if (!delayed)
        {
            super.addChild(mOnOff);
	        mOnOff.show();
        }
    }
}

public void addChild(View child, int pos)
{
    super.addChild(child, pos);
    if (mAutoResize)
    {
        doAutoResize();
    }
    setEnabledState(child);
}

public void addChildAt(View child, int position)
{
    // Index 0 belongs to the on/off control, so an insert there goes to 1. This keeps the control
    // first, which updateChildrenEnabledState relies on when it skips only the first child.
    if ((mOnOff != null) && (position == 0))
    {
        position = 1;
    }
    super.addChildAt(child, position);
    if (mAutoResize)
    {
        doAutoResize();
    }
    setEnabledState(child);
}

/**
 * A disabled box disables every new child. Otherwise the on/off control itself, or any child when
 * there is no control, keeps its current state. Any other child follows the control: value 0
 * disables it, and any other value enables it.
 */
void setEnabledState(View child)
{
    if (!this.isEnabled())
    {
        child.disable();
        return;
    }

    if ((mOnOff == null) || (child == mOnOff))
    {
        return;
    }
    
    if (mOnOff.getValue() == 0)
    {
        child.disable();
    }
    else
    {
        child.enable();
    }
}

public void removeChild(View child)
{
    super.removeChild(child);
    if (mAutoResize)
    {
        doAutoResize();
    }
}

public void removeAllChildren()
{
    super.removeAllChildren();
    if (mOnOff != null)
    {
        // Clearing the children also removes the on/off control, so it is added back to keep the
        // switch in the box.
        super.addChild(mOnOff);
    }
    if (mAutoResize)
    {
        doAutoResize();
    }
}

public void snapToChildren(int left, int top, int right, int bottom)
{
    super.snapToChildren(left, top, right, bottom);
    
    layoutOnOffControl();    
}

public void setSize(int width, int height)
{
    // The height is taken before and after resizing, so the parent shifts later siblings only by
    // the real change and only when there is one.
    int h0 = getHeight();
    
    super.setSize(width, height);
    
    layoutOnOffControl();    

    int h1 = getHeight();
    
    if (getParent() != null && h1 != h0)
    {
        getParent().reflowChildren(this, h1 - h0);
    }   
}

protected void layoutOnOffControl()
{
    if (mOnOff == null)
    {
        return;
    }
    switch (mControlPos)
    {
        case CONTROL_POS_TOP:
            mOnOff.setPosition(ON_OFF_CONTROL_OFFSET, 0);
            break;
        case CONTROL_POS_LEFT:
            // Centres the control vertically on the left edge. For example, a 40-high box and a
            // 16-high control give y = 20 - 8 = 12.
            mOnOff.setPosition(0, getHeight() / 2 - mOnOff.getHeight() / 2);
            break;
    }
}

public void reflowChildren(View child, int dy)
{
    super.reflowChildren(child, dy);
    if (mAutoResize)
    {
        doAutoResize();
    }
}

public void enable()
{
    super.enable();
    updateChildrenEnabledState();
}

protected void updateChildrenEnabledState()
{
    if (mOnOff == null)
    {
        return;
    }
    
    // Only the first child is skipped as the on/off control; any later child is set from the
    // control's value.
    int value = mOnOff.getValue(); 
    boolean on = (value == 0) ? false : true;
    View v = mChild;
    
    if (mChild == mOnOff)
    {
        v = v.mNext;
    }
    
    while (v != null)
    {
        if (on)
        {
            v.enable();
        }
        else
        {
            v.disable();
        }
        v = v.mNext;
    }
}

public final void setAutoResize(boolean state)
{
    mAutoResize = state;

    if (mAutoResize)
    {
        doAutoResize();
    }
}

public final boolean getAutoResize()
{
    return mAutoResize;
}

void doAutoResize()
{
    // With no children there is no bottom child to measure, so the height is left as it is.
    if (childCount() < 1)
    {
        return;
    }
    
    int h0 = getHeight();
    setHeight(computeHeight());
    if (mParent != null)
    {
        mParent.reflowChildren(this, getHeight() - h0);
    }
}

// height follows the actual bottom child plus the bottom margin
int computeHeight()
{
    return getBottomChild().getFrame().bottom + BOTTOM_MARGIN;
}

public boolean receiveEvent(Event event)
{
    boolean handled = true;
    
    switch (event.type)
    {
        case UPDATE_ON_OFF_STATE:
            // Any nonzero control value becomes 1 on the box. sendEvent then lets the box's own
            // listener see the toggle.
            if (mOnOff.getValue() == 0)
            {
                setValue(0);
                sendEvent();
            }
            else
            {
                setValue(1);
                sendEvent();
            }
            break;
        default:
            handled = super.receiveEvent(event);
            break;
    }
    
    return handled;
}

public final boolean eventWidgetUp(int which, Event event) {
    switch (which) {
    // Widget index -2 goes to the focused child. With no focused child, it falls through to the
    // default handling.
    case -2:
	if (mFocused == null) break;
	return mFocused.eventWidgetUp(which, event);
    default: break;
    }
    return super.eventWidgetUp(which, event);
}

public final boolean eventWidgetDown(int which, Event event) {

    return super.eventWidgetDown(which, event);
}

public boolean willFocusWithin(Rect r)
{
    // A rect counts as inside unless its top is more than 20 pixels below the box's bottom or its
    // bottom is more than 20 pixels above the box's top. For example, top 100 and height 50 reject
    // r.top = 135, since 155 > 150.
    if ((r.top + SCROLL_HOT_ZONE_MARGIN) > (getTop() + getHeight()))
    {
        return false;
    }
    if ((r.bottom - SCROLL_HOT_ZONE_MARGIN) < getTop())
    {
        return false;
    }
    return true;
}

public boolean keepRectInView(View child, Rect rr)
{
    if (isFocused())
    {
        View parent = getParent();
        if (parent != null)
        {
            // While focused, the rect is moved into the parent's coordinates, and the parent
            // decides the scrolling.
            rr.translate(getLeft(), getTop());
            return parent.keepRectInView(child, rr);
        }
    }
    return super.keepRectInView(child, rr);
}

public Rect getInterestingRect(Rect r)
{
    View focused = getFocusedChild();
    if (focused != null)
    {
        focused.getInterestingRect(r);
    
        // The focused child's rect is in that child's own coordinates, so it is shifted by the
        // child's position into box coordinates.
        r.translate(focused.getLeft(), focused.getTop());
    }
    return r;
}

public void setValue(int value)
{
    super.setValue(value);
    if (mOnOff == null)
    {
        return;
    }
    if (value == 0)
    {
        // Keeps the control's value at 0 or 1 to match the box, then updates the enabled state of
        // the children.
        mOnOff.setValue(0);
    }
    else
    {
        mOnOff.setValue(1);
    }
    updateChildrenEnabledState();
    invalidate();
}
public boolean isFocusable()
{
    if (!getAcceptFocus())
    {
        return false;
    }
    
    // The box takes focus only if it accepts focus and at least one child can take focus.
    boolean focusable = false;
    if (getFirstFocusableChild() != null)
    {
        focusable = true;
    }

    return focusable;
}

public GroupBox(Control sparkChild, int controlPos)
{
    setHasBorder(true);
    setOnOffControl(sparkChild, controlPos);
}

public GroupBox(Control sparkChild)
{
    this(sparkChild, CONTROL_POS_TOP);
}

}
