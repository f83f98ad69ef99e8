/*
 * Places a small clock-and-status panel at one of 60 points on a circle around the screen center,
 * and moves it so its position follows the minute of the hour. resize lays out the clock, battery,
 * sound and pending views inside a pill-shaped background. Because the circle's radius depends on
 * the panel height, resize then rebuilds the point table through updatePoints. updatePosition
 * picks a table entry and centers the panel on it. The constructor builds the children and calls
 * resize, so the table is filled before the first show.
 */
package danger.sleep;

import danger.app.Event;
import danger.app.SystemEventIds;
import danger.system.Hardware;
import danger.ui.BatteryStatusView;
import danger.ui.ClockView;
import danger.ui.Container;
import danger.ui.Layout;
import danger.ui.Pen;
import danger.ui.PendingStatusView;
import danger.ui.Rect;
import danger.ui.Screen;
import danger.util.Fixed;

//Screen Saver module, a clock with battery status
class GenericScreenSaverModule extends Container {

    /**
     * When not -1, this fixes the point index used by updatePosition in place of the clock, so it
     * must then lie in 0..59.
     */
    static protected int sTestPosition = -1;

    private ClockView mClockView;
    private PendingStatusView mPendingStatus, mSoundStatus;
    private BatteryStatusView mBatteryStatus;
    private int mScreenSaverPoints[][];

    private static final int VERTICAL_SPACING = 1;
    private static final int RIGHT_BORDER = 8;
    private static final int LEFT_BORDER = 8;
    private static final int TOP_BORDER = 0;
    private static final int BOTTOM_BORDER = 1;
    private static final int HORIZONTAL_SPACING = 2;
    private static final int PILL_COLOR = 0xFF;
    private static final int PILL_CORNER_SIZE = 13;

    
    public void show() {
	updatePosition();
	super.show();
    }

    private final void updatePoints() {
	int screen_center_x = Screen.getWidth() / 2;
	int screen_center_y = Screen.getHeight() / 2;
	// The radius shrinks by the full panel height plus 3; e.g. a 240-high screen and a 40-high
	// panel give 120 - 40 - 3 = 77.
	int radius = screen_center_y - getHeight() - 3;

	for (int i = 0; i < 60; ++i) {
	    int angle = i * 6;
	    int x_offset = Fixed.toInt(Fixed.multiply(Fixed.cos(angle),
		   				      Fixed.fromInt(radius)));
	    int y_offset = Fixed.toInt(Fixed.multiply(Fixed.sin(angle),
						      Fixed.fromInt(radius)));
	    int x = screen_center_x + x_offset, y = screen_center_y + y_offset;

	    // Entries are rotated by 15 of the 60 steps: the point computed for i = 0 is stored at
	    // entry 15, and i = 45 wraps to entry 0.
	    int target_pos = i + 15;
	    if (target_pos >= 60)
		target_pos -= 60;

	    mScreenSaverPoints[target_pos][0] = x;
	    mScreenSaverPoints[target_pos][1] = y;
	}
    }

    public void updatePosition() {
	int position = -1;
	if (sTestPosition != -1) {
	    position = sTestPosition;
	} else {
	    // The date value modulo 3600, divided by 60, gives 0..59; e.g. 7385 % 3600 = 185, and 185
	    // / 60 = 3.
	    int time = Hardware.getDate() % 3600;
	    position = time / 60;
	}
	setPosition(mScreenSaverPoints[position][0] - getWidth() / 2,
		    mScreenSaverPoints[position][1] - getHeight() / 2);
	mClockView.updateTime();
	invalidate();
    }

    private final void resize() {
	boolean sound = false;

	if (mSoundStatus.bitmapCount() > 0)
	    sound = true;
	
	boolean pending = false;

	if (mPendingStatus.bitmapCount() > 0)
	    pending = true;
	
	mSoundStatus.setVisible(sound);
	mPendingStatus.setVisible(pending);
	
	int pending_width = 0;
	if (pending)
	    pending_width = mPendingStatus.getWidth();	
	int sound_width = 0;

	if (sound)
	   sound_width = mSoundStatus.getWidth();
	
	int pending_height = 0;
	if (pending)
	    pending_height = mPendingStatus.getHeight();

	int clock_width = mClockView.getWidth();
	// Pending and sound count only when visible; e.g. pending 20, no sound and battery 30 give 20
	// + 0 + 2 + 30 = 52, and with a 100-wide clock the panel is max(100, 52) + 16 = 116, plus 2
	// for pending = 118.
	int status_width = pending_width + sound_width + HORIZONTAL_SPACING +
	 			  mBatteryStatus.getWidth();
	int status_height = Math.max(pending_height, mBatteryStatus.getHeight());

	int max_width = Math.max(clock_width, status_width) + LEFT_BORDER 
	                 + RIGHT_BORDER;
	int max_height = mClockView.getHeight()  + VERTICAL_SPACING + 
	                 status_height + BOTTOM_BORDER;

	if (sound)
	    max_width += HORIZONTAL_SPACING;

	if (pending)
	    max_width += HORIZONTAL_SPACING;

	setSize(max_width, max_height);

	mClockView.setPosition((max_width - mClockView.getWidth()) / 2,
	    		       TOP_BORDER);
	// Bottom right corner
	mBatteryStatus.setPosition(max_width - mBatteryStatus.getWidth() 
		- RIGHT_BORDER, max_height - mBatteryStatus.getHeight() 
		- BOTTOM_BORDER);
	
	// If sound then place it just to the left of the battery 
	if (sound) { 
	    Layout.positionToLeft(mSoundStatus, mBatteryStatus, HORIZONTAL_SPACING);
	    // If sound and pending then place it left of sound
	    if (pending)
		Layout.positionToLeft(mPendingStatus, mSoundStatus, HORIZONTAL_SPACING);
	} else 	if (pending) {  //just pending then place it left of battery
	    Layout.positionToLeft(mPendingStatus, mBatteryStatus, HORIZONTAL_SPACING);
	}
	
	// Both icons are bottom-aligned one pixel above the bottom border, whether or not they are
	// visible.
	mPendingStatus.setBottom(max_height - BOTTOM_BORDER - 1);
	mSoundStatus.setBottom(max_height - BOTTOM_BORDER - 1);
	
	updatePoints(); //changes in size affect position on the screen
    }

    // Paint a pill shaped rectangle behind the children.
    public void paint(Pen paper) {
	Rect bounds = getBounds();

       paper.setColor(PILL_COLOR);
 	paper.fillRoundRect(bounds, PILL_CORNER_SIZE, PILL_CORNER_SIZE);
	paintChildren(paper);
    }

    public boolean receiveEvent(Event event) {
	switch (event.type) {
	    // Either change in a status view's icons or size re-runs the layout, which also recomputes
	    // the circle of points.
	    case SystemEventIds.PENDING_STATUS_VIEW_BITMAP_COUNT_CHANGED:
	    case SystemEventIds.PENDING_STATUS_VIEW_SIZE_CHANGED:
		resize();
		return true;
	    default:
		return super.receiveEvent(event);
	}
    }

    public GenericScreenSaverModule() {
 	// Allocated before resize runs below, since resize writes into it through updatePoints.
 	mScreenSaverPoints = new int[60][2];
	mClockView = new ClockView();
	mClockView.setTransparent(true);
	mClockView.setStyleFrameColor(0xDDDDDD);
	mClockView.setStyleColor(6, 0xFFFFFF);
	addChild(mClockView);
	mClockView.show();

 	mPendingStatus = new PendingStatusView(0, 1, this);
	mPendingStatus.setTransparent(true);
	mPendingStatus.setStyleFrameColor(0xDDDDDD);
	mPendingStatus.setInChooser(true);
	addChild(mPendingStatus);

	mSoundStatus = new PendingStatusView(1, 1, this);
	mSoundStatus.setTransparent(true);
	mSoundStatus.setStyleFrameColor(0xDDDDDD);
	mSoundStatus.setInChooser(true);
	addChild(mSoundStatus);

 	mBatteryStatus = new BatteryStatusView();
	mBatteryStatus.setTransparent(true);
	mBatteryStatus.setStyleFrameColor(0xDDDDDD);
	addChild(mBatteryStatus);
	mBatteryStatus.show();
	
	resize();
    }
}
