package danger.ui;

import danger.app.Event;
import danger.app.SystemEventIds;
import danger.system.Clock;

/**
 * ClockView is a {@link StatusView} that shows the {@link Clock}'s current
 * time. ClockView updates itself automatically.
 * 
 * Each ClockView instance may independently be configured to be left or right
 * aligned via {@link #setRightAlign(boolean)}.
 */
public class ClockView extends StatusView
{
    private String mTimeString;
    private boolean mRightAlign;

    public void paint(Pen g) {
        Font font = mStyle.getLabelFont(true);
        int textColor = mStyle.getTextColor(
            isEnabled(), isFocused());
		g.setColor(textColor);
        g.setTextOutlineColor(
            mStyle.getTextOutlineColor(isEnabled(), isFocused()));
        g.setFont(font);

        int x = 0;
        if (mRightAlign)
            x = getWidth() - font.getWidth(mTimeString);

        g.drawText(x, font.getAscent(), mTimeString);
    }

    public boolean receiveEvent(Event event) {
        switch (event.type) {
        // Ticks arrive because the constructor registers this view with Clock.
        case SystemEventIds.CLOCK_TIME_STRING_CHANGED: // clock tick
            update();
            break;
        default: break;
        }
        return super.receiveEvent(event);
    }

    protected void onStyleChanged(int which) {
        resizeToFit();
    }

    private final void resizeToFit() {
		Font font = mStyle.getLabelFont(isEnabled());
		int w = font.getWidth(mTimeString);
		int h = font.getAscent() + font.getDescent();
		// The right edge is read before resizing, so a right-aligned view stays anchored there as
		// the text width changes.
		int right = getRight();
		setSize(w, h);
        if (mRightAlign) setLeft(right - w);
		invalidate();
	}

    private final void update() {
        mTimeString = Clock.getTimeString();
        resizeToFit();
    }

    /**
     * Manually update the time displayed.
     * 
     * {@link ClockView} normally updates itself, but can be triggered manually
     * by this method.
     */
    public void updateTime() {
        update();
    }

    /**
     * ClockViews can be either left or right aligned, the default is left
     * aligned.
     * 
     * @param b
     *            if true, the ClockView will be right aligned;
     */
    public void setRightAlign(boolean b) {
        // This takes effect at the next resize, not immediately.
        mRightAlign = b;
    }

	public ClockView() {
		setAcceptFocus(false);
        // Registering and then updating sets mTimeString and the size before the first paint.
        Clock.RegisterListener(this);
        update();
	}

}
