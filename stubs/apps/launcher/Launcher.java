package apps.launcher;

import danger.app.Application;
import danger.app.Bundle;
import danger.app.Event;
import danger.app.Registrar;
import danger.app.SystemEventIds;
import danger.ui.Color;
import danger.ui.Font;
import danger.ui.Pen;
import danger.ui.ScreenWindow;

import java.util.Vector;

/**
 * The simulator's stand-in for the launcher app, which is not part of the system layer. The window
 * manager paints from the title bar up, and the title bar only goes on screen above a titled
 * window of the front app, so the device needs the launcher's chooser to show anything. This
 * chooser is a screen window with an empty title that lists the apps of the chooser ring and menu;
 * the wheel moves the selection and a wheel press brings the selected app to the front.
 */
public class Launcher extends Application
{
    private final ChooserWindow mChooser = new ChooserWindow();

    public void resume()
    {
        mChooser.show();
    }

    public boolean receiveEvent(Event event)
    {
        switch (event.type) {
            case SystemEventIds.CHOOSER_APP_LIST_CHANGED:
                // the registrar's app lists changed
                mChooser.update();
                return true;
            case SystemEventIds.CHOOSER_SELECT_APP:
                // an app returns to the launcher: select it
                mChooser.select((Bundle) event.argument);
                return true;
            default:
                return super.receiveEvent(event);
        }
    }

    private static final class ChooserWindow extends ScreenWindow
    {
        private final Font mFont = Font.findSystemFont();
        private Vector mApps = new Vector();
        private int mSelected;

        ChooserWindow()
        {
            super("");
            update();
        }

        void update()
        {
            Vector apps = Registrar.getChooserRingApps();
            Vector menu = Registrar.getChooserMenuApps();
            for (int i = 0; i < menu.size(); i++) {
                apps.addElement(menu.elementAt(i));
            }
            mApps = apps;
            mSelected = Math.max(0, Math.min(mSelected, apps.size() - 1));
            invalidate();
        }

        void select(Bundle bundle)
        {
            int i = mApps.indexOf(bundle);
            if (i >= 0) {
                mSelected = i;
                invalidate();
            }
        }

        public void paint(Pen p)
        {
            super.paint(p);
            int line = mFont.getAscent() + mFont.getDescent() + 2;
            // the selected line stays on screen
            int first = Math.max(0, mSelected - (getHeight() / line - 1));
            p.setFont(mFont);
            for (int i = first; i < mApps.size(); i++) {
                int top = 2 + (i - first) * line;
                p.setColor(i == mSelected ? Color.BLACK : Color.WHITE);
                p.fillRect(0, top, getWidth(), top + line);
                p.setColor(i == mSelected ? Color.WHITE : Color.BLACK);
                p.drawText(6, top + 1 + mFont.getAscent(), ((Bundle) mApps.elementAt(i)).getDisplayName());
            }
        }

        public boolean eventWidgetDown(int widget, Event event)
        {
            if (widget == Event.DEVICE_WHEEL && mSelected < mApps.size() - 1) {
                mSelected++;
                invalidate();
                return true;
            }
            if (widget == Event.DEVICE_WHEEL_BUTTON && mSelected < mApps.size()) {
                Registrar.bringToForeground((Bundle) mApps.elementAt(mSelected));
                return true;
            }
            return super.eventWidgetDown(widget, event);
        }

        public boolean eventWidgetUp(int widget, Event event)
        {
            if (widget == Event.DEVICE_WHEEL && mSelected > 0) {
                mSelected--;
                invalidate();
                return true;
            }
            return super.eventWidgetUp(widget, event);
        }
    }
}
