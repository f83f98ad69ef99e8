/*
 * Full-screen window that hosts the screen saver panel on a white background and moves the panel
 * on every minute tick. It passes widget, key, hinge and shortcut events on to
 * SleepScreen.sInstance rather than handling them itself.
 */
package danger.sleep;

import danger.app.Event;
import danger.system.Hardware;
import danger.ui.Pen;
import danger.ui.Screen;
import danger.ui.ScreenWindow;

//The child window of the Sleep Screen that displays the
//GenericScreenSaverModule.
public class ScreenSaverWindow extends ScreenWindow {

    private GenericScreenSaverModule mModule;

    public void show() {
	super.show();
	mModule.updatePosition();
	// Reduced screen depth is on only while this window is shown; hide turns it back off.
	Hardware.useReducedScreenDepth(true);
    }

    public void hide() {
	super.hide();
	Hardware.useReducedScreenDepth(false);
    }

    public boolean eventWidgetDown(int key_code, Event event) {
	new Event(SleepScreen.sInstance, SleepScreen.HACK_HANDLE_WIDGET_DOWN_EVENT, 0, 0, event).sendToTarget();
	return true;
    }

    //Send certain events to the parent window
    public boolean receiveEvent(Event event) {
	switch (event.type) {
	    case Event.EVENT_HINGE_CHANGED:
	    case Event.EVENT_KEY_META: {
		// The event is re-sent as a copy whose listener is the sleep screen.
		Event copy = new Event(event);
		copy.setListener(SleepScreen.sInstance);
		sendEventToWindow(copy);
		return true;
	    }
	    case Event.EVENT_MINUTE_TICK:
		mModule.updatePosition();
		return true;
		
 	    case Event.EVENT_SHORTCUT:
 	    case Event.EVENT_KEY_UP:
		// Shortcut and key-up events are wrapped as the argument of a new event for the sleep
		// screen, the same path eventWidgetDown uses.
		new Event(SleepScreen.sInstance, SleepScreen.HACK_HANDLE_SCREEN_SAVER_UIEVENT, 0, 0, event).sendToTarget();
 		return true;

	    default:
		return super.receiveEvent(event);
	}
    }

    // Fill the background white, then let the children paint
    public void paint(Pen paper) {
	paper.setColor(0xFFFFFF);
	paper.fillRect(getBounds());
	paintChildren(paper);
    }

    public ScreenSaverWindow() {
	setWidth(Screen.getWidth());
	setHeight(Screen.getHeight());
	setFullScreen(true);

	mModule = new GenericScreenSaverModule();
	addChild(mModule);
	mModule.show();
	setTitled(false);
    }
}
