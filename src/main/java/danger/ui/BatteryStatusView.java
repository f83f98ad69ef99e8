/*
 * Draws a fixed-size battery indicator that is driven by power events. setBatteryStateAndLevel
 * stores the state and level from each event and starts or stops a repeating animation timer. Each
 * timer tick toggles the low-icon blink flag, advances the charging bar sweep and repaints. paint
 * shows a whole hot or cold bitmap, or else the frame plus bars or icons chosen by state and
 * level. Each icon comes in two variants, picked by mInChooser.
 */
package danger.ui;

import danger.app.Event;
import danger.app.Timer;
import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.system.Hardware;
import danger.util.DEBUG;

public class BatteryStatusView extends StatusView
  {

    /**
     * The constructor fixes the view at this size and the size setters below refuse changes, so
     * the hard-coded coordinates in drawBatteryFrame and drawBatteryBars depend on it.
     */
    private static final int STATUS_VIEW_WIDTH = 22;
    private static final int STATUS_VIEW_HEIGHT = 11;
    private static final int BATTERY_NUB_HEIGHT = 3;
    private static final int BATTERY_BAR_WIDTH = 2;
    private static final int BATTERY_BAR_HEIGHT = 5;
    private static final int MAX_BATTERY_BARS = 5;
    /**
     * Delay handed to the animation Timer; each tick it delivers moves the blink and the charging
     * sweep one step.
     */
    private static final int ANIMATION_DELAY = 1000;

    /**
     * Slots in each two-element icon array; getIconIndex returns the slot matching mInChooser.
     */
    private static final int OUTSIDE_CHOOSER = 0;
    private static final int INSIDE_CHOOSER = 1;

    /**
     * Bars drawn while charging, starting at 0; each tick adds one and wraps past 5 back to 2, so
     * the sweep runs 1, 2, 3, 4, 5, 2, 3, and so on.
     */
    private int mChargingBarCount;

    // For blinking the low battery state indicator
    private boolean mShowBatteryLowIcon;

    public static final boolean DEBUG_BATTERY_STATUS_VIEW = false;

    private Timer mAnimationTimer;

    private int mBatteryState;
    private int mBatteryLevel;

    // this is just what the status view needs to draw.
    private int mBatteryBars;

    private Bitmap[] mBatteryChargingIcons;
    private Bitmap[] mBatteryLowIcons;
    private Bitmap[] mBatteryHotIcons;
    private Bitmap[] mBatteryColdIcons;

    /**
     * Selects the inside-chooser icon variants; changing it does not repaint by itself.
     */
    private boolean mInChooser;

    /**
     * Frame colour from the current style, used for both the outline and the bars; onStyleChanged
     * refreshes it.
     */
    private int mColor;

    public void onStyleChanged(int what)
      {
        mColor = mStyle.getFrameColor(true, true);
      }

    /**
     * Each of the three size setters only logs and ignores its arguments, because painting is laid
     * out for the fixed constants above; the constructor sizes the view through super.setSize
     * instead.
     */
    public void setSize(int w, int h)
      {
        DEBUG.p("ERROR: Cannot call setSize(width, height) on a BatteryStatusView!");
      }

    public void setWidth(int unused)
      {
        DEBUG.p("ERROR: Cannot call setWidth(width) on a BatteryStatusView!");
      }

    public void setHeight(int unused)
      {
        DEBUG.p("ERROR: Cannot call setHeight(height) on a BatteryStatusView!");
      }

    public void paint(Pen pen)
      {
        try
          {
            // 275 = hot, 531 = cold
            if (mBatteryState == 275 || mBatteryState == 531)
              {
                pen.drawBitmap(0,
                  0,
                  mBatteryState == 275
                    ? mBatteryHotIcons[getIconIndex()]
                    : mBatteryColdIcons[getIconIndex()]);
              } else
              {
                drawBatteryFrame(pen);

                switch (mBatteryState)
                  {
                    case 7: // charging
                      drawBatteryBars(pen, mChargingBarCount);
                      pen.drawBitmap(0, 0, mBatteryChargingIcons[getIconIndex()]);
                      break;
                    case 15: // full
                      drawBatteryBars(pen, 5);
                      break;
                    default:
                      // Below 85 the level counts as low: no bars are drawn, only the low icon on
                      // ticks where the blink flag is set. It is centred horizontally, so a
                      // 10-pixel-wide icon lands at x = 11 - 5 = 6.
                      if (mBatteryLevel < 85)
                        {
                          if (mShowBatteryLowIcon)
                            pen.drawBitmap((STATUS_VIEW_WIDTH / 2) -
                              (mBatteryLowIcons[getIconIndex()].getWidth() / 2),
                              0,
                              mBatteryLowIcons[getIconIndex()]
                            );
                        } else
                        {
                          // Rounds the level to the nearest multiple of 200: a level of 500 gives
                          // 600 / 200 = 3 bars, and 900 gives 5.
                          mBatteryBars = (mBatteryLevel + 100) / 200;
                          drawBatteryBars(pen, mBatteryBars);
                        }
                  }
              }
          } catch (Exception e)
          {
            // Any failure while drawing is logged with a stack trace and swallowed, so it does not
            // escape paint.
            DEBUG.p("EXCEPTION in BatteryStatusView! = " + e);
            DEBUG.p("*** SHOW MORGAN ***");
            e.printStackTrace();
          }
      }

    public boolean receiveEvent(Event event)
      {
        switch (event.type)
          {
            case Event.EVENT_POWER: // battery state changed: state in the high 16 bits, level in the low 16 bits
              setBatteryStateAndLevel(event.what >>> 16,
                event.what & 0xFFFF);
              return true;
            case Event.EVENT_TIMER: // animation timer tick
              // Both animations advance on every tick, whichever one paint is currently showing.
              mShowBatteryLowIcon = !mShowBatteryLowIcon;
              mChargingBarCount++;
              if (mChargingBarCount > MAX_BATTERY_BARS)
                mChargingBarCount = 2;
              invalidate();
              return true;
            default:
              return super.receiveEvent(event);
          }
      }

    private final void setBatteryStateAndLevel(int state, int level)
      {
        // The timer is only reconsidered when the state or level actually changes, but the repaint
        // below happens on every call.
        if (mBatteryLevel != level || mBatteryState != state)
          {
            mBatteryLevel = level;
            mBatteryState = state;

            // animate only while charging or while the level is low
            if (!(mBatteryState == 7 || mBatteryLevel < 85))
              {
                if (mAnimationTimer != null)
                  {
                    mAnimationTimer.stop();
                    mAnimationTimer = null;
                  }
              } else
              {
                // The timer is created lazily and reused across charging and low periods; start is
                // called even when it is already running.
                if (mAnimationTimer == null)
                    mAnimationTimer = new Timer(ANIMATION_DELAY, true, this);

                mAnimationTimer.start();
              }
          }
        invalidate();
      }

    private final void drawBatteryFrame(Pen pen)
      {
        pen.setColor(mColor);
        // Body outline with extra vertical lines at x = 1 and x = 18; the filled strip from x = 20
        // forms the terminal nub.
        pen.drawRect(0, BATTERY_NUB_HEIGHT - 2, 20, STATUS_VIEW_HEIGHT - 1);
        pen.drawLine(1, BATTERY_NUB_HEIGHT - 2, 1, STATUS_VIEW_HEIGHT - 2);
        pen.drawLine(18, BATTERY_NUB_HEIGHT - 2, 18, STATUS_VIEW_HEIGHT - 2);
        pen.fillRect(20, STATUS_VIEW_HEIGHT / 2 - 1, STATUS_VIEW_WIDTH, STATUS_VIEW_HEIGHT - 4);
      }

    private final void drawBatteryBars(Pen pen, int barcount)
      {
        int factor = BATTERY_BAR_WIDTH + 1;
        int bud = 3;
        int top = 3;
        int bottom = top + BATTERY_BAR_HEIGHT;
        pen.setColor(mColor);
        for (int i = 0; i < barcount; i++)
          {
            // Bar i starts at x = 3 + 3i, so five bars start at 3, 6, 9, 12 and 15, each 2 wide
            // with a 1-pixel gap, spanning y = 3 to 8.
            pen.fillRect(bud, top, bud + BATTERY_BAR_WIDTH, bottom);
            bud += factor;
          }
      }

    public static void debugBatteryStatusView()
      {
        // The window is twice the view's size, and the view is offset by half its size so it sits
        // in the middle.
        Window w = new Window(0, 0, STATUS_VIEW_WIDTH * 2, STATUS_VIEW_HEIGHT * 2);
        w.centerOnScreen();
        BatteryStatusView bsv = new BatteryStatusView();
        bsv.setPosition(STATUS_VIEW_WIDTH / 2, STATUS_VIEW_HEIGHT / 2);
        bsv.show();
        w.addChild(bsv);
        w.show();
      }

    private final int getIconIndex()
      {
        return mInChooser ? 1 : 0;
      }

    public void setInChooser(boolean in_chooser)
      {
        mInChooser = in_chooser;
      }

    public BatteryStatusView()
      {
        // Calling super.setSize bypasses this class's overrides, which refuse to resize.
        super.setSize(STATUS_VIEW_WIDTH, STATUS_VIEW_HEIGHT);
        setAcceptFocus(false);

        mAnimationTimer = null;

        mBatteryChargingIcons = new Bitmap[2];
        mBatteryChargingIcons[OUTSIDE_CHOOSER] = Bitmaps.get(BitmapIDs.ID_ICON_BATTERY_CHARGE);
        mBatteryChargingIcons[INSIDE_CHOOSER] = Bitmaps.get(BitmapIDs.ID_ICON_BATTERY_CHARGE_I);

        mBatteryLowIcons = new Bitmap[2];
        mBatteryLowIcons[OUTSIDE_CHOOSER] = Bitmaps.get(BitmapIDs.ID_ICON_BATTERY_LOW);
        mBatteryLowIcons[INSIDE_CHOOSER] = Bitmaps.get(BitmapIDs.ID_ICON_BATTERY_LOW_I);

        mBatteryHotIcons = new Bitmap[2];
        mBatteryHotIcons[OUTSIDE_CHOOSER] = Bitmaps.get(BitmapIDs.ID_ICON_BATTERY_HOT);
        mBatteryHotIcons[INSIDE_CHOOSER] = Bitmaps.get(BitmapIDs.ID_ICON_BATTERY_HOT_I);

        mBatteryColdIcons = new Bitmap[2];
        mBatteryColdIcons[OUTSIDE_CHOOSER] = Bitmaps.get(BitmapIDs.ID_ICON_BATTERY_COLD);
        mBatteryColdIcons[INSIDE_CHOOSER] = Bitmaps.get(BitmapIDs.ID_ICON_BATTERY_COLD_I);

        // Reads the current hardware state before registering for events, so the first paint is
        // right even before any power event arrives. This call may also start the animation timer
        // at once.
        setBatteryStateAndLevel(Hardware.getBatteryState(), Hardware.getBatteryLevel());
        EventManager.registerForBatteryEvents(this);

        mColor = mStyle.getFrameColor(true, true);
      }

  }
