package danger.app;

import danger.SystemStrings;
import danger.internal.BitmapIDs;
import danger.internal.Date;
import danger.system.Strings;
import danger.ui.BatteryStatusView;
import danger.ui.Bitmap;
import danger.ui.Button;
import danger.ui.CheckBox;
import danger.ui.CheckBoxGroup;
import danger.ui.Container;
import danger.ui.Control;
import danger.ui.DatePicker;
import danger.ui.DateTimeEditor;
import danger.ui.DialogWindow;
import danger.ui.EditText;
import danger.ui.Font;
import danger.ui.Geometry;
import danger.ui.GroupBox;
import danger.ui.IconLabel;
import danger.ui.IconPicker;
import danger.ui.ImageView;
import danger.ui.Layout;
import danger.ui.ListView;
import danger.ui.Menu;
import danger.ui.NumberEditor;
import danger.ui.PasswordTextField;
import danger.ui.PopupMenu;
import danger.ui.ProgressBar;
import danger.ui.RadioButton;
import danger.ui.RadioGroup;
import danger.ui.RadioStatusView;
import danger.ui.Rect;
import danger.ui.RingTonePicker;
import danger.ui.RoundRectContainer;
import danger.ui.Screen;
import danger.ui.ScreenWindow;
import danger.ui.ScrollView;
import danger.ui.Scrollbar;
import danger.ui.Slider;
import danger.ui.StaticText;
import danger.ui.StaticTextBox;
import danger.ui.TextField;
import danger.ui.TypeAheadTextField;
import danger.ui.View;
import danger.ui.Window;
import danger.ui.geometry.Line;
import danger.ui.geometry.Oval;
import danger.ui.geometry.Rectangle;
import danger.ui.geometry.RoundedRect;
import danger.util.ByteArray;
import danger.util.DEBUG;
import danger.util.TextInputFilter;

class DialogResourceDecoder implements SystemStrings {

  public static final short SCREEN_FLAG_FULL_SCREEN = 1;

  public static final short DIALOG_FLAG_CENTER_HORIZONTALLY = 1;
  public static final short DIALOG_FLAG_CENTER_VERTICALLY = 2;
  public static final short DIALOG_FLAG_CENTER_UNDER_TITLE_BAR = 4;
  public static final short DIALOG_FLAG_SYSTEM_DIALOG = 8;
  public static final short DIALOG_FLAG_SHOW_CANCEL = 16;
  public static final short DIALOG_FLAG_CANCEL_IS_DEFAULT = 32;
  public static final short DIALOG_FLAG_DONE_IS_DEFAULT = 64;
  public static final short DIALOG_FLAG_SYSTEM_ERROR_DIALOG = 128;

  public static final short DIALOG_FLAG_WIDTH_PCT = 256;
  public static final short DIALOG_FLAG_HEIGHT_PCT = 512;

  public static final short CONTROL_TYPE_CONTAINER = 1;
  public static final short CONTROL_TYPE_BUTTON = 2;
  public static final short CONTROL_TYPE_STATIC_TEXT = 3;
  public static final short CONTROL_TYPE_EDIT_TEXT = 4;
  public static final short CONTROL_TYPE_CHECK_BOX = 5;
  public static final short CONTROL_TYPE_RADIO_BUTTON = 6;
  public static final short CONTROL_TYPE_POPUP_MENU = 7;
  public static final short CONTROL_TYPE_ICON_LABEL = 8;
  public static final short CONTROL_TYPE_DATE_PICKER = 9;
  public static final short CONTROL_TYPE_DATE_EDITOR = 10;
  public static final short CONTROL_TYPE_GROUP_BOX = 11;
  public static final short CONTROL_TYPE_ICON_PICKER = 12;
  public static final short CONTROL_TYPE_LIST_VIEW = 13;
  public static final short CONTROL_TYPE_NUMBER_EDITOR = 14;
  public static final short CONTROL_TYPE_PROGRESS_BAR = 15;
  public static final short CONTROL_TYPE_SCROLL_BAR = 16;
  public static final short CONTROL_TYPE_SLIDER = 17;
  public static final short CONTROL_TYPE_IMAGE = 18;
  public static final short CONTROL_TYPE_CONTROL = 19;
  public static final short CONTROL_TYPE_RADIO_BUTTON_GROUP = 20;
  public static final short CONTROL_TYPE_STATIC_TEXT_BOX = 21;
  public static final short CONTROL_TYPE_RING_TONE_PICKER = 22;
  public static final short CONTROL_TYPE_FRAME_BUTTON = 23;
  public static final short CONTROL_TYPE_CHECK_BOX_GROUP = 24;
  public static final short CONTROL_TYPE_SCROLL_VIEW = 25;
  public static final short CONTROL_TYPE_VIEW = 26;
  public static final short CONTROL_TYPE_TEXT_FIELD = 27;
  public static final short CONTROL_TYPE_TYPE_AHEAD_TEXT_FIELD = 28;
  public static final short CONTROL_TYPE_RADIO_STATUS_VIEW = 29;
  public static final short CONTROL_TYPE_BATTERY_STATUS_VIEW = 30;
  public static final short CONTROL_TYPE_ROUND_RECT_CONTAINER = 31;
  public static final short CONTROL_TYPE_SHAPE_LINE = 32;
  public static final short CONTROL_TYPE_SHAPE_OVAL = 33;
  public static final short CONTROL_TYPE_SHAPE_RECT = 34;
  public static final short CONTROL_TYPE_SHAPE_ROUND_RECT = 35;
  public static final short CONTROL_TYPE_PASSWORD_FIELD = 36;

  public static final char CONTROL_FLAG_INITIAL_FOCUS = 1;
  public static final char CONTROL_FLAG_DISABLED = 2;
  public static final char CONTROL_FLAG_INVISIBLE = 4;
  public static final char CONTROL_FLAG_HAS_BORDER = 8;
  public static final char CONTROL_FLAG_DOES_NOT_HAVE_BORDER = 16;
  public static final char CONTROL_FLAG_TRANSPARENT = 32;
  public static final char CONTROL_FLAG_DEBUG_BOUNDS = 64;

  public static final char POSITION_EXPLICIT_TOP = 0;
  public static final char POSITION_EXPLICIT_BOTTOM = 1;
  public static final char POSITION_ABOVE_CONTROL = 2;
  public static final char POSITION_BELOW_CONTROL = 3;
  public static final char POSITION_ALIGN_TOP_WITH_CONTROL = 4;
  public static final char POSITION_ALIGN_BOTTOM_WITH_CONTROL = 5;
  public static final char POSITION_ALIGN_VERTICALLY_WITH_CONTROL = 6;
  public static final char POSITION_ALIGN_WITH_PARENT_TOP = 7;
  public static final char POSITION_ALIGN_WITH_PARENT_BOTTOM = 8;
  public static final char POSITION_CENTER_VERTICALLY = 9;
  public static final char POSITION_VERTICAL_FRAME_BUTTON = 10;  // ignored

  public static final char POSITION_EXPLICIT_LEFT = 0;
  public static final char POSITION_EXPLICIT_RIGHT = 1;
  public static final char POSITION_TO_LEFT_OF_CONTROL = 2;
  public static final char POSITION_TO_RIGHT_OF_CONTROL = 3;
  public static final char POSITION_ALIGN_LEFT_WITH_CONTROL = 4;
  public static final char POSITION_ALIGN_RIGHT_WITH_CONTROL = 5;
  public static final char POSITION_ALIGN_HORIZONTALLY_WITH_CONTROL = 6;
  public static final char POSITION_ALIGN_WITH_PARENT_LEFT = 7;
  public static final char POSITION_ALIGN_WITH_PARENT_RIGHT = 8;
  public static final char POSITION_CENTER_HORIZONTALLY = 9;
  public static final char POSITION_HORIZONTAL_FRAME_BUTTON = 10; // ignored

  public static final char CONTROL_WIDTH_AUTO = 0;
  public static final char CONTROL_WIDTH_EXPLICIT = 1;
  public static final char CONTROL_WIDTH_PERCENTAGE = 2;
  public static final char CONTROL_WIDTH_MATCH_CONTROL = 3;
  public static final char CONTROL_WIDTH_FILL_TO_LEFT = 4;
  public static final char CONTROL_WIDTH_FILL_TO_RIGHT = 5;

  public static final char CONTROL_HEIGHT_AUTO = 0;
  public static final char CONTROL_HEIGHT_EXPLICIT = 1;
  public static final char CONTROL_HEIGHT_PERCENTAGE = 2;
  public static final char CONTROL_HEIGHT_MATCH_CONTROL = 3;
  public static final char CONTROL_HEIGHT_FILL_TO_TOP = 4;
  public static final char CONTROL_HEIGHT_FILL_TO_BOTTOM = 5;

  public static final char FRAME_BUTTON_POSITION_BOTTOM1 = 0;
  public static final char FRAME_BUTTON_POSITION_BOTTOM2 = 1;
  public static final char FRAME_BUTTON_POSITION_BOTTOM3 = 2;
  public static final char FRAME_BUTTON_POSITION_TOP1 = 3;
  public static final char FRAME_BUTTON_POSITION_TOP2 = 4;

  public static final char FRAME_BUTTON_FLAG_DISCARD_BUTTON = 2;
  public static final char FRAME_BUTTON_FLAG_OK_BUTTON = 4;
  public static final char FRAME_BUTTON_FLAG_CANCEL_BUTTON = 8;
  public static final char FRAME_BUTTON_FLAG_DONE_BUTTON = 16;

  public static final char FRAME_BUTTON_FLAG_MENU_SHORTCUT = 32;

  public static final int DATE_EDITOR_FLAG_SHORT_DATE = 1;
  public static final int DATE_EDITOR_FLAG_MEDIUM_DATE = 2;
  public static final int DATE_EDITOR_FLAG_LONG_DATE = 4;
  public static final int DATE_EDITOR_FLAG_LONG_TIME = 8;

  public static final int ON_OFF_CONTROL_TOP_POSITION = 1;
  public static final int ON_OFF_CONTROL_LEFT_POSITION = 2;

  public static final int RING_TONE_FLAG_ALLOW_CUSTOMIZE = 1;
  
  public static final int NUMBER_EDITOR_FLAG_DONT_WRAP = 1;

  public static final int FONT_NOT_SPECIFIED = 0;
  public static final int FONT_SYSTEM = 1;
  public static final int FONT_BOLD_SYSTEM = 2;
  public static final int FONT_ITALIC_SYSTEM = 3;
  public static final int FONT_BOLD_ITALIC_SYSTEM = 4;
  public static final int FONT_OUTLINE_SYSTEM = 5;
  public static final int FONT_BOLD_OUTLINE_SYSTEM = 6;
  public static final int FONT_NAMED_SHORT_ID = 7;
  public static final int FONT_NAMED_INT_ID = 8;

  public static final int EDIT_TEXT_FLAG_AUTO_CAP = 1;
  public static final int EDIT_TEXT_FLAG_AUTO_TEXT = 2;
  public static final int EDIT_TEXT_FLAG_DONT_ACCEPT_KEY_REPEATS = 4;
  public static final int EDIT_TEXT_FLAG_JUSTIFY_LEFT = 8;
  public static final int EDIT_TEXT_FLAG_JUSTIFY_RIGHT = 16;
  public static final int EDIT_TEXT_FLAG_JUSTIFY_CENTER = 32;
  public static final int EDIT_TEXT_FLAG_READ_ONLY = 64;
  public static final int EDIT_TEXT_FLAG_INITIALLY_SELECT_ALL = 128;
  public static final int EDIT_TEXT_FLAG_NUMERIC_ONLY = 256;
  public static final int EDIT_TEXT_FLAG_ALPHA_ONLY = 512;
  public static final int EDIT_TEXT_FLAG_IGNORE_NEWLINES = 1024;
  public static final int EDIT_TEXT_FLAG_EMAIL_ADDRESS = 2048;
  public static final int EDIT_TEXT_FLAG_AUTO_RESIZE = 4096;
  public static final int EDIT_TEXT_FLAG_ALL_CAPS = 8192;
  public static final int EDIT_TEXT_FLAG_ADVANCE_FOCUS = 16384;
  public static final int EDIT_TEXT_FLAG_INITIAL_CAPS = 32768;

  public static final int SCROLL_BAR_FLAG_FLOATING = 1;

  public static final int CHECK_BOX_IN_GROUP_FLAG_CHECKED = 1;

  public static final int ICON_LABEL_FLAG_ALIGN_CENTER = 1;
  public static final int ICON_LABEL_FLAG_ALIGN_TOP = 2;
  public static final int ICON_LABEL_FLAG_ALIGN_BOTTOM = 4;

  public static final int LIST_VIEW_FLAG_HAS_SCROLL_BAR = 1;

  public static final int STATIC_TEXT_FLAG_JUSTIFY_LEFT = 1;
  public static final int STATIC_TEXT_FLAG_JUSTIFY_RIGHT = 2;
  public static final int STATIC_TEXT_FLAG_JUSTIFY_CENTER = 4;

  public static final int IMAGE_FLAG_USE_STOP_ICON = 1;
  public static final int IMAGE_FLAG_USE_NOTE_ICON = 2;
  public static final int IMAGE_FLAG_USE_CAUTION_ICON = 4;
  public static final int IMAGE_FLAG_USE_TRASH_ICON = 8;

  public static final int SHAPE_TYPE_LINE = 1;
  public static final int SHAPE_TYPE_OVAL = 2;
  public static final int SHAPE_TYPE_RECT = 3;
  public static final int SHAPE_TYPE_ROUND_RECT = 4;

  public static final int SHAPE_FLAG_FRAMED = 1;
  public static final int SHAPE_FLAG_FILLED = 2;
  public static final int SHAPE_FLAG_HORIZONTAL = 4;
  public static final int SHAPE_FLAG_VERTICAL = 8;
  public static final int SHAPE_FLAG_TOP_LEFT_DIAG = 16;
  public static final int SHAPE_FLAG_TOP_RIGHT_DIAG = 32;

  private byte [] m_data;
  private ResourceDatabase m_database;
  private int  m_ptr;
  private int m_size;
  private int m_eventData;
  private Object m_eventArg;
  private Listener m_listener;
  private boolean m_isDialog;

  View  [] m_viewFocusMap;

  DialogWindow decodeDialog() {
    int flags = 0;
    int maxControlId = 0;
    int focusMapSize = 0;
    int titleStringId = 0;
    int buttonEventId = Integer.MIN_VALUE;
    int width = 0;
    int height = 0;
    int x = -1;
    int y = -1;
    int top_over = 0;
    int left_over = 0;
    int bottom_over = 3;
    int right_over = 0;
    int fontType = 0;
    int fontArg = 0;
    int recordSize;
    DialogWindow dialog;
    int type;
    int classId = 0;
    boolean showCancel = false;

    int startPtr = m_ptr;
    m_isDialog = true;
    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    if (recordSize >= 8) {
      flags = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 12) {
      maxControlId =    ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      focusMapSize =    ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
    }
    if (recordSize >= 16) {
      titleStringId = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 20) {
      buttonEventId = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 24) {
      top_over = (int)m_data[m_ptr] & 0xff;
      m_ptr++;
      left_over = (int)m_data[m_ptr] & 0xff;
      m_ptr++;
      bottom_over = (int)m_data[m_ptr] & 0xff;
      m_ptr++;
      right_over = (int)m_data[m_ptr] & 0xff;
      m_ptr++;
    }
    if (recordSize >= 28) {
      width =           ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      height =          ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      if ((flags & DIALOG_FLAG_WIDTH_PCT) != 0) {
        width = Screen.getWidth() * width / 100;
      }
      if ((flags & DIALOG_FLAG_HEIGHT_PCT) != 0) {
        height = Screen.getHeight() * height / 100;
      }
    }
    if (recordSize >= 32) {
      x =               ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      y =               ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
    }
    if (recordSize >= 36) {
      classId = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 40) {
      fontType =        ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      fontArg =         ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
    }
    if (recordSize >= 44) {
      fontArg =         ByteArray.readInt(m_data, m_ptr);
      m_ptr += recordSize - 40;
    }

    if ((flags & DIALOG_FLAG_SHOW_CANCEL) != 0) {
      showCancel = true;
    }

    if ((flags & DIALOG_FLAG_SYSTEM_DIALOG) != 0) {
      type = 1;
    } else if ((flags & DIALOG_FLAG_SYSTEM_ERROR_DIALOG) != 0) {
      type = 2;
    } else {
      type = 0;
    }
    
    if (classId != 0) {
      String className = m_database.getString(classId);
      try {
        dialog = (DialogWindow) Class.forName(className).newInstance();
      } catch (Exception e) {
        e.printStackTrace();
        DEBUG.p("failed to instantiate dialog class: " + className);
        DEBUG.p("Make sure the class is public and has a public default constructor.");
        return null;
      }
      dialog.setWindowStyle(type);
      dialog.setShowCancel(showCancel);
    } else {
      dialog = new DialogWindow("", type, showCancel);
    }

    m_eventArg = dialog;

    if (m_listener == null) {
      m_listener = dialog;
    }

    // set properties for controls
    if (maxControlId != 0) {
      dialog.setMaxControlID(maxControlId);
    }
    if (focusMapSize != 0) {
      m_viewFocusMap = new View[focusMapSize + 1];
    }
    if (titleStringId != 0) {
      dialog.setTitle(m_database.getString(titleStringId));
    }
    if (buttonEventId != Integer.MIN_VALUE) {
      dialog.addFrameButton(0, Strings.get(-9071),
                            buttonEventId, m_eventData,
                            m_eventArg,
                            '\u0002');
    }

    if ((flags & DIALOG_FLAG_CANCEL_IS_DEFAULT) != 0) {
      dialog.setDefaultFrameButton(3);
    } else if ((flags & DIALOG_FLAG_DONE_IS_DEFAULT) != 0) {
      dialog.setDefaultFrameButton(0);
    }

    int maxDialogWidth  = (Screen.getWidth()  * 90/100);
    int maxDialogHeight = (Screen.getHeight() * 90/100);

    if (width == 0) {
      if (height == 0) {
        dialog.setSize(maxDialogWidth, maxDialogHeight);
      } else {
        dialog.setSize(maxDialogWidth, height);
      }
    } else {
      if (height == 0) {
        dialog.setSize(width, maxDialogHeight);
      } else {
        dialog.setSize(width, height);
      }
    }

    dialog.setListener(m_listener);
    dialog.setDefaultListener(m_listener);

    Font font = getFont(fontType, fontArg);

    while (m_ptr < startPtr + m_size)
      decodeControl(dialog, dialog, font);

    dialog.snapToChildren(top_over, bottom_over, left_over, right_over);

    if (width != 0 || height != 0) {
      dialog.setAutoSize(false);
      if (width != 0) {
        if (height != 0) {
          dialog.setSize(width, height);
        } else {
          dialog.setWidth(width);
        }
      } else {
        dialog.setHeight(height);
      }
    }

    dialog.setAutoCenter(false);
    if (x != -1 || y != -1) {
      dialog.setPosition(y, x);
    }

    if ((flags & DIALOG_FLAG_CENTER_HORIZONTALLY) != 0) 
      dialog.centerHorizontal();
    if ((flags & DIALOG_FLAG_CENTER_VERTICALLY) != 0) 
      dialog.centerVertical();
    if ((flags & DIALOG_FLAG_CENTER_UNDER_TITLE_BAR) != 0) 
      dialog.centerUnderTitleBar();

    for (int i = 1; i <= focusMapSize; i++) {
      View v = m_viewFocusMap[i];
      if (v != null) {
        dialog.moveChildToIndex(v, i-1);
      }
    }

    return dialog;
  }

  void addToWindowFromDialogResource(Window dialog) {
    int maxControlId = 0;
    int focusMapSize = 0;
    int width = 0;
    int height = 0;
    int x = -1;
    int y = -1;
    int fontType = 0;
    int fontArg = 0;
    int recordSize;
    int undefined_int;

    int startPtr = m_ptr;

    int baseIndex = dialog.childCount();

    m_isDialog = false;
    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    if (recordSize >= 8) {
      undefined_int = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 12) {
      maxControlId = ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      focusMapSize = ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
    }
    if (recordSize >= 16) {
      undefined_int = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 20) {
      undefined_int = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 24) {
      undefined_int = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 28) {
      width =           ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      height =          ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
    }
    if (recordSize >= 32) {
      x =               ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      y =               ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
    }
    if (recordSize >= 36) {
      undefined_int = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 40) {
      fontType =        ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      fontArg =         ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
    }
    if (recordSize >= 44) {
      fontArg =         ByteArray.readInt(m_data, m_ptr);
      m_ptr += recordSize - 40;
    }

    m_eventArg = dialog;

    if (m_listener == null) {
      m_listener = dialog;
    }

    // set properties for controls
    if (maxControlId != 0) {
      dialog.setMaxControlID(maxControlId);
    }
    if (focusMapSize != 0) {
      m_viewFocusMap = new View[focusMapSize + 1];
    }

    if (width != 0 || height != 0)
      dialog.setSize(width, height);

    Font font = getFont(fontType, fontArg);

    while (m_ptr < startPtr + m_size)
      decodeControl(dialog, dialog, font);

    for (int i = 1; i <= focusMapSize; i++) {
      View v = m_viewFocusMap[i];
      if (v != null) {
        dialog.moveChildToIndex(v, baseIndex + i-1);
      }
    }
  }    


  ScreenWindow decodeScreen() {
    int flags = 0;
    int maxChildId = 0;
    int focusMapSize = 0;
    int titleStringId = 0;
    int subtitleStringId = 0;
    int iconBitmapId = 0;
    int menuId = 0;
    int fontType = 0;
    int fontArg = 0;
    int subTitleFontType = 0, subTitleFontArg = 0;
    int titleFontType = 0, titleFontArg = 0;
    int recordSize;
    ScreenWindow screen;
    int classId = 0;

    int startPtr = m_ptr;
    m_isDialog = false;

    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    if (recordSize >= 8) {
      flags = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 12) {
      menuId = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 16) {
      titleStringId = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 20) {
      iconBitmapId = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 24) {
      maxChildId =    ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      focusMapSize =    ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
    }
    if (recordSize >= 28) {
      subtitleStringId = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 32) {
      classId = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }

    if (recordSize >= 36) {
      int b = 0;
      titleFontType = ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      titleFontArg = ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      if (titleFontType == FONT_NAMED_INT_ID) {
        titleFontArg = ByteArray.readInt(m_data, m_ptr);
        m_ptr += 4;
        b += 8;
      }
      else {
        b += 4;
      }
    
      if (recordSize >= 36+b) {
        subTitleFontType = ByteArray.readShort(m_data, m_ptr);
        m_ptr += 2;
        subTitleFontArg = ByteArray.readShort(m_data, m_ptr);
        m_ptr += 2;
        if (subTitleFontType == FONT_NAMED_INT_ID) {
          subTitleFontArg = ByteArray.readInt(m_data, m_ptr);
          m_ptr += 4;
          b += 8;
        }
        else {
          b += 4;
        }
      }

      if (recordSize >= 36+b) {
        fontType = ByteArray.readShort(m_data, m_ptr);
        m_ptr += 2;
        fontArg = ByteArray.readShort(m_data, m_ptr);
        m_ptr += 2;
        if (fontType == FONT_NAMED_INT_ID) {
          fontArg = ByteArray.readInt(m_data, m_ptr);
          m_ptr += 4;
          b += 8;
        }
        else {
          b += 4;
        }
        m_ptr += recordSize - (32 + b);
      }
    }

    
    if (classId != 0) {
      String className = m_database.getString(classId);
      try {
        screen = (ScreenWindow) Class.forName(className).newInstance();
      } catch (Exception e) {
        e.printStackTrace();
        DEBUG.p("failed to instantiate screen class: " + className);
        DEBUG.p("Make sure the class is public and has a public default constructor or that your constructor is not throwing an exception.");
        return null;
      }
    } else {
      screen = new ScreenWindow();
    }

    m_eventArg = screen;

    if (m_listener == null) {
      m_listener = screen;
    }

    if ((flags & SCREEN_FLAG_FULL_SCREEN) != 0)
      screen.setFullScreen(true);

    if (menuId != 0) {
      Menu appMenu = screen.getActionMenu();
      m_database.addToMenuFromResource(appMenu, menuId, m_listener,
                                       screen);
    }

    if (titleStringId != 0) {
      String title = m_database.getString(titleStringId);
      if (titleFontType == FONT_NOT_SPECIFIED) {
        screen.setTitle(title);
      }
      else {
        screen.setTitle(title, getFont(titleFontType, titleFontArg));
      }
    }
    if (iconBitmapId != 0) {
      screen.setIcon(m_database.getAppOrSysBitmap(iconBitmapId));
    }

    // set properties for controls
    if (maxChildId != 0) {
      screen.setMaxChildID(maxChildId);
    }
    if (focusMapSize != 0) {
      m_viewFocusMap = new View[focusMapSize + 1];
    }

    if (subtitleStringId != 0) {
      String subtitle = m_database.getString(subtitleStringId);
      if (subTitleFontType == FONT_NOT_SPECIFIED)
        screen.setSubTitle(subtitle);
      else {
        screen.setSubTitle(subtitle, getFont(subTitleFontType, subTitleFontArg));
      }
    }
    Font font = getFont(fontType, fontArg);

    // tell the screen that it should use this listener as the
    // listener for this dialog's child controls
    screen.setDefaultListener(m_listener);

    while (m_ptr < startPtr + m_size) {
      decodeControl(screen, (Container)screen, font);
    }

    for (int i = 1; i <= focusMapSize; i++) {
      View v = m_viewFocusMap[i];
      if (v != null) {
        screen.moveChildToIndex(v, i-1);
      }
    }
    
    return screen;
  }


  private final View decodeControl(Window window, Container view, Font font) {
    int recordSize;
    short type;
    short flags;
    short controlId, focusMapIndex;
    char  vPosType;
    byte vOffset;
    short  vPos;
    char  hPosType;
    byte hOffset;
    short  hPos;
    char  widthType=0;
    short  widthVal=0;
    char  heightType=0;
    short heightVal=0;
    int event = Integer.MIN_VALUE;
    int titleId = 0;
    int initialValue = 0;
    int fontType = 0;
    int fontArg = 0;
    int color = 0xff000000;
    Control control = null;
    View theView;
    Container container;
    int classId = 0;

    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;

    type =       (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;
    flags =      (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;
    controlId = (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;
    focusMapIndex =    (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;

    vPosType =   (char) ((int)m_data[m_ptr] & 0xff);
    m_ptr++;
    vOffset =    (byte) ((int)m_data[m_ptr] & 0xff);
    m_ptr++;
    vPos =        (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;

    hPosType =   (char) ((int)m_data[m_ptr] & 0xff);
    m_ptr++;
    hOffset =    (byte) ((int)m_data[m_ptr] & 0xff);
    m_ptr++;
    hPos =        (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;

    if (recordSize >= 24) {
      widthType = (char) ((int)m_data[m_ptr] & 0xff);
      m_ptr++;
      m_ptr++;    // skip the filler byte
      widthVal =    (short) ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
    }

    if (recordSize >= 28) {
      heightType = (char) ((int)m_data[m_ptr] & 0xff);
      m_ptr++;
      m_ptr++;    // skip the filler byte
      heightVal =    (short) ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
    }

    if (recordSize >= 32) {
      event =    ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }

    if (recordSize >= 36) {
      titleId =    ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }

    if (recordSize >= 40) {
      initialValue =    ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }

    if (recordSize >= 44) {
      color =    ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }

    int offset = 0;

    if (recordSize >= 48) {
      fontType = ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      fontArg = ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      if (fontType == FONT_NAMED_INT_ID) {
        fontArg = ByteArray.readInt(m_data, m_ptr);
        m_ptr += 4;
        offset += 4;
      }
    }

    if (recordSize >= 52+offset) {
      classId = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }

    Font fontForThisControl = getFont(fontType, fontArg);
    if (fontForThisControl != null)
      font = fontForThisControl;

    container = null;

    //
    // instantiate the control
    //
    if (classId != 0) {
      String className = m_database.getString(classId);
      try {
        Class controlClass = Class.forName(className);
        switch (type) {
          case CONTROL_TYPE_CONTAINER:
            theView = container = (Container)controlClass.newInstance();
            break;
          case CONTROL_TYPE_SCROLL_VIEW:
            theView = container = (Container)controlClass.newInstance();
            break;
          case CONTROL_TYPE_VIEW:
          case CONTROL_TYPE_IMAGE:
          case CONTROL_TYPE_RADIO_STATUS_VIEW:
          case CONTROL_TYPE_BATTERY_STATUS_VIEW:
          case CONTROL_TYPE_SHAPE_LINE:
          case CONTROL_TYPE_SHAPE_OVAL:
          case CONTROL_TYPE_SHAPE_RECT:
          case CONTROL_TYPE_SHAPE_ROUND_RECT:
            theView = (View)controlClass.newInstance();
            break;
          default:
            control = (Control)controlClass.newInstance();
            theView = container = control;
            break;
        }
      } catch (Exception e) {
        e.printStackTrace();
        DEBUG.p("failed to instantiate custom control class: " + className);
        DEBUG.p("Make sure the class is public and has a public default constructor.");
        skipSpecificControlOptions();
        return null;
      }
    } else {
      switch (type) {
        case CONTROL_TYPE_CONTAINER:
          theView = container = new Container();
          break;
        case CONTROL_TYPE_ROUND_RECT_CONTAINER:
          theView = container = new RoundRectContainer();
          break;
        case CONTROL_TYPE_SCROLL_VIEW:
          theView = container = new ScrollView();
          break;
        case CONTROL_TYPE_VIEW:
          theView = new View();
          break;
        case CONTROL_TYPE_IMAGE:
          theView = new ImageView();
          break;
          
        case CONTROL_TYPE_RADIO_STATUS_VIEW:
          theView = new RadioStatusView();
          break;
        case CONTROL_TYPE_BATTERY_STATUS_VIEW:
          theView = new BatteryStatusView();
          break;
          
        case CONTROL_TYPE_SHAPE_LINE:
          theView = new Line();
          break;
        case CONTROL_TYPE_SHAPE_OVAL:
          theView = new Oval();
          break;
        case CONTROL_TYPE_SHAPE_RECT:
          theView = new Rectangle();
          break;
        case CONTROL_TYPE_SHAPE_ROUND_RECT:
          theView = new RoundedRect();
          break;
        default:
          control = getControlForType(type);
          theView = container = control;
          break;
      }
    }

    if (theView != null && type != CONTROL_TYPE_FRAME_BUTTON) {
      view.addChild(theView, (int)controlId);

      // track which views are assigned to which focus indices
      if (focusMapIndex != 0) {
        m_viewFocusMap[focusMapIndex] = theView;
      }
    }

    // set custom properties for the control if any were
    // specified
    int customPropsSize = (recordSize - (48+offset)) / 8;
    if (customPropsSize <= 0)
      customPropsSize = 0;

    for (int i = 0; i < customPropsSize; i++) {
      int keyInt, valueInt;
      keyInt = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      valueInt = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      if (theView != null) {
        theView.setKeyedValue(keyInt, valueInt);
      }
    }

    String title = "";
    if (titleId != 0) {
      title = m_database.getString(titleId);
      if (control != null && type != CONTROL_TYPE_RING_TONE_PICKER) {
        control.setTitle(title);
      }
    }

    boolean setValidVerticalPos = false;
    boolean setValidHorizontalPos = false;
    boolean setValidWidth = false;
    boolean setValidHeight = false;

    try {
      //
      // set positions and so forth, but don't change
      // auto-positioned controls yet because their final
      // positions won't be known until all of the controls
      // for the pane have been positioned
      //
      if (theView != null) {
        switch (vPosType) {
          case POSITION_ALIGN_VERTICALLY_WITH_CONTROL:
          case POSITION_CENTER_VERTICALLY:
          case POSITION_EXPLICIT_BOTTOM:
          case POSITION_ALIGN_BOTTOM_WITH_CONTROL:
          case POSITION_ABOVE_CONTROL:
          case POSITION_ALIGN_WITH_PARENT_BOTTOM:
            break;
          default:
            setValidVerticalPos = true;
            setViewVerticalPosition(window, view, theView, 
                                    vPosType, vOffset, vPos, m_isDialog);
            
            break;
        }
        
        switch (hPosType) {
          case POSITION_ALIGN_HORIZONTALLY_WITH_CONTROL:
          case POSITION_CENTER_HORIZONTALLY:
          case POSITION_EXPLICIT_RIGHT:
          case POSITION_ALIGN_RIGHT_WITH_CONTROL:
          case POSITION_TO_LEFT_OF_CONTROL:
          case POSITION_ALIGN_WITH_PARENT_RIGHT:
            break;
          default:
            setValidHorizontalPos = true;
            setViewHorizontalPosition(window, view, theView,
                                      hPosType, hOffset, hPos, m_isDialog);
            break;
        }

        // a control with a set width but automatic height is
        // sized to its contents before the width is applied
        if (widthType != CONTROL_WIDTH_AUTO && heightType == CONTROL_HEIGHT_AUTO) {
          switch (type) {
            case CONTROL_TYPE_STATIC_TEXT:
              StaticText st=(StaticText)theView;
              st.calcSizeToFit();
              break;
            case CONTROL_TYPE_CHECK_BOX:
              CheckBox cbx=(CheckBox)theView;
              cbx.calcSize();
              break;
            case CONTROL_TYPE_BUTTON:
              Button b=(Button)theView;
              b.calcSize();
              break;
          }
        }

        switch (widthType) {
          case CONTROL_WIDTH_AUTO:
            break;
          case CONTROL_WIDTH_FILL_TO_LEFT:
          case CONTROL_WIDTH_FILL_TO_RIGHT:
            if (!setValidHorizontalPos)
              break;
            // fall through to default:
          default:
            setValidWidth = true;
            setViewWidth(window, view, theView, type, widthType, widthVal, m_isDialog);
            break;
        }
        switch (heightType) {
          case CONTROL_HEIGHT_AUTO:
            break;
          case CONTROL_HEIGHT_FILL_TO_TOP:
          case CONTROL_HEIGHT_FILL_TO_BOTTOM:
            if (!setValidVerticalPos)
              break;
            // fall through to default
          default:
            setValidHeight = true;
            setViewHeight(window, view, theView, type, heightType, heightVal, m_isDialog);
            break;
        }
      }
      
      if (container != null) {
        // keep the container's height fixed while its
        // children are decoded
        if (heightType != CONTROL_HEIGHT_AUTO)
          container.setReflowAdjustHeight(false);
      }
    
      switch (type) {
        case CONTROL_TYPE_CONTAINER:
          decodeContainer(container, window, font);
          break;
        case CONTROL_TYPE_BUTTON:
          decodeButtonControl((Button)control);
          break;
        case CONTROL_TYPE_STATIC_TEXT:
          decodeStaticTextControl((StaticText)control);
          break;
        case CONTROL_TYPE_STATIC_TEXT_BOX:
          decodeStaticTextBox((StaticTextBox)control);
          break;
        case CONTROL_TYPE_EDIT_TEXT:
        case CONTROL_TYPE_TEXT_FIELD:
        case CONTROL_TYPE_TYPE_AHEAD_TEXT_FIELD:
        case CONTROL_TYPE_PASSWORD_FIELD:
          decodeEditTextControl((EditText)control, (int) type, window);
          break;
        case CONTROL_TYPE_CHECK_BOX:
          decodeCheckBoxControl((CheckBox)control);
          break;
        case CONTROL_TYPE_CONTROL:
          skipSpecificControlOptions();
          break;
        case CONTROL_TYPE_RADIO_BUTTON:
          decodeRadioButtonControl((RadioButton)control);
          break;
        case CONTROL_TYPE_CHECK_BOX_GROUP:
          decodeCheckBoxGroup((control != null) ? (CheckBoxGroup)control : null, title);
          break;
        case CONTROL_TYPE_POPUP_MENU:
          decodePopupMenu((PopupMenu)control, window);
          break;
        case CONTROL_TYPE_ICON_LABEL:
          decodeIconLabel((IconLabel)control);
          break;
        case CONTROL_TYPE_PROGRESS_BAR:
          decodeProgressBarControl((ProgressBar)control);
          break;
        case CONTROL_TYPE_LIST_VIEW:
          decodeListView((ListView)control);
          break;
        case CONTROL_TYPE_SLIDER:
          decodeSliderControl((Slider)control);
          break;
        case CONTROL_TYPE_SCROLL_BAR:
          decodeScrollBarControl((Scrollbar)control);
          break;
        case CONTROL_TYPE_SCROLL_VIEW:
          decodeScrollView((ScrollView)container, window, font);
          break;
        case CONTROL_TYPE_ICON_PICKER:
          decodeIconPicker((IconPicker)control);
          break;
        case CONTROL_TYPE_NUMBER_EDITOR:
          decodeNumberEditor((NumberEditor)control);
          break;
        case CONTROL_TYPE_RING_TONE_PICKER:
          decodeRingTonePicker((RingTonePicker)control, title);
          break;
        case CONTROL_TYPE_DATE_PICKER:
          decodeDatePicker((DatePicker)control);
          break;
        case CONTROL_TYPE_DATE_EDITOR:
          decodeDateEditor((DateTimeEditor)control);
          break;
        case CONTROL_TYPE_GROUP_BOX:
          decodeGroupBox((GroupBox)control, window, font);
          break;
        case CONTROL_TYPE_RADIO_BUTTON_GROUP:
          decodeRadioButtonGroup((control != null) ? (RadioGroup)control : null, title, initialValue);
          break;
        case CONTROL_TYPE_FRAME_BUTTON:
          decodeFrameButton((DialogWindow)window, title, ((flags & CONTROL_FLAG_INITIAL_FOCUS) != 0), event, (int) controlId);
          return null;
        case CONTROL_TYPE_VIEW:
          skipSpecificControlOptions();
          break;
        case CONTROL_TYPE_IMAGE:
          decodeImageView((ImageView)theView);
          break;
        case CONTROL_TYPE_RADIO_STATUS_VIEW:
          skipSpecificControlOptions();
          break;
        case CONTROL_TYPE_BATTERY_STATUS_VIEW:
          skipSpecificControlOptions();
          break;
        case CONTROL_TYPE_ROUND_RECT_CONTAINER:
          decodeRoundRectContainer((RoundRectContainer)container, window, font);
          break;
          
        case CONTROL_TYPE_SHAPE_LINE:
        case CONTROL_TYPE_SHAPE_OVAL:
        case CONTROL_TYPE_SHAPE_RECT:
        case CONTROL_TYPE_SHAPE_ROUND_RECT:
          decodeShape((Geometry)theView);
          break;

        default:
          DEBUG.p("Unknown control type: " + Integer.toString(type));
          return null;
      }

      if (container != null) {
        // resume height reflow so that size changes propagate
        // throughout the view hierarchy
        if (heightType != CONTROL_HEIGHT_AUTO)
          container.setReflowAdjustHeight(true);
      }

      if (theView != null && (type == CONTROL_TYPE_CONTAINER ||
                              type == CONTROL_TYPE_SCROLL_VIEW ||
                              type == CONTROL_TYPE_GROUP_BOX)) {
        switch (heightType) {
          case CONTROL_HEIGHT_AUTO:
            break;
          case CONTROL_HEIGHT_FILL_TO_TOP:
          case CONTROL_HEIGHT_FILL_TO_BOTTOM:
            if (!setValidVerticalPos)
              break;
            // fall through to default
          default:
            setViewHeight(window, view, theView, type, heightType, heightVal, m_isDialog);
            break;
        }
      }

      if (control != null) {
        if (event != Integer.MIN_VALUE)
          control.setEvent(m_listener, event, (int)controlId, m_eventArg);
        if ((flags & CONTROL_FLAG_HAS_BORDER) != 0)
          control.setHasBorder(true);
        else if ((flags & CONTROL_FLAG_DOES_NOT_HAVE_BORDER) != 0)
          control.setHasBorder(false);

        if (font != null && control != null) {
          if (font == Font.findOutlineSystemFont() ||
              font == Font.findBoldOutlineSystemFont()) {
            control.setStyleColor(7, 0x00000000);
            control.setStyleColor(6, 0x00ffffff);
          }
          
          switch (type) {
            case CONTROL_TYPE_STATIC_TEXT_BOX:
              ((StaticTextBox)control).setFont(font);
              break;
            case CONTROL_TYPE_STATIC_TEXT:
              ((StaticText)control).setFont(font);
              break;
            case CONTROL_TYPE_LIST_VIEW:
              ((ListView)control).setFont(font);
              break;
            case CONTROL_TYPE_EDIT_TEXT:
            case CONTROL_TYPE_TEXT_FIELD:
            case CONTROL_TYPE_TYPE_AHEAD_TEXT_FIELD:
            case CONTROL_TYPE_PASSWORD_FIELD:
              ((EditText)control).setFont(font);
              break;
          }
        }
      }

      // auto-sized controls are sized now that their contents
      // have been decoded
      if (widthType == 0) {
        setViewWidth(window, view, theView, type, widthType, widthVal, m_isDialog);
        setValidWidth = true;
      }
      if (heightType == 0) {
        setViewHeight(window, view, theView, type, heightType, heightVal, m_isDialog);
        setValidHeight = true;
      }
  
      if (!setValidVerticalPos)
        setViewVerticalPosition(window, view, theView, 
                                vPosType, vOffset, vPos, m_isDialog);
      if (!setValidHorizontalPos)
        setViewHorizontalPosition(window, view, theView,
                                  hPosType, hOffset, hPos, m_isDialog);

      if (!setValidWidth)
        setViewWidth(window, view, theView, type, widthType, widthVal, m_isDialog);
      if (!setValidHeight)
        setViewHeight(window, view, theView, type, heightType, heightVal, m_isDialog);

      if (type == CONTROL_TYPE_SHAPE_LINE) {
        Line l = (Line) theView;
        l.computeLineBasedOnSize();
      }
      
      if (control != null) {
        control.setValue(initialValue);
      }
      
      if ((flags & CONTROL_FLAG_DISABLED) != 0)
        theView.disable();

      if ((flags & CONTROL_FLAG_INVISIBLE) == 0) 
        theView.show();

      if ((flags & CONTROL_FLAG_INITIAL_FOCUS) != 0) {
        view.setFocusedChild(theView);
        if (m_isDialog)
          ((DialogWindow)window).setNoDefaultFrameButton();
      }

      if ((flags & CONTROL_FLAG_TRANSPARENT) != 0) {
        theView.setTransparent(true);
      } else if (color != 0xff000000) {
        theView.setBackgroundColor(color);
      }

      if ((flags & CONTROL_FLAG_DEBUG_BOUNDS) != 0)
        theView.setDebugBounds(true);
    } catch (NullPointerException n) {
      DEBUG.p("---Failed to decode control with id " + controlId);
      throw n;
    }
    theView.onDecoded();
    return theView;
  }

  private final Control getControlForType(int type) {
    Control control = null;

    switch (type) {
    case CONTROL_TYPE_BUTTON:
      control = new Button();
      break;
    case CONTROL_TYPE_STATIC_TEXT:
      control = new StaticText();
      break;
    case CONTROL_TYPE_STATIC_TEXT_BOX:
      control = new StaticTextBox();
      break;
    case CONTROL_TYPE_EDIT_TEXT:
      control = new EditText();
      break;
    case CONTROL_TYPE_TEXT_FIELD:
      control = new TextField();
      break;
    case CONTROL_TYPE_TYPE_AHEAD_TEXT_FIELD:
      control = new TypeAheadTextField();
      break;
    case CONTROL_TYPE_PASSWORD_FIELD:
      control = new PasswordTextField();
      break;
    case CONTROL_TYPE_CHECK_BOX:
      control = new CheckBox();
      break;
    case CONTROL_TYPE_CHECK_BOX_GROUP:
      control = new CheckBoxGroup();
      break;
    case CONTROL_TYPE_RING_TONE_PICKER:
      control = new RingTonePicker();
      break;
    case CONTROL_TYPE_CONTROL:
      DEBUG.p("Illegal control - class not specified");
      control = null;
      break;
    case CONTROL_TYPE_RADIO_BUTTON:
      control = new RadioButton();
      break;
    case CONTROL_TYPE_RADIO_BUTTON_GROUP:
      control = new RadioGroup();
      break;
    case CONTROL_TYPE_POPUP_MENU:
      control = new PopupMenu();
      break;
    case CONTROL_TYPE_ICON_LABEL:
      control = new IconLabel();
      break;
    case CONTROL_TYPE_LIST_VIEW:
      control = new ListView();
      break;
    case CONTROL_TYPE_PROGRESS_BAR:
      control = new ProgressBar();
      break;
    case CONTROL_TYPE_SCROLL_BAR:
      control = new Scrollbar();
      break;
    case CONTROL_TYPE_SLIDER:
      control = new Slider();
      break;
    case CONTROL_TYPE_ICON_PICKER:
      control = new IconPicker();
      break;
    case CONTROL_TYPE_NUMBER_EDITOR:
      control = new NumberEditor();
      break;
    case CONTROL_TYPE_GROUP_BOX:
      control = new GroupBox();
      break;
    case CONTROL_TYPE_DATE_PICKER:
      control = new DatePicker();
      break;
    case CONTROL_TYPE_DATE_EDITOR:
      control = new DateTimeEditor();
      break;
    }
        
    return control;
  }
  
  private final void decodeFrameButton(DialogWindow dialog,
                                       String title,
                                       boolean isDefault,
                                       int event,
                                       int controlId) {
    int recordSize;

    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;

    short flags = 0;
    char keyShortcut = 0;
    char position = 0;
    int position_int = 0;
    
    int iconId = 0;

    if (recordSize >= 8) {
      flags =      (short) ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      keyShortcut = (char)  ((int)m_data[m_ptr] & 0xff);
      m_ptr++;
      position =    (char)  ((int)m_data[m_ptr] & 0xff);
      m_ptr++;
    }
    if (recordSize >= 12) {
      iconId = ByteArray.readInt(m_data, m_ptr);
      m_ptr += (recordSize-8);
    }

    //
    // override title for standard buttons
    //
    if ((flags & FRAME_BUTTON_FLAG_DISCARD_BUTTON) != 0) {
      title = Strings.get(-9061);
    } else if ((flags & FRAME_BUTTON_FLAG_OK_BUTTON) != 0) {
      title = Strings.get(-9170);
    } else if ((flags & FRAME_BUTTON_FLAG_CANCEL_BUTTON) != 0) {
      title = Strings.get(-9026);
    } else if ((flags & FRAME_BUTTON_FLAG_DONE_BUTTON) != 0) {
      title = Strings.get(-9071);
    }

    switch (position) {
      case FRAME_BUTTON_POSITION_BOTTOM1:
        position_int = 0;
        break;
      case FRAME_BUTTON_POSITION_BOTTOM2:
        position_int = 1;
        break;
      case FRAME_BUTTON_POSITION_BOTTOM3:
        position_int = 2;
        break;
      case FRAME_BUTTON_POSITION_TOP1:
        position_int = 3;
        break;
      case FRAME_BUTTON_POSITION_TOP2:
        position_int = 4;
        break;
      default:
        DEBUG.p("Illegal frame button position");
        break;
    }

    boolean menuShortcut = false;
    if ((flags & FRAME_BUTTON_FLAG_MENU_SHORTCUT) != 0) {
      menuShortcut = true;
    }

    Button b =
        dialog.addFrameButton(
            position_int,
            title,
            event,
            controlId,
            m_eventArg,
            keyShortcut,
            menuShortcut ? 1 : 0,
            controlId);
    
    if (iconId != 0) {
      b.setBitmap(m_database.getAppOrSysBitmap(iconId), false);
    }

    if (isDefault)
      dialog.setDefaultFrameButton(position_int);
  }
  
  private final void decodeButtonControl(Button b) {
    int recordSize;

    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;

    short flags = 0;
    char keyShortcut = 0x00;
    char position = 0;
    int iconId = 0;

    if (recordSize >= 8) {
      flags =      (short) ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      keyShortcut = (char)  ((int)m_data[m_ptr] & 0xff);
      m_ptr++;
      position =    (char)  ((int)m_data[m_ptr] & 0xff);
      m_ptr++;
    }
    if (recordSize >= 12) {
      iconId = ByteArray.readInt(m_data, m_ptr);
      m_ptr += (recordSize-8);
    }
    
    //
    // override title for standard buttons
    //
    if ((flags & FRAME_BUTTON_FLAG_DISCARD_BUTTON) != 0) {
      b.setTitle(Strings.get(-9061));
    } else if ((flags & FRAME_BUTTON_FLAG_OK_BUTTON) != 0) {
      b.setTitle(Strings.get(-9170));
    } else if ((flags & FRAME_BUTTON_FLAG_CANCEL_BUTTON) != 0) {
      b.setTitle(Strings.get(-9026));
    } else if ((flags & FRAME_BUTTON_FLAG_DONE_BUTTON) != 0) {
      b.setTitle(Strings.get(-9071));
    }
  
    if (keyShortcut != 0x00) {
      b.setShortcut(keyShortcut);
    }

    if (iconId != 0) {
      b.setBitmap(m_database.getAppOrSysBitmap(iconId), false);
    }
  }


  private final void decodeStaticTextControl(StaticText t) {
    int recordSize, alignment, color;

    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    
    if (recordSize >= 8) {
      int value = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      t.setText(m_database.getString(value));
    }
    
    if (recordSize >= 12) {
      alignment = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      if ((alignment & STATIC_TEXT_FLAG_JUSTIFY_LEFT) != 0)
        t.setAlignment(0);
      else if ((alignment & STATIC_TEXT_FLAG_JUSTIFY_RIGHT) != 0)
        t.setAlignment(1);
      else if ((alignment & STATIC_TEXT_FLAG_JUSTIFY_CENTER) != 0)
        t.setAlignment(2);
    }
    if (recordSize >= 16) {
      color = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      t.setStyleColor(6, color);
    }
    if (recordSize >= 20) {
      color = ByteArray.readInt(m_data, m_ptr);
      m_ptr += recordSize - 16;
      t.setStyleColor(7, color);
    }
  }

  private final void decodeStaticTextBox(StaticTextBox t) {
    int recordSize, alignment;

    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;

    if (recordSize >= 8) {
      int value = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      t.setText(m_database.getString(value));
    }

    if (recordSize >= 12) {
      alignment = ByteArray.readInt(m_data, m_ptr);
      if ((alignment & STATIC_TEXT_FLAG_JUSTIFY_LEFT) != 0)
        t.setAlignment(0);
      else if ((alignment & STATIC_TEXT_FLAG_JUSTIFY_RIGHT) != 0)
        t.setAlignment(2);
      else if ((alignment & STATIC_TEXT_FLAG_JUSTIFY_CENTER) != 0)
        t.setAlignment(1);
      m_ptr += recordSize - 8;
    }
  }
  
  private final void decodeEditTextControl(EditText e, int type,
                                           Window window) {
    int flags = 0;
    int recordSize, len;
    int value;
    TextInputFilter filter = null;

    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;

    if (recordSize >= 8) {
      flags = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;

      if ((flags & EDIT_TEXT_FLAG_ADVANCE_FOCUS) != 0)
        e.setAdvanceFocusOnReturnKey(true);
      if ((flags & EDIT_TEXT_FLAG_AUTO_CAP) != 0)
        e.setAutoCap(true);
      if ((flags & EDIT_TEXT_FLAG_AUTO_TEXT) != 0)
        e.setAutoText(true);
      if ((flags & EDIT_TEXT_FLAG_AUTO_RESIZE) != 0)
        e.setAutoResize(true);
      if ((flags & EDIT_TEXT_FLAG_DONT_ACCEPT_KEY_REPEATS) != 0)
        e.setAcceptKeyRepeats(false);
      if ((flags & EDIT_TEXT_FLAG_JUSTIFY_LEFT) != 0)
        e.setAlignment(0);
      else if ((flags & EDIT_TEXT_FLAG_JUSTIFY_CENTER) != 0)
        e.setAlignment(1);
      else if ((flags & EDIT_TEXT_FLAG_JUSTIFY_RIGHT) != 0)
        e.setAlignment(2);
      if ((flags & EDIT_TEXT_FLAG_READ_ONLY) != 0)
        e.setEditable(false);
      if ((flags & EDIT_TEXT_FLAG_NUMERIC_ONLY) != 0)
        filter = TextInputFilter.newNumericFilter();
      if ((flags & EDIT_TEXT_FLAG_ALPHA_ONLY) != 0)
        filter = attachFilter(filter, TextInputFilter.newAlphaFilter());
      if ((flags & EDIT_TEXT_FLAG_EMAIL_ADDRESS) != 0)
        filter = attachFilter(filter, TextInputFilter.newEmailAddressFilter());
      if ((flags & EDIT_TEXT_FLAG_IGNORE_NEWLINES) != 0)
        filter = attachFilter(filter, TextInputFilter.newNewlineFilter());
      if ((flags & EDIT_TEXT_FLAG_ALL_CAPS) != 0)
        filter = attachFilter(filter, TextInputFilter.newAllCapsFilter());
      if ((flags & EDIT_TEXT_FLAG_INITIAL_CAPS) != 0)
        filter = attachFilter(filter, TextInputFilter.newInitialCapsFilter());
    }
    if (recordSize >= 12) {
      len = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      if (len > 0) {
        filter = attachFilter(filter, TextInputFilter.newLengthFilter(len));
      }
    }
    if (recordSize >= 16) {
      value = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      e.setText(m_database.getString(value));
      e.setCursorLine(0);
    }

    if (recordSize >= 20) {
      value = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      e.setStyleColor(6, value);
    }

    if (recordSize >= 24) {
      int color = ByteArray.readInt(m_data, m_ptr);
      m_ptr += recordSize - 20;
      e.setStyleColor(14, color);
    }

    if (filter != null)
      e.setInputFilter(filter);

    if ((flags & EDIT_TEXT_FLAG_INITIALLY_SELECT_ALL) != 0) {
      e.selectAll();
    }

    if (type == CONTROL_TYPE_TYPE_AHEAD_TEXT_FIELD) {
      ((TypeAheadTextField)e).setListener(window);
    }
  }

  private final TextInputFilter attachFilter(TextInputFilter f1,
                                             TextInputFilter f2) {
    if (f1 == null)
      return f2;

    f1.attach(f2);
    return f1;
  }

  private final void decodeCheckBoxControl(CheckBox b) {
    skipSpecificControlOptions();
  }

  private final void decodeRadioButtonControl(RadioButton b) {
    skipSpecificControlOptions();
  }

  private final void decodeProgressBarControl(ProgressBar pb) {
    int recordSize, min, max;
    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    min = 0;
    max = 100;
    if (recordSize >= 8) {
      min = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 12) {
      max = ByteArray.readInt(m_data, m_ptr);
      m_ptr += (recordSize-8);
    }
    pb.setMinValue(min);
    pb.setMaxValue(max);
  }

  private final void decodeScrollBarControl(Scrollbar s) {
    int recordSize, flags;
    boolean floating;
    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    if (recordSize >= 8) {
      flags = ByteArray.readInt(m_data, m_ptr);
      floating = (flags & SCROLL_BAR_FLAG_FLOATING) != 0;
      s.setFloating(floating);
      m_ptr += (recordSize-4);
    }
  }

  private final void decodeSliderControl(Slider s) {
    int recordSize, min, max;
    String desc = null;
    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    min = 0;
    max = 100;
    int val = 0;
    if (recordSize >= 8) {
      min = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 12) {
      max = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }
    if (recordSize >= 16) {
      val = ByteArray.readInt(m_data, m_ptr);
      m_ptr += (recordSize-12);
    }
    s.setMinValue(min);
    s.setMaxValue(max);
    if (val != 0) {
      desc = m_database.getString(val);
      s.setDescription(desc);
    }
  }

  private final void decodeImageView(ImageView v) {
    int recordSize;
    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;

    Bitmap image = null;
    int id = ByteArray.readInt(m_data, m_ptr);
    int flags = 0;

    if (recordSize >= 12) {
      m_ptr += 4;
      flags = ByteArray.readInt(m_data, m_ptr);
      m_ptr += (recordSize-8);
    } else {
      m_ptr += (recordSize-4);
    }
    
    if (id != 0) {
      image = m_database.getAppOrSysBitmap(id);
    } else if ((flags & IMAGE_FLAG_USE_STOP_ICON) != 0) {
      image = ResourceDatabase.getSysBitmap(BitmapIDs.ID_ICON_STOP);
    } else if ((flags & IMAGE_FLAG_USE_NOTE_ICON) != 0) {
      image = ResourceDatabase.getSysBitmap(BitmapIDs.ID_ICON_NOTICE);
    } else if ((flags & IMAGE_FLAG_USE_CAUTION_ICON) != 0) {
      image = ResourceDatabase.getSysBitmap(BitmapIDs.ID_ICON_CAUTION);
    } else if ((flags & IMAGE_FLAG_USE_TRASH_ICON) != 0) {
      image = ResourceDatabase.getSysBitmap(BitmapIDs.ID_TRASHCAN_ICON);
    }
    
    if (image != null) {
      v.setImage(image);
    }
  }

  private final void decodeRadioButtonGroup(RadioGroup g, String groupLabel,
                                            int value) {
    int count;
    int flags;
    String labels[];
    int values[];
    int recordSize;

    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;

    count = (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;

    flags = (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;

    labels = new String[count];
    values = new int[count];

    if (recordSize > 8) {
      m_ptr += (recordSize-8);
    }

    for (int i = 0; i < count; i++) {
      int thisEntrySize = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      int labelInt = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      if (thisEntrySize >= 12) {
        int theValue = ByteArray.readInt(m_data, m_ptr);
        m_ptr += (thisEntrySize - 8);
        values[i] = theValue;
      } else {
        values[i] = 0;
      }
      labels[i] = m_database.getString(labelInt);
    }

    g.setLabels(groupLabel, labels, values, value, flags);
  }

  private final void decodeCheckBoxGroup(CheckBoxGroup cbxGroup,
                                         String groupLabel) {
    int count;
    int flags;
    String labels[];
    int checked[];
    int values[];
    int recordSize;

    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;

    count = (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;

    flags = (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;

    labels = new String[count];
    checked = new int[count];
    values = new int[count];

    if (recordSize > 8) {
      m_ptr += (recordSize-8);
    }

    for (int i = 0; i < count; i++) {
      int thisEntrySize = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      int labelInt = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      int thisFlags = (short) ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      int theValue = (short) ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      checked[i] = (thisFlags & CHECK_BOX_IN_GROUP_FLAG_CHECKED) != 0 ? 1 : 0;
      values[i] = theValue;
      if (thisEntrySize > 12)
        m_ptr += (thisEntrySize-12);
      labels[i] = m_database.getString(labelInt);
    }

    cbxGroup.setCheckBoxLabels(groupLabel, labels, checked, values, flags);
  }

  private final void decodePopupMenu(PopupMenu popup, Window window) {
    int recordSize;
    int menuId;

    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;

    menuId = ByteArray.readInt(m_data, m_ptr);
    m_ptr += (recordSize - 4);

    if (menuId != 0) {
      m_database.addToMenuFromResource(popup, menuId, m_listener,
                                       window);
    }
  }

  private final void decodeIconLabel(IconLabel label) {
    int recordSize;
    int bitmapId, name;
    int iconAlignment = 0;
    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    
    bitmapId = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    Bitmap icon = m_database.getAppOrSysBitmap(bitmapId);
    
    if (recordSize >= 12) {
      iconAlignment = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
    }

    if (recordSize >= 16) {
      name = ByteArray.readInt(m_data, m_ptr);
      m_ptr += (recordSize - 12);
      label.addButton(m_database.getString(name));
    }
    label.setIcon(icon);

    if ((iconAlignment & ICON_LABEL_FLAG_ALIGN_CENTER) != 0) {
      label.setIconVerticalAlignment(0);
    } else if ((iconAlignment & ICON_LABEL_FLAG_ALIGN_TOP) != 0) {
      label.setIconVerticalAlignment(1);
    } else if ((iconAlignment & ICON_LABEL_FLAG_ALIGN_BOTTOM) != 0) {
      label.setIconVerticalAlignment(2);
    }
  }

  private final void decodeDatePicker(DatePicker p) {
    skipSpecificControlOptions();
    Date d = new Date();
    p.setDate(d);
  }

  private final void decodeDateEditor(DateTimeEditor e) {
    int recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    int dateStyleFlags = DATE_EDITOR_FLAG_MEDIUM_DATE;
    if (recordSize >= 8) {
      dateStyleFlags = ByteArray.readInt(m_data, m_ptr);
      m_ptr += recordSize - 4;
    }
    int format = 2;
    if ((dateStyleFlags & DATE_EDITOR_FLAG_SHORT_DATE) != 0)
      format = 1;
    else if ((dateStyleFlags & DATE_EDITOR_FLAG_MEDIUM_DATE) != 0)
      format = 2;
    else if ((dateStyleFlags & DATE_EDITOR_FLAG_LONG_DATE) != 0)
      format = 3;
    else if ((dateStyleFlags & DATE_EDITOR_FLAG_LONG_TIME) != 0)
      format = 4;
    e.setFormat(format);
    Date d = new Date();
    e.setDate(d);
  }

  private final void decodeGroupBox(GroupBox b, Window window, Font font) {
    int recordSize, onOffControlId=0, onOffControlOption;
    int onOffControlPos = 0;
    View[] saveFocusMap = null;

    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;

    // num controls
    int count = (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;

    onOffControlId = (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;

    if (recordSize >= 12) {
      onOffControlOption = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      if ((onOffControlOption & ON_OFF_CONTROL_TOP_POSITION) != 0)
        onOffControlPos = 0;
      else if ((onOffControlOption & ON_OFF_CONTROL_LEFT_POSITION) != 0)
        onOffControlPos = 1;
      if (recordSize > 12)
        m_ptr += (recordSize-12);
    }

    if (count > 0) {
      saveFocusMap = m_viewFocusMap;
      m_viewFocusMap = new View[count+1];
    }
    
    for (int i = 0; i < count; i++) {
      decodeControl(window, b, font);
      if (onOffControlId != 0) {
        Control c = (Control) b.getChildWithID(onOffControlId);
        if (c != null) {
          b.setOnOffControl(c, onOffControlPos, true);
          onOffControlId = 0;
        }
      }
    }

    for (int i = 1; i <= count; i++) {
      View v = m_viewFocusMap[i];
      if (v != null) {
        b.moveChildToIndex(v, i-1);
      }
    }

    if (saveFocusMap != null) {
      m_viewFocusMap = saveFocusMap;
    }
  }

  private final void decodeIconPicker(IconPicker p) {
    int recordSize;
    int icon;
    int cellSize, cols;
    int count = -1;
    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    
    count  =      (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;
    cols  =      m_data[m_ptr] & 0xff;
    m_ptr += 1;
    cellSize  =      m_data[m_ptr] & 0xff;
    m_ptr += 1;
    if (recordSize > 8) {
      m_ptr += (recordSize-8);
    }

    p.setMaxColumns(cols);
    p.setIconCellSize(cellSize);
    
    for (int i = 0; i < count; i++) {
      int len = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      icon = ByteArray.readInt(m_data, m_ptr);
      m_ptr += (len-4);
      p.addIcon(m_database.getAppOrSysBitmap(icon));
    }
  }

  private final void decodeListView(ListView l) {
    int recordSize;
    int count;
    int flags;
    int name, len;
    int value = Integer.MIN_VALUE;
    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    
    flags    =      (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;
    count    =      (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;
    m_ptr += (recordSize - 8);

    if ((flags & LIST_VIEW_FLAG_HAS_SCROLL_BAR) != 0) {
      l.setHasScrollbar(true);
    }
    for (int i = 0; i < count; i++) {
      len = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      name = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      value = Integer.MIN_VALUE;
      String item = m_database.getString(name);
      if (len >= 12) {
        value = ByteArray.readInt(m_data, m_ptr);
        m_ptr += (len - 8);
      }
      l.addItem(item, m_listener, value, m_eventData, m_eventArg);
    }
  }
  
  private final void decodeNumberEditor(NumberEditor e) {
    int recordSize, min, max, flags;
    boolean wrap;
    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    min  =      ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    max  =      ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    flags = 0;
    if (recordSize >= 16) {
      flags  =      ByteArray.readInt(m_data, m_ptr);
      m_ptr += (recordSize-12);
    }
    wrap = (flags & NUMBER_EDITOR_FLAG_DONT_WRAP) == 0;
    e.setRange(min, max);
    e.setWrap(wrap);
  }

  private final void decodeContainer(Container c, Window window, Font font) {
    int recordSize;
    int flags;
    int count;
    View[] saveFocusMap = null;

    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    
    // num controls
    count    =      (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;
    flags    =      (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;

    if (recordSize > 8)  {
      m_ptr += (recordSize-8);
    }

    if (count > 0) {
      saveFocusMap = m_viewFocusMap;
      m_viewFocusMap = new View[count+1];
    }
    
    for (int i = 0; i < count; i++) {
      decodeControl(window, c, font);
    }

    for (int i = 1; i <= count; i++) {
      View v = m_viewFocusMap[i];
      if (v != null) {
        c.moveChildToIndex(v, i-1);
      }
    }

    if (saveFocusMap != null) {
      m_viewFocusMap = saveFocusMap;
    }
  }

  private final void decodeRoundRectContainer(RoundRectContainer c,
                                              Window window,
                                              Font font)
  {
    int recordSize;
    int flags;
    int count;
    View[] saveFocusMap = null;
    
    recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    
    // num controls
    count    =      (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;
    flags    =      (short) ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;

    if (recordSize >= 12) {
      int frameColor = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      c.setFrameColor(frameColor);
    }

    if (recordSize >= 16) {
      int fillColor = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      c.setFillColor(fillColor);
    }

    if (recordSize >= 20) {
      short arc;
      short framePenSize;
      arc =(short)   ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      framePenSize =(short)   ByteArray.readShort(m_data, m_ptr);
      m_ptr += 2;
      c.setArc(arc, arc);
      c.setFramePenSize(framePenSize);
    }

    if (recordSize > 20) {
      m_ptr += (recordSize-20);
    }

    if (count > 0) {
      saveFocusMap = m_viewFocusMap;
      m_viewFocusMap = new View[count+1];
    }
    
    for (int i = 0; i < count; i++) {
      decodeControl(window, c, font);
    }

    for (int i = 1; i <= count; i++) {
      View v = m_viewFocusMap[i];
      if (v != null) {
        c.moveChildToIndex(v, i-1);
      }
    }

    if (saveFocusMap != null) {
      m_viewFocusMap = saveFocusMap;
    }
  }

  private final void decodeScrollView(ScrollView s, Window window, Font font) {
    decodeContainer(s, window, font);
    s.calcBottom();
  }

  private final void decodeRingTonePicker(RingTonePicker p, String title) {
    int recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;
    int flags = 0;
    if (recordSize >= 8) {
      flags = ByteArray.readInt(m_data, m_ptr);
      m_ptr += recordSize-4;
    }
    p.initFromResource();
  }
  
  private final void decodeShape(Geometry line) {
    int recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += 4;

    int desiredShape = m_data[m_ptr] & 0xff;
    m_ptr++;
    int cornerRadius = m_data[m_ptr] & 0xff;
    m_ptr++;
    int directionFlags = ByteArray.readShort(m_data, m_ptr);
    m_ptr += 2;

    if (desiredShape == SHAPE_TYPE_ROUND_RECT) {
      RoundedRect r = (RoundedRect) line;
      r.setArc(cornerRadius, cornerRadius);
    } else if (desiredShape == SHAPE_TYPE_LINE) {
      Line l = (Line) line;
      if ((directionFlags & SHAPE_FLAG_HORIZONTAL) != 0) {
        l.setLineType(1);
      } else if ((directionFlags & SHAPE_FLAG_VERTICAL) != 0) {
        l.setLineType(2);
      } else if ((directionFlags & SHAPE_FLAG_TOP_LEFT_DIAG) != 0) {
        l.setLineType(3);
      } else if ((directionFlags & SHAPE_FLAG_TOP_RIGHT_DIAG) != 0) {
        l.setLineType(4);
      }
    }
    line.setFramed((directionFlags & SHAPE_FLAG_FRAMED) != 0);
    line.setFilled((directionFlags & SHAPE_FLAG_FILLED) != 0);
    if (recordSize >= 12) {
      int framePenColor = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      line.setFrameColor(framePenColor);
    }

    if (recordSize >= 16) {
      int fillColor = ByteArray.readInt(m_data, m_ptr);
      m_ptr += 4;
      line.setFillColor(fillColor);
    }

    if (recordSize > 16) {
      m_ptr += recordSize - 16;
    }
  }

  private final void resetViewFocusMap() {
    m_viewFocusMap = null;
  }
  
  private final void skipSpecificControlOptions() {
    int recordSize = ByteArray.readInt(m_data, m_ptr);
    m_ptr += recordSize;
  }
  
  private final Font getFont(int fontType, int fontArg) {
    return getFont(m_database, fontType, fontArg);
  }

  public static Font getFont(ResourceDatabase database, int fontType, int fontArg) {
    switch (fontType) {
      case FONT_SYSTEM:
        return Font.findSystemFont();
      case FONT_BOLD_SYSTEM:
        return Font.findBoldSystemFont();
      case FONT_ITALIC_SYSTEM:
        return Font.findItalicSystemFont();
      case FONT_BOLD_ITALIC_SYSTEM:
        return Font.findBoldItalicSystemFont();
      case FONT_OUTLINE_SYSTEM:
        return Font.findOutlineSystemFont();
      case FONT_BOLD_OUTLINE_SYSTEM:
        return Font.findBoldOutlineSystemFont();
      case FONT_NAMED_SHORT_ID:
      case FONT_NAMED_INT_ID:
        return Font.findFont(database.getString(fontArg));
      default:
        return null;
    }
  }

  private final void setViewVerticalPosition(Window window,
                                             Container parent,
                                             View view,
                                             char vPosType,
                                             byte vOffset,
                                             short vPos,
                                             boolean isDialog) {
    switch (vPosType) {
      case POSITION_EXPLICIT_TOP:
      case POSITION_EXPLICIT_BOTTOM:
        if (isDialog)
          vPos += ((DialogWindow) window).getContentRect().top;
        int parentWindowTop = view.localToWindow(new Rect(0,0,0,0)).top - view.getTop();
        if (vPosType == POSITION_EXPLICIT_TOP) {
          view.setTop(vPos-parentWindowTop);
        } else {
          view.setBottom(vPos-parentWindowTop);
        }
        break;
      case POSITION_ABOVE_CONTROL:
        View c = window.getDescendantWithID(vPos);
        Layout.positionAbove(view, c, vOffset);
        break;
      case POSITION_BELOW_CONTROL:
        c = window.getDescendantWithID(vPos);
        Layout.positionBelow(view, c, vOffset);
        break;
      case POSITION_ALIGN_TOP_WITH_CONTROL:
        c = window.getDescendantWithID(vPos);
        Layout.alignTopWithDiff(view, c, vOffset);
        break;
      case POSITION_ALIGN_BOTTOM_WITH_CONTROL:
        c = window.getDescendantWithID(vPos);
        Layout.alignBottomWithDiff(view, c, vOffset);
        break;
      case POSITION_ALIGN_VERTICALLY_WITH_CONTROL:
        c = window.getDescendantWithID(vPos);
        Layout.alignVertical(view, c);
        break;
      case POSITION_ALIGN_WITH_PARENT_TOP:
        if (isDialog && parent == window)
          vOffset += ((DialogWindow) window).getContentRect().top;
        view.setTop(vOffset);
        break;
      case POSITION_ALIGN_WITH_PARENT_BOTTOM:
        if (isDialog && parent == window) {
          Rect drect = ((DialogWindow) window).getContentRect();
          vOffset += window.getHeight() - drect.bottom;
        }
        view.setBottom(parent.getHeight() - vOffset);
        break;
      case POSITION_CENTER_VERTICALLY:
        Layout.centerVertical(view, parent);
        break;
      case POSITION_VERTICAL_FRAME_BUTTON:
        break;
      default:
        DEBUG.p("Unknown vertical position option: " + Integer.toString(vPosType));
        break;
    }
  }

  private final void setViewHorizontalPosition(Window window,
                                               Container parent,
                                               View view,
                                               char hPosType,
                                               byte hOffset,
                                               short hPos,
                                               boolean isDialog) {
    switch (hPosType) {
      case POSITION_EXPLICIT_LEFT:
      case POSITION_EXPLICIT_RIGHT:
        if (isDialog)
          hPos += ((DialogWindow) window).getContentRect().left;
        int parentWindowLeft = view.localToWindow(new Rect(0,0,0,0)).left - view.getLeft();
        if (hPosType == POSITION_EXPLICIT_LEFT) {
          view.setLeft(hPos-parentWindowLeft);
        } else {
          view.setRight(hPos-parentWindowLeft);
        }
        break;
      case POSITION_TO_LEFT_OF_CONTROL:
        View c = window.getDescendantWithID(hPos);
        Layout.positionToLeft(view, c, hOffset);
        break;
      case POSITION_TO_RIGHT_OF_CONTROL:
        c = window.getDescendantWithID(hPos);
        Layout.positionToRight(view, c, hOffset);
        break;
      case POSITION_ALIGN_LEFT_WITH_CONTROL:
        c = window.getDescendantWithID(hPos);
        Layout.alignLeftWithDiff(view, c, hOffset);
        break;
      case POSITION_ALIGN_RIGHT_WITH_CONTROL:
        c = window.getDescendantWithID(hPos);
        Layout.alignRightWithDiff(view, c, hOffset);
        break;
      case POSITION_ALIGN_HORIZONTALLY_WITH_CONTROL:
        c = window.getDescendantWithID(hPos);
        Layout.alignHorizontal(view, c);
        break;
      case POSITION_ALIGN_WITH_PARENT_LEFT:
        if (isDialog && parent == window)
          hOffset += ((DialogWindow) window).getContentRect().left;
        view.setLeft(hOffset);
        break;
      case POSITION_ALIGN_WITH_PARENT_RIGHT:
        if (isDialog && parent == window) {
          Rect drect = ((DialogWindow) window).getContentRect();
          hOffset += window.getWidth() - drect.right;
        }
        view.setRight(parent.getWidth() - hOffset);
        break;
      case POSITION_CENTER_HORIZONTALLY:
        Layout.centerHorizontal(view, parent);
        break;
      case POSITION_HORIZONTAL_FRAME_BUTTON:
        break;

      default:
        DEBUG.p("Unknown horizontal position option: " + Integer.toString(hPosType));
        break;
    }
  }

  private final void setViewWidth(Window window, Container parent,
                                  View childView, int type, int widthType, int widthVal,
                                  boolean isDialog) {
    int newWidth = -1;
    switch (widthType) {
      case CONTROL_WIDTH_AUTO:
        switch (type) {
          case CONTROL_TYPE_STATIC_TEXT:
            StaticText st=(StaticText)childView;
            st.calcSizeToFit();
            break;
          case CONTROL_TYPE_CHECK_BOX:
            CheckBox cbx=(CheckBox)childView;
            cbx.calcSize();
            break;
          case CONTROL_TYPE_GROUP_BOX:
            childView.setWidth(100);
            break;
          case CONTROL_TYPE_BUTTON:
            Button b = (Button)childView;
            b.calcSize();
            break;
          case CONTROL_TYPE_POPUP_MENU:
            PopupMenu p=(PopupMenu)childView;
            p.resizeToFitLongestItem();
            break;
          case CONTROL_TYPE_LIST_VIEW:
            ListView lv=(ListView)childView;
            lv.resizeToFitWidestItem();
            break;
          case CONTROL_TYPE_CONTAINER:
            Container c = (Container)childView;
            c.snapWidthToChildren(0);
            break;
        }
        break;
      case CONTROL_WIDTH_EXPLICIT:
        newWidth = widthVal;
        break;
      case CONTROL_WIDTH_PERCENTAGE:
        {
          int parentWidth;
          if (isDialog)
            parentWidth = ((DialogWindow) window).getContentRect().getWidth();
          else
            parentWidth = parent.getWidth();
          newWidth = parentWidth * widthVal / 100;
        }
        break;
      case CONTROL_WIDTH_MATCH_CONTROL:
        View srcc = window.getDescendantWithID(widthVal);
        newWidth = srcc.getWidth();
        break;
      case CONTROL_WIDTH_FILL_TO_LEFT:
        int leftEdgeInParent;
        if (isDialog && parent == window)
          leftEdgeInParent = ((DialogWindow) window).getContentRect().left;
        else
          leftEdgeInParent = 0;
        newWidth = childView.getRight() - leftEdgeInParent - widthVal;
        break;
      case CONTROL_WIDTH_FILL_TO_RIGHT:
        int rightEdgeInParent;
        if (isDialog && parent == window)
          rightEdgeInParent = ((DialogWindow) window).getContentRect().right;
        else
          rightEdgeInParent = parent.getWidth();
        newWidth = rightEdgeInParent - widthVal - childView.getLeft();
        break;
    }
    if (newWidth != -1) {
      if (type == CONTROL_TYPE_SCROLL_VIEW) {
        ((ScrollView)childView).setActualWidth(newWidth);
      } else {
        childView.setWidth(newWidth);
      }

      if (widthType == CONTROL_WIDTH_FILL_TO_LEFT)
        childView.setLeft(widthVal);
    }
  }

  private final void setViewHeight(Window window, Container parent,
                                   View childView, int type, int heightType, int heightVal,
                                   boolean isDialog) {
    int newHeight = -1;
    switch (heightType) {
      case CONTROL_HEIGHT_AUTO:
        switch (type) {
          case CONTROL_TYPE_LIST_VIEW:
            ListView lv=(ListView)childView;
            lv.autoResize(true);
            break;
          case CONTROL_TYPE_STATIC_TEXT_BOX:
            StaticTextBox st=(StaticTextBox)childView;
            st.setAutoResize(true);
            break;
          case CONTROL_TYPE_CONTAINER:
            Container c=(Container)childView;
            c.snapHeightToChildren(0);
            break;
          case CONTROL_TYPE_GROUP_BOX:
            GroupBox b=(GroupBox)childView;
            b.setAutoResize(true);
            break;
        }
        break;
      case CONTROL_HEIGHT_EXPLICIT:
        newHeight = heightVal;
        break;
      case CONTROL_HEIGHT_PERCENTAGE:
        int parentHeight;
        if (isDialog)
          parentHeight = ((DialogWindow) window).getContentRect().getHeight();
        else
          parentHeight = parent.getHeight();
        newHeight = parentHeight * heightVal / 100;
        break;
      case CONTROL_HEIGHT_MATCH_CONTROL:
        View srcc = window.getDescendantWithID(heightVal);
        newHeight = srcc.getHeight();
        break;
      case CONTROL_HEIGHT_FILL_TO_TOP:
        int topEdgeInParent;
        if (isDialog && parent == window)
          topEdgeInParent = ((DialogWindow) window).getContentRect().top;
        else
          topEdgeInParent = 0;
        newHeight = childView.getBottom() - topEdgeInParent - heightVal;
        break;
      case CONTROL_HEIGHT_FILL_TO_BOTTOM:
        int bottomEdgeInParent;
        if (isDialog && parent == window)
          bottomEdgeInParent = ((DialogWindow) window).getContentRect().bottom;
        else
          bottomEdgeInParent = parent.getHeight();
        newHeight = bottomEdgeInParent - heightVal - childView.getTop();
        break;
    }
    if (newHeight != -1) {
      if (type == CONTROL_TYPE_SCROLL_VIEW) {
        ((ScrollView)childView).setActualHeight(newHeight);
      } else {
        childView.setHeight(newHeight);
      }

      if (heightType == CONTROL_HEIGHT_FILL_TO_TOP)
        childView.setTop(((isDialog && parent == window) ? ((DialogWindow) window).getContentRect().top : 0) + heightVal);
    }
  }

  DialogResourceDecoder(ResourceDatabase database, byte [] data,
                        Listener l) {
    resetViewFocusMap();
    m_database = database;
    m_data = data;
    m_ptr = 0;
    m_size = data.length;
    m_eventData = 0;
    m_eventArg = null;
    m_listener = l;
  }
}
