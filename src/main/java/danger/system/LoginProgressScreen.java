package danger.system;

import danger.app.Application;
import danger.app.Bundle;
import danger.app.Event;
import danger.app.Registrar;
import danger.app.Timer;
import danger.ui.Font;
import danger.ui.Layout;
import danger.ui.ProgressBar;
import danger.ui.Screen;
import danger.ui.StaticText;

class LoginProgressScreen extends AuthUIBaseScreen {

    static int	sCounter = 0;
    ProgressBar	mProgressbar;
    Timer	mTimer;

    /**
     * Timer ticks (EVENT_TIMER) advance the indeterminate progress bar; event 200 hands control to the
     * phone bundle and then hides this screen.
     */
    public
    boolean receiveEvent(Event e)
    {
	switch (e.type) {
	  case 100:
	    return true;

	  // Each 200 ms tick moves the bar one step and forces a redraw.
	  case Event.EVENT_TIMER:
	    mProgressbar.advanceState();
	    mProgressbar.invalidate();
	    return true;

	  case 200:
	    Bundle b = Registrar.getPhoneBundle();
	    if (b != null) {
		Event loginProgressEvent = new Event(Authentication.sMe, Authentication.EVENT_SHOW_LOGIN_PROGRESS);

		Application.launchApp(b);
		Registrar.bringToForeground(b, true);

		// The launched phone bundle receives an EVENT_SHOW_LOGIN_PROGRESS event from Authentication,
		// wrapped in an EVENT_SHOW_EMERGENCY_SCREEN event.
		b.sysSendEvent(new Event(Event.EVENT_SHOW_EMERGENCY_SCREEN, 0, 0, loginProgressEvent));
	    }

	    try {
		// Blocks for half a second before hiding so the phone app can come to the foreground; an
		// interrupt just ends the wait early.
		Thread.sleep(500);
	    } catch (InterruptedException ex) {
	    }

	    hide();
	    return true;

	  default:
	    break;
	}
	return super.receiveEvent(e);
    }

    // The timer runs only while the screen is shown; Authentication shows it again after a hide.
    public
    void show()
    {
	super.show();
	mTimer.start();
    }

    public
    void hide()
    {
	super.hide();
	mTimer.stop();
    }

    final
    void layout()
    {
	super.layout();

	// Leaves a 34-pixel margin on each side of the screen.
	int width = Screen.getWidth() - 34 - 34;
	Font font = Font.findFont("BortBoldItalic9");
	StaticText t = new StaticText(Strings.get(-9013));
	Layout.positionBelow(t, mBannerView, 49, 2*10);
	t.setFont(font);
	t.show();
	addChild(t);

	mProgressbar = new ProgressBar(0, 0, 100);
	Layout.positionBelow(mProgressbar, t, 34, 2);
	mProgressbar.setWidth(width - 2);
	// A value of -1 puts the bar in its stepping state, driven by advanceState() instead of a real
	// percentage.
	mProgressbar.setValue(-1);
	addChild(mProgressbar);
	mProgressbar.show();
    }

    LoginProgressScreen ()
    {
	layout();
	// Repeating 200 ms timer that delivers the EVENT_TIMER ticks to receiveEvent.
	mTimer = new Timer(200, true, this);
	mTimer.start();
    }
}
