package danger.ui;

import danger.app.Bundle;
import danger.app.Event;
import danger.app.EventType;
import danger.app.Listener;
import danger.app.Registrar;
import danger.app.SystemAppFixture;

import java.util.Vector;

import junit.framework.TestCase;

/**
 * The toolkit as the example app uses it, keys through EventManager.processEvent as the
 * simulator's window sends them: the menu key opens its window's menu, whose first item the wheel
 * press picks; the dialog's text field takes typed keys and delete, and return (its OK button)
 * closes it; menu+A opens its alert, which the wheel press closes. In a window of the app's own,
 * the wheel moves a list's selection and its press sends the item's event, and an icon picker
 * opened by the wheel press returns the icon picked. A control ID whose child was removed finds
 * nothing once another child takes its slot.
 */
public class ToolkitTest extends TestCase
{
    private IconPicker mPicker;

    public void testMenuDialogAlertListAndPicker() throws Exception {
        SystemAppFixture.boot();
        final Bundle hello = Bundle.findByName("hello");
        Registrar.bringToForeground(hello);
        assertTrue(SystemAppFixture.waitFor(() -> WindowManager.getActiveWindow() instanceof ScreenWindow
                && Registrar.currentBundle() == hello));
        final Window main = WindowManager.getActiveWindow();
        try {
            SystemAppFixture.press(EventType.DEVICE_BUTTON_MENU);
            assertTrue("menu", SystemAppFixture.waitFor(() -> WindowManager.getActiveWindow() instanceof MenuWindow));
            SystemAppFixture.press(EventType.DEVICE_WHEEL_BUTTON);
            assertTrue("dialog",
                    SystemAppFixture.waitFor(() -> WindowManager.getActiveWindow() instanceof DialogWindow));
            DialogWindow dialog = (DialogWindow) WindowManager.getActiveWindow();
            type('B', 'b', EventType.EVENT_MODIFIER_CAPS);
            type('o', 'o', 0);
            type('b', 'b', 0);
            type('x', 'x', 0);
            type('\b', '\b', 0);
            final String[] text = new String[1];
            Runnable read = () -> text[0] = dialog.getControlWithID(1).toString();
            for (int i = 0; i < 100; i++) {  // read on the app's thread, which is typing it
                SystemAppFixture.onApp(hello, read);
                if ("Bob".equals(text[0])) break;
                Thread.sleep(50);
            }
            assertEquals("Bob", text[0]);
            type('\r', '\r', 0);
            assertTrue("dialog closed", SystemAppFixture.waitFor(() -> WindowManager.getActiveWindow() == main));

            SystemAppFixture.key(EventType.EVENT_WIDGET_DOWN, EventType.DEVICE_BUTTON_MENU, 0, 0);
            type('a', 'a', EventType.EVENT_MODIFIER_MENU_BUTTON);
            SystemAppFixture.key(EventType.EVENT_WIDGET_UP, EventType.DEVICE_BUTTON_MENU, 0, 0);
            assertTrue("alert",
                    SystemAppFixture.waitFor(() -> WindowManager.getActiveWindow() instanceof AlertWindow));
            SystemAppFixture.press(EventType.DEVICE_WHEEL_BUTTON);
            assertTrue("alert closed", SystemAppFixture.waitFor(() -> WindowManager.getActiveWindow() == main));

            final Vector got = new Vector();
            SystemAppFixture.onApp(hello, new Runnable() {
                public void run() {
                    Listener listener = new Listener() {
                        public boolean receiveEvent(Event e) {
                            got.add(e.type + " " + e.data);
                            return true;
                        }
                    };
                    ScreenWindow window = new ScreenWindow("Toolkit");
                    ListView list = new ListView();
                    list.setSize(window.getWidth(), 60);
                    for (int i = 0; i < 20; i++) {
                        list.addItem("Item " + i, listener, 1, i, null);
                    }
                    window.addChild(list);
                    list.show();
                    mPicker = new IconPicker();
                    mPicker.setPosition(0, 64);
                    for (int i = 0; i < 3; i++) {
                        mPicker.addIcon(new Bitmap(16, 16));
                    }
                    mPicker.setEvent(listener, 2, 0, null);
                    window.addChild(mPicker);
                    mPicker.show();
                    window.setFocusedChild(list);
                    window.show();
                }
            });
            assertTrue(SystemAppFixture.waitFor(() -> WindowManager.getActiveWindow() != main));
            for (int i = 0; i < 3; i++) {
                SystemAppFixture.key(EventType.EVENT_WIDGET_DOWN, EventType.DEVICE_WHEEL, 0, 0);
            }
            SystemAppFixture.press(EventType.DEVICE_WHEEL_BUTTON);
            assertTrue(got.toString(), SystemAppFixture.waitFor(() -> got.contains("1 3")));

            SystemAppFixture.onApp(hello, new Runnable() {
                public void run() {
                    mPicker.getWindow().setFocusedChild(mPicker);
                }
            });
            SystemAppFixture.press(EventType.DEVICE_WHEEL_BUTTON);
            assertTrue("picker open",
                    SystemAppFixture.waitFor(() -> WindowManager.getActiveWindow() instanceof IconPickerWindow));
            SystemAppFixture.key(EventType.EVENT_WIDGET_DOWN, EventType.DEVICE_WHEEL, 0, 0);
            SystemAppFixture.press(EventType.DEVICE_WHEEL_BUTTON);
            assertTrue(got.toString(), SystemAppFixture.waitFor(() -> got.contains("2 0")));
            assertEquals(1, mPicker.getValue());
        } finally {
            SystemAppFixture.onApp(hello, new Runnable() {
                public void run() {
                    // what a failure left open
                    Window w;
                    while ((w = main.getApplication().getFrontWindow()) != null && w != main) {
                        w.hide();
                    }
                }
            });
            SystemAppFixture.showChooser();
        }
    }

    public void testReturnOnEmptyListSendsNothing() {
        ListView list = new ListView();
        assertTrue(list.eventKeyUp('\r', null));
    }

    public void testLogViewKeepsNewestLineWhenTrimming() {
        LogView log = new LogView(10);
        log.setSize(200, 100);
        log.addInput("aaaaaaaa");
        log.addInput("bbbbbbbb");
        log.addInput("cccccccc");
        assertFalse(log.canScrollDown());
        assertEquals(">cccccccc\n", log.getStringValue());
    }

    /** A slider whose range is a single value paints, with nothing filled. */
    public void testSliderOfOneValuePaints() {
        Slider slider = new Slider(5, 5, 5);
        slider.paint(new Bitmap(slider.getWidth(), slider.getHeight()).createPen());
    }

    /** A slider window made with a range and a value keeps each where it was given. */
    public void testSliderWindowKeepsRangeAndValue() {
        SliderWindow slider = new SliderWindow("Level", 0, 10, 3);
        assertEquals(10, slider.getMaxValue());
        assertEquals(3, slider.getValue());
    }

    /** A theme set and then cleared with null leaves the default style as it was. */
    public void testThemeClearedRestoresDefaultStyle() throws Exception {
        SystemAppFixture.boot();
        int background = Style.getDefaultStyle().getColor(Style.BACKGROUND_COLOR);
        try {
            Style.setSystemStyle(new Style("BackgroundColor #123456\n"));
        } finally {
            Style.setSystemStyle(null);
        }
        assertEquals(background, Style.getDefaultStyle().getColor(Style.BACKGROUND_COLOR));
        assertEquals(background, Style.getSystemStyle().getColor(Style.BACKGROUND_COLOR));
    }

    public void testRemovedChildIDFreedForReuse() throws Exception {
        SystemAppFixture.onSystemApp(new Runnable() {
            public void run() {
                Window window = new Window();
                window.setMaxChildID(5);
                StaticText first = new StaticText("first");
                StaticText second = new StaticText("second");
                window.addChild(first, 3);
                window.removeChild(first);
                window.addChild(second, 5);
                assertNull(window.getDescendantWithID(3));
                assertEquals(5, window.getIDOfChild(second));
            }
        });
    }

    private static void type(char c, char base, int modifiers) {
        SystemAppFixture.key(EventType.EVENT_KEY_DOWN, c, base, modifiers);
        SystemAppFixture.key(EventType.EVENT_KEY_UP, c, base, modifiers);
    }
}
