package examples.hello;

import danger.app.Application;
import danger.app.Event;
import danger.app.HotKeyManager;
import danger.ui.Color;
import danger.ui.DialogWindow;
import danger.ui.Font;
import danger.ui.Pen;
import danger.ui.ScreenWindow;
import danger.util.format.StringFormat;

/**
 * The README's example app, which is not part of the system layer. Its bundle is the resource
 * database packed from examples/hello.txt: one screen window whose menu, from those resources,
 * opens a dialog asking for a name (a text field, OK and Cancel) and an alert. The window greets
 * the name entered; back returns to the chooser. The app launches at boot (flag L) and takes
 * jump+H as its hot key unless it has one.
 */
public class Hello extends Application
{
    // resource IDs (examples/hello.txt)
    static final int GREETING = 1;
    /**
     * Shown as the name until one is entered; the window starts with it.
     */
    static final int NOBODY = 2;
    static final int HINT_MENU = 3;
    static final int HINT_BACK = 4;
    static final int MENU = 1;
    static final int DIALOG = 1;
    static final int ALERT = 1;
    /**
     * These ids share the value 1 but are read by different calls, one for each resource type.
     */
    static final int NAME_FIELD = 1;

    // event types of the menu items and the dialog's OK button
    static final int EVENT_ASK_NAME = 1;
    static final int EVENT_ABOUT = 2;
    static final int EVENT_NAME_ENTERED = 3;

    /**
     * Built while the app object is constructed, so the window's constructor reads the bundle's
     * name, strings and menu then.
     */
    private final HelloWindow mWindow = new HelloWindow(this);

    public void launch()
    {
        // launched at boot (flag L), so jump+H works before the app is first opened
        if (HotKeyManager.hotKeyForApp(getBundle()) == '\0') {
            HotKeyManager.assignHotKey(getBundle(), 'h');
        }
    }

    public void resume()
    {
        mWindow.show();
    }

    private static final class HelloWindow extends ScreenWindow
    {
        private final Hello mApp;
        private final Font mFont = Font.findSystemFont();
        private String mName;

        HelloWindow(Hello app)
        {
            super(app.getBundle().getDisplayName());
            mApp = app;
            mName = app.getString(NOBODY);
            app.getResources().addToMenuFromResource(getActionMenu(), MENU, this, this);
        }

        public void paint(Pen p)
        {
            super.paint(p);
            // Line height is ascent plus descent plus 2 pixels of spacing: an ascent of 10 and a
            // descent of 3 give 15.
            int line = mFont.getAscent() + mFont.getDescent() + 2;
            p.setFont(mFont);
            p.setColor(Color.BLACK);
            p.drawText(6, 4 + mFont.getAscent(), StringFormat.fromRsrc(GREETING, mName));
            // Line index 2 rather than 1 leaves a blank line under the greeting.
            p.drawText(6, 4 + 2 * line + mFont.getAscent(), mApp.getString(HINT_MENU));
            p.drawText(6, 4 + 3 * line + mFont.getAscent(), mApp.getString(HINT_BACK));
        }

        public boolean receiveEvent(Event event)
        {
            switch (event.type) {
                case EVENT_ASK_NAME:
                    mApp.showDialog(DIALOG, this);
                    return true;
                case EVENT_ABOUT:
                    mApp.showAlert(ALERT);
                    return true;
                case EVENT_NAME_ENTERED:
                    // The event's argument is the dialog itself, and the name is read from its
                    // text field.
                    String name = ((DialogWindow) event.argument).getControlWithID(NAME_FIELD).toString();
                    // An empty entry keeps the previous name and skips the repaint.
                    if (name.length() > 0) {
                        mName = name;
                        invalidate();
                    }
                    return true;
                default:
                    return super.receiveEvent(event);
            }
        }

        public boolean eventWidgetUp(int widget, Event event)
        {
            // The superclass gets the key first, and back is handled only if it declines.
            if (super.eventWidgetUp(widget, event)) {
                return true;
            }
            if (widget == Event.DEVICE_BUTTON_BACK) {
                mApp.returnToLauncher();
                return true;
            }
            // Returning false lets the event go on to other handlers.
            return false;
        }
    }
}
