/*
 * Shows live network and radio status in a single reusable dialog with two seven-row pages, basic
 * and advanced, toggled with the 'm' shortcut. While the dialog is shown, a repeating one-second
 * timer calls updateValues, which fills the value column from NetworkStatus, the phone interface
 * and SysApp cell info according to the current page. show turns on fast phone polling and resets
 * to the basic page; hide stops both the timer and fast polling. A background thread fetches the
 * radio version once after construction.
 */
package danger.system;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.Timer;
import danger.ui.DialogWindow;
import danger.ui.Font;
import danger.ui.Rect;
import danger.ui.StaticText;

import java.util.Vector;

class NetStatDialog extends DialogWindow implements SystemStrings {
  private static NetStatDialog sInstance = null;
  /**
   * Lock object for the lazy creation of sInstance in display and for the null check in close.
   */
  private static Object sSingleton = new Object();

  private static int kBasicMode = 0;
  private static int kAdvancedMode = kBasicMode + 1;
  private static int kWindowWidth = 230;
  private static int kWindowHeight = 126;
  /**
   * Label column widths are measured once at class load from sample strings in the system font,
   * one per page.
   */
  private static int kBasicTextWidth = Font.findSystemFont().getWidth("GSM Registration:");
  private static int kAdvancedTextWidth = Font.findSystemFont().getWidth("Packets Transmitted:");
  private static int kTextVGap = 13;
  private static int kUpdateInterval = 1000;
  private static int kItemCount = 7;

  private Timer mTimer;
  private int mMode;
  private Rect mContentRect;
  private int mBasicTextDivider;
  private int mAdvancedTextDivider;
  private StaticText[] mLabels;
  private StaticText[] mValues;
  private String mRadioVersion;
  private String mServiceState;
  private NetworkStatus mNetworkStatus;

  public static void display() {
    synchronized (sSingleton) {
      if (sInstance == null)
        sInstance = new NetStatDialog();
    }
    // The instance is never cleared, so every later display reuses the same dialog and its page
    // state.
    sInstance.show();
  }

  /**
   * Hides the dialog only if it was ever created.
   */
  public static void close() {
    synchronized (sSingleton) {
      if (sInstance != null)
        sInstance.hide();
    }
  }

  public void show() {
    Hardware.getPhoneInterface().setPollFast(true);
    // switchMode toggles the page, so this brings a dialog left on the advanced page back to
    // basic.
    if (mMode != kBasicMode)
      switchMode();
    mTimer.start();
    super.show();
  }

  public void hide() {
    mTimer.stop();
	Hardware.getPhoneInterface().setPollFast(false);
    super.hide();
  }

  public boolean receiveEvent(Event event) {
    switch (event.type) {
      case Event.EVENT_TIMER:
        updateValues();
        return true;

      // EVENT_NETWORK_STATUS carries the new service state in event.data; the label is updated before the values
      // are redrawn.
      case Event.EVENT_NETWORK_STATUS:
        updateServiceState(event.data);
        updateValues();
        return true;
    }
    return super.receiveEvent(event);
  }

  public boolean eventShortcut(char key, Event event) {
    switch (key) {
      case 'm':
        switchMode();
        return true;
    }
    return super.eventShortcut(key, event);
  }

  public boolean eventWidgetUp(int id, Event event) {
    switch (id) {
      // Widget id -3 closes the dialog through hide, so the timer and fast polling stop as well.
      case -3:
        hide();
        return true;
    }
    return super.eventWidgetUp(id, event);
  }

  /**
   * Maps states 9, 8 and 7 to their own strings; any other value, including 0, gets the fallback
   * string.
   */
  private final void updateServiceState(int state) {
    switch (state) {
      case 9:
        mServiceState = Strings.get(-9117);
        break;
      case 8:
        mServiceState = Strings.get(-9118);
        break;
      case 7:
        mServiceState = Strings.get(-9042);
        break;
      default:
        mServiceState = Strings.get(-9168);
        break;
	}
  }

  /**
   * Both pages fill all seven value rows; mServiceState and mRadioVersion are cached strings, and
   * the other values are read fresh on each call.
   */
  private final void updateValues() {
    int i;

    if (mMode != kBasicMode) {
      mValues[0].setText(mNetworkStatus.getIPAddress());
      mValues[1].setText(mNetworkStatus.getPacketsTransmitted());
      mValues[2].setText(mNetworkStatus.getPacketsReceived());
      mValues[3].setText(mNetworkStatus.getBytesTransmitted());
      mValues[4].setText(mNetworkStatus.getBytesReceived());
      //
      // Fill in the list of current base stations.
      //
      Vector info = SysApp.getCellInfo();
      int count = info.size();
      String cells = "";
      for (i = 0; i < count; i++) {
        if (i != 0)
          cells += ", ";
        cells += (String)info.elementAt(i);
      }
      mValues[5].setText(cells);
      mValues[6].setText(Hardware.getPhoneInterface().debugGetBitErrorRate());
    } else {
      mValues[0].setText(mServiceState);
      mValues[1].setText(mNetworkStatus.getNetworkStatus());
      mValues[2].setText(mNetworkStatus.getConnectTime());
      mValues[3].setText(Hardware.getPhoneInterface().debugGetSignalStrength());
      mValues[4].setText(Hardware.getPhoneInterface().debugGetRegStatus());
      mValues[5].setText(Hardware.getPhoneInterface().debugGetGprsStatus());
      mValues[6].setText(mRadioVersion);
    }

    invalidate();
  }

  /**
   * Relabels the rows from the other page's string array, widens or narrows the label column and
   * moves each value 2 px past the new divider, then refreshes the values for the new page.
   */
  private final void switchMode() {
    String[] items;
    int i;

    if (mMode == kBasicMode) {
      items = Strings.getArray(-9007);
      for (i = 0; i < kItemCount; i++) {
        mLabels[i].setText(items[i]);
        mLabels[i].setWidth(kAdvancedTextWidth);
        mValues[i].setLeft(mAdvancedTextDivider + 2);
        mValues[i].setWidth(mContentRect.right - mAdvancedTextDivider - 2);
      }
      mMode = kAdvancedMode;
    } else {
      items = Strings.getArray(-9018);
      for (i = 0; i < kItemCount; i++) {
        mLabels[i].setText(items[i]);
        mLabels[i].setWidth(kBasicTextWidth);
        mValues[i].setLeft(mBasicTextDivider + 2);
        mValues[i].setWidth(mContentRect.right - mBasicTextDivider - 2);
      }
      mMode = kBasicMode;
    }
    updateValues();
  }


  private NetStatDialog() {
    super(Strings.get(-9011), 0, false);
    StaticText item;
    String[] items;
    int i, xpos, ypos;

    addFrameButton(0, null, 4, 0, 0, null,'\002');
    setDefaultFrameButton(0);
    setSize(kWindowWidth, kWindowHeight);
    mMode = kBasicMode;
    // With a 230 by 126 window, the content area runs from (4, 15) to (220, 116).
    mContentRect = new Rect(4, 15, getWidth() - 10, getHeight() - 10);

    // Create the update timer
    mTimer = new Timer(kUpdateInterval, true, this);

    // Create all our labels and values from the string resources.
    mLabels = new StaticText[kItemCount];
    mValues = new StaticText[kItemCount];
    mRadioVersion = "";

    xpos = mContentRect.left;
    // Rows begin one gap below the content top: 15 + 13 = 28, then 41 and so on, with the seventh
    // at 106.
    ypos = mContentRect.top + kTextVGap;
    mBasicTextDivider = xpos + kBasicTextWidth;
    mAdvancedTextDivider = xpos + kAdvancedTextWidth;
    items = Strings.getArray(-9018);
    // Each row pairs a label from the basic string array with an empty value text placed 4 px past
    // the basic divider.
    for (i = 0; i < kItemCount; i++) {
      item = new StaticText(items[i]);
      item.setPosition(xpos, ypos);
      item.setWidth(kBasicTextWidth);
      item.show();
      addChild(item);
      mLabels[i] = item;

      item = new StaticText("");
      item.setAlignment(0);
      item.setPosition(mBasicTextDivider + 4, ypos);
      item.setWidth(mContentRect.right - mBasicTextDivider - 4);
      item.show();
      addChild(item);
      mValues[i] = item;

      ypos += kTextVGap;
    }
    // Seeds the service-state text so the basic page shows something before the first EVENT_NETWORK_STATUS event.
    updateServiceState(NetworkStatus.instance().getState());

    // Register for network statistics changes
    mNetworkStatus = NetworkStatus.instance();
    // Registration happens after both arrays are filled, so a later network status event finds
    // every row in place.
    mNetworkStatus.registerListener(this);

    // Fetch the radio version asynchronously.
    (new RadioRevisionSlurper(this)).start();
  }

  /**
   * Sets mRadioVersion once from its own thread; until it does, the last basic row shows "", and
   * the version appears on the next basic-page refresh.
   */
  static
  class RadioRevisionSlurper extends Thread {
    final
    NetStatDialog mDialog;

    public
    void run()
    {
	mDialog.mRadioVersion = Hardware.getPhoneInterface().getRadioVersion();
    }

    public
    RadioRevisionSlurper(NetStatDialog dialog)
    {
	super("NetStatDialog:RadioRevisionSlurper");
	mDialog = dialog;
    }
  }
}
