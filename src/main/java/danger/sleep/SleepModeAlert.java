/*
 * Alert window drawn over the keyguard SleepScreen. It passes hinge, shortcut, meta-key and
 * key-down events and widget presses on to that parent screen, and lays itself out 195 pixels
 * wide, centred on the parent. setParentWindow must be called before layout or event handling,
 * since both use the parent without a null check.
 */
package danger.sleep;

import danger.app.Event;
import danger.ui.AlertWindow;
import danger.ui.Bitmap;
import danger.ui.Screen;
import danger.util.format.StringFormat;

class SleepModeAlert extends AlertWindow {

    SleepScreen mParentWindow;

    public boolean eventWidgetDown(int wid, Event e) {
        return mParentWindow.eventWidgetDown(wid, e);
    }

    public boolean receiveEvent(Event e) {
        // Forward these system events to the parent keyguard screen
        switch (e.type) {
        case Event.EVENT_HINGE_CHANGED:
        case Event.EVENT_SHORTCUT:
        case Event.EVENT_KEY_META:
        case Event.EVENT_KEY_DOWN:
            return mParentWindow.receiveEvent(e);
        }

        return super.receiveEvent(e);
    }

    protected boolean layout() {
        setWidth(195);
        super.layout();
        snapToChildren(12, 7, 12, 12);

        // Example: a 240x160 parent, a 195x100 alert and a 16-pixel title bar give x = 22 and y =
        // 30 - 10 + 16 = 36.
        setPosition((mParentWindow.getWidth() - getWidth()) / 2,
                    (mParentWindow.getHeight() - getHeight()) / 2 -10 + Screen.getTitleBarHeight());
        return true;
    }

    void setParentWindow(SleepScreen parentWindow) {
        mParentWindow = parentWindow;
    }

    public void show() {
        showInternal();
    }

    SleepModeAlert(String longAlertText, String shortAlertText, Bitmap alertBitmap,
                   Bitmap centerBitmap, int options) {

        // The short text is formatted through a resource string before becoming the alert's second
        // text.
        super(longAlertText, StringFormat.fromRsrc(-9268, shortAlertText), false, options);

        setBitmap(centerBitmap);
        setForceNoButtons(true);
    }
}
