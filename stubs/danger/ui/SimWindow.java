package danger.ui;

import danger.app.Event;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The simulator's stand-in for the device's screen and keys: a desktop window showing the screen
 * three times enlarged. Its keys become the device's events, which a "Key Input" thread hands to
 * EventManager.processEvent one after another, as the device's key thread does:
 * <pre>
 *   letters, digits, punctuation, space   key down / repeat / up (what = the typed character,
 *                                         data = the key's unshifted character)
 *   Backspace                             the delete key ('\b')
 *   Ctrl+Enter                            the return key ('\r')
 *   Shift (held)                          caps modifier on keys and buttons
 *   Up / Down arrow                       wheel turned up / down, one notch per press or repeat
 *   Page Up / Page Down                   wheel page up / page down
 *   Enter                                 wheel pressed (held for a second: wheel held)
 *   Left / Right arrow                    arrow left / right
 *   Escape                                back button
 *   F1                                    menu button
 *   F2                                    jump button
 * </pre>
 * While back, menu or jump is held, the other keys carry its modifier bit, so chords such as
 * F2+Space (chooser) or F1+Escape (sound controls) work. Closing the window ends the program.
 */
final class SimWindow extends JComponent implements KeyListener, FocusListener
{
    private static final long serialVersionUID = 1L;

    static final int SCALE = 3;

    private static final int TYPE_KEY_UP = -5;
    private static final int TYPE_KEY_DOWN = -6;
    private static final int TYPE_WIDGET_UP = -7;
    private static final int TYPE_WIDGET_DOWN = -8;
    private static final int TYPE_WIDGET_HELD = -9;
    private static final int TYPE_KEY_REPEAT = -38;

    private static final int WHEEL = -1;
    private static final int WHEEL_BUTTON = -2;
    private static final int BUTTON_BACK = -3;
    private static final int BUTTON_MENU = -4;
    private static final int ARROW_LEFT = -5;
    private static final int ARROW_RIGHT = -7;
    private static final int BUTTON_JUMP = -9;
    private static final int WHEEL_PAGE_UP = -11;
    private static final int WHEEL_PAGE_DOWN = -12;

    private static final int MODIFIER_CAPS = 1;
    private static final int MODIFIER_BACK = 8;
    private static final int MODIFIER_MENU = 0x10;
    private static final int MODIFIER_JUMP = 0x20;

    private static final int HELD_INTERVAL = 1000;

    private final SimScreen mScreen;
    private final LinkedBlockingQueue<Event> mQueue = new LinkedBlockingQueue<Event>();

    /**
     * Keys held down: key code to the int[] { what, data, press time, held sent } of the press;
     * what is negative for a button (as all the button constants are) and the character for a
     * character key.
     */
    private final Hashtable<Integer, int[]> mDown = new Hashtable<Integer, int[]>();
    private int mButtons;
    private boolean mShift;

    static SimWindow open(final SimScreen screen)
    {
        final SimWindow window = new SimWindow(screen);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                window.openFrame();
            }
        });
        return window;
    }

    private SimWindow(SimScreen screen)
    {
        mScreen = screen;
        Thread input = new Thread("Key Input") {
            public void run() {
                deliver();
            }
        };
        input.setDaemon(true);
        input.start();
    }

    private void openFrame()
    {
        JFrame frame = new JFrame("Device simulator");
        setPreferredSize(new Dimension(SimScreen.WIDTH * SCALE, SimScreen.HEIGHT * SCALE));
        setFocusable(true);
        setFocusTraversalKeysEnabled(false);
        addKeyListener(this);
        addFocusListener(this);
        frame.setFocusTraversalKeysEnabled(false);
        frame.getContentPane().add(this);
        frame.setResizable(false);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.pack();
        frame.setLocationByPlatform(true);
        frame.setVisible(true);
        requestFocusInWindow();
    }

    protected void paintComponent(Graphics g)
    {
        java.awt.image.BufferedImage image = mScreen.getOnscreenImage();
        synchronized (image) {
            g.drawImage(image, 0, 0, SimScreen.WIDTH * SCALE, SimScreen.HEIGHT * SCALE, null);
        }
    }

    // ------------------------------------------------------------------------
    // event delivery

    private void deliver()
    {
        for (;;) {
            Event event;
            try {
                event = mQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            // the device sleeps only in key guard mode, and a key wakes it, as on the device
            if (danger.system.SysApp.inKeyGuardMode()) {
                danger.system.Hardware.wakeupFromSleep();
            }
            EventManager.processEvent(event);
        }
    }

    private void post(int type, int what, int data)
    {
        int modifiers = mButtons | (mShift ? MODIFIER_CAPS : 0);
        mQueue.add(new Event(null, type, what, data, modifiers));
    }

    // ------------------------------------------------------------------------
    // key mapping

    /** Returns the button a key stands for, or 0. */
    private static int buttonFor(KeyEvent e)
    {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_ESCAPE:
                return BUTTON_BACK;
            case KeyEvent.VK_F1:
                return BUTTON_MENU;
            case KeyEvent.VK_F2:
                return BUTTON_JUMP;
            case KeyEvent.VK_ENTER:
                return e.isControlDown() ? 0 : WHEEL_BUTTON;
            case KeyEvent.VK_LEFT:
                return ARROW_LEFT;
            case KeyEvent.VK_RIGHT:
                return ARROW_RIGHT;
            default:
                return 0;
        }
    }

    private static int modifierFor(int button)
    {
        switch (button) {
            case BUTTON_BACK:
                return MODIFIER_BACK;
            case BUTTON_MENU:
                return MODIFIER_MENU;
            case BUTTON_JUMP:
                return MODIFIER_JUMP;
            default:
                return 0;
        }
    }

    /** The character a key leaves without shift, for the event's data. */
    private static char baseChar(KeyEvent e, char typed)
    {
        int code = e.getKeyCode();
        if (code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) {
            return (char) ('a' + (code - KeyEvent.VK_A));
        }
        if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
            return (char) ('0' + (code - KeyEvent.VK_0));
        }
        return typed;
    }

    public void keyPressed(KeyEvent e)
    {
        int code = e.getKeyCode();
        if (code == KeyEvent.VK_SHIFT) {
            mShift = true;
            return;
        }
        Integer key = Integer.valueOf(code);
        int[] down = mDown.get(key);
        boolean repeat = down != null;

        switch (code) {
            case KeyEvent.VK_UP:
                post(TYPE_WIDGET_UP, WHEEL, 0);
                return;
            case KeyEvent.VK_DOWN:
                post(TYPE_WIDGET_DOWN, WHEEL, 0);
                return;
            case KeyEvent.VK_PAGE_UP:
                post(TYPE_WIDGET_UP, WHEEL_PAGE_UP, 0);
                return;
            case KeyEvent.VK_PAGE_DOWN:
                post(TYPE_WIDGET_DOWN, WHEEL_PAGE_DOWN, 0);
                return;
            default:
                break;
        }

        if (repeat) {
            if (down[0] >= 0) {
                post(TYPE_KEY_REPEAT, down[0], down[1]);
            } else if (down[0] == WHEEL_BUTTON) {
                if (down[3] == 0
                        && (int) System.currentTimeMillis() - down[2] >= HELD_INTERVAL) {
                    down[3] = 1;
                    post(TYPE_WIDGET_HELD, WHEEL_BUTTON, 0);
                }
            } else {
                // a held button repeats its down event, as the device's does
                int own = modifierFor(down[0]);
                mButtons &= ~own;
                post(TYPE_WIDGET_DOWN, down[0], 0);
                mButtons |= own;
            }
            return;
        }

        int button = buttonFor(e);
        if (button != 0) {
            // the button's own events carry only the other buttons' modifier bits
            mDown.put(key, new int[] { button, 0, (int) System.currentTimeMillis(), 0 });
            post(TYPE_WIDGET_DOWN, button, 0);
            mButtons |= modifierFor(button);
            return;
        }

        char c;
        if (code == KeyEvent.VK_ENTER) {
            c = '\r';
        } else if (code == KeyEvent.VK_BACK_SPACE) {
            c = '\b';
        } else {
            c = e.getKeyChar();
            if (c == KeyEvent.CHAR_UNDEFINED || c < 0x20 || c == 0x7f || e.isControlDown()) {
                return;
            }
        }
        char base = baseChar(e, c);
        mDown.put(key, new int[] { c, base, 0, 0 });
        post(TYPE_KEY_DOWN, c, base);
    }

    public void keyReleased(KeyEvent e)
    {
        int code = e.getKeyCode();
        if (code == KeyEvent.VK_SHIFT) {
            mShift = false;
            return;
        }
        release(mDown.remove(Integer.valueOf(code)));
    }

    private void release(int[] down)
    {
        if (down == null) {
            return;
        }
        if (down[0] < 0) {
            int button = down[0];
            mButtons &= ~modifierFor(button);
            // a wheel press that was reported held does not also report its release
            if (down[3] == 0) {
                post(TYPE_WIDGET_UP, button, 0);
            }
        } else {
            post(TYPE_KEY_UP, down[0], down[1]);
        }
    }

    public void keyTyped(KeyEvent e)
    {
    }

    /** Keys still held when the window loses the keyboard are released. */
    public void focusLost(FocusEvent e)
    {
        Object[] keys = mDown.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            release(mDown.remove(keys[i]));
        }
        mShift = false;
    }

    public void focusGained(FocusEvent e)
    {
    }
}
