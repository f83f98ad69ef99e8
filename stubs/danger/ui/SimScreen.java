package danger.ui;

import danger.system.Hardware;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

/**
 * The simulator's stand-in for the device's screen: a 240x160 offscreen bitmap in the colour
 * space the hardware reports, which the window manager's pens draw into, and an on-screen RGB
 * image that off2On copies it to once the window manager has finished painting. When a display
 * exists the on-screen image is shown, scaled up, in a desktop window whose keys become the
 * device's key, wheel and button events (see SimWindow).
 */
public class SimScreen extends ScreenImpl
{
    public static final int WIDTH = 240;
    public static final int HEIGHT = 160;

    private static SimScreen sScreen;

    private final Bitmap mOffscreen;
    private final BufferedImage mOnscreen;
    private SimWindow mWindow;

    /**
     * Creates the screen, installs it with Screen.installScreen and, unless the program runs
     * headless, opens the simulator window. Later calls do nothing.
     */
    public static synchronized void install()
    {
        if (sScreen != null) {
            return;
        }
        SimScreen screen = new SimScreen(Hardware.getScreenColorSpace());
        sScreen = screen;
        Screen.installScreen(screen);
        if (!GraphicsEnvironment.isHeadless()) {
            screen.mWindow = SimWindow.open(screen);
        }
    }

    /**
     * Returns a copy of what the screen currently shows (the image last flushed by off2On), or
     * null before install.
     */
    public static BufferedImage getScreenImage()
    {
        SimScreen screen = sScreen;
        if (screen == null) {
            return null;
        }
        BufferedImage copy = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        synchronized (screen.mOnscreen) {
            copy.setData(screen.mOnscreen.getRaster());
        }
        return copy;
    }

    SimScreen(int colorSpace)
    {
        super(WIDTH, HEIGHT);
        mOffscreen = new Bitmap(null, WIDTH, HEIGHT, colorSpace, -1, 0);
        mOnscreen = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Pen pen = createPen(0, 0);
        pen.setColor(Color.WHITE);
        pen.fillRect(0, 0, WIDTH, HEIGHT);
        copyToOnscreen();
    }

    BufferedImage getOnscreenImage()
    {
        return mOnscreen;
    }

    Font createFont(String name)
    {
        // runs from ScreenImpl's constructor, before this class's fields are set
        return SimFont.create(name);
    }

    /** Returns a pen on the screen with its origin at x, y. */
    Pen createPen(int x, int y)
    {
        return new SimPen(mOffscreen, x, y, mDefaultFont);
    }

    /** Returns a pen on the bitmap with its origin at x, y. */
    Pen createBitmapPen(Bitmap bitmap, int x, int y)
    {
        return new SimPen(bitmap, x, y, mDefaultFont);
    }

    /** Shows the painted offscreen bitmap. */
    void off2On()
    {
        copyToOnscreen();
        invalidate();
    }

    /** Redraws the window from the on-screen image. */
    void invalidate()
    {
        SimWindow window = mWindow;
        if (window != null) {
            window.repaint();
        }
    }

    private void copyToOnscreen()
    {
        int[] row = new int[WIDTH];
        synchronized (mOnscreen) {
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    row[x] = SimPen.readPixel(mOffscreen, x, y);
                }
                mOnscreen.setRGB(0, y, WIDTH, 1, row, 0, WIDTH);
            }
        }
    }
}
