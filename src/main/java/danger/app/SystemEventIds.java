/*
 * Event ids for platform services to talk to one another. The interface extends EventType, so any
 * class that implements it sees both sets of constants. Interface fields are implicitly public,
 * static and final, and these compile-time constants are copied into the classes that use them.
 * Changing a value therefore takes a recompile of every user.
 */
package danger.app;

/**
  SystemEventIds defines the event ids used internally by platform
  services to communicate with each other.   The numbers are all negative,
  and are grouped into sections, each starting at its own base value.
*/
public interface SystemEventIds
  extends EventType
{
  /**
   * Each section's base is also the value of its first id, and the ids after it count down by one.
   * For example, CHOOSER_BASE -32867 gives -32867, -32868, -32869 and -32870 for the four chooser
   * ids.
   */
  static final int CHOOSER_BASE                                        = -32867;
  static final int CHOOSER_APP_LIST_CHANGED                            = -32867;
  static final int CHOOSER_SELECT_DEFAULT_APP                          = -32868;
  static final int CHOOSER_SELECT_APP                                  = -32869;
  static final int CHOOSER_SHOW_HINTS                                  = -32870;
  /**
   * Section bases step down by 100: -32867, -32967, -33067 and so on down to -34167. Each section
   * thus has room for up to 100 ids before it reaches the next base, and a new id added to a
   * section should take the next lower free value within that range.
   */
  static final int SCREEN_WINDOW_BASE                                  = -32967;
  static final int SCREEN_WINDOW_PHONE_CALL_END                        = -32967;
  static final int SCREEN_WINDOW_PHONE_CALL_VOLUME                     = -32968;
  static final int SCREEN_WINDOW_PHONE_CALL_END_ALL                    = -32969;
  static final int RING_TONE_PICKER_BASE                               = -33067;
  static final int RING_TONE_PICKER_SELECT_RING_TONE                   = -33067;
  static final int RING_TONE_PICKER_MENU_LOST_FOCUS                    = -33068;
  static final int RING_TONE_PICKER_MENU_SELECTION_CHANGED             = -33069;
  static final int RING_TONE_DIALOG_BASE                               = -33167;
  static final int RING_TONE_DIALOG_DONE                               = -33167;
  static final int NUMBER_EDITOR_BASE                                  = -33267;
  static final int NUMBER_EDITOR_SELECT                                = -33267;
  static final int NUMBER_EDITOR_CHANGE                                = -33268;
  /**
   * This is the largest section so far, with twelve ids from -33367 to -33378: first the six
   * select ids for month, day, year, hour, minute and AM/PM, then the six change ids in the same
   * order.
   */
  static final int DATE_TIME_EDITOR_BASE                               = -33367;
  static final int DATE_TIME_EDITOR_MONTH_SELECT                       = -33367;
  static final int DATE_TIME_EDITOR_DAY_SELECT                         = -33368;
  static final int DATE_TIME_EDITOR_YEAR_SELECT                        = -33369;
  static final int DATE_TIME_EDITOR_HOUR_SELECT                        = -33370;
  static final int DATE_TIME_EDITOR_MINUTE_SELECT                      = -33371;
  static final int DATE_TIME_EDITOR_AMPM_SELECT                        = -33372;
  static final int DATE_TIME_EDITOR_MONTH_CHANGE                       = -33373;
  static final int DATE_TIME_EDITOR_DAY_CHANGE                         = -33374;
  static final int DATE_TIME_EDITOR_YEAR_CHANGE                        = -33375;
  static final int DATE_TIME_EDITOR_HOUR_CHANGE                        = -33376;
  static final int DATE_TIME_EDITOR_MINUTE_CHANGE                      = -33377;
  static final int DATE_TIME_EDITOR_AMPM_CHANGE                        = -33378;
  static final int DATE_DIALOG_BASE                                    = -33467;
  static final int DATE_DIALOG_DONE                                    = -33367;
  static final int DATE_DIALOG_PICK_DATE                               = -33368;
  static final int AUDIOPREVIEWWINDOW_BASE                             = -33567;
  static final int AUDIO_PREVIEW_WINDOW_STOP                           = -33567;
  static final int CLOCK_BASE                                          = -33667;
  static final int CLOCK_TIME_STRING_CHANGED                           = -33667;
  static final int NOTIFICATION_MANAGER_BASE                           = -33767;
  static final int NOTIFICATION_MANAGER_PHONE_CALL_DURATION_CHANGED    = -33767;
  static final int PENDING_ICON_MANAGER_BASE                           = -33867;
  static final int PENDING_ICON_MANAGER_INDICATORS_CHANGED             = -33867;
  static final int PENDING_ICON_MANAGER_BITMAP_FLASH_INDEX_CHANGED     = -33868;
  static final int PENDING_STATUS_VIEW_BASE                            = -33967;
  static final int PENDING_STATUS_VIEW_SIZE_CHANGED                    = -33967;
  static final int PENDING_STATUS_VIEW_BITMAP_COUNT_CHANGED            = -33968;
  /**
   * The application section runs from -34067 to -34076 with ten ids. That stays well within its
   * 100-wide range, which ends just above REGISTRAR_BASE at -34167.
   */
  static final int APPLICATION_BASE                                    = -34067;
  static final int APPLICATION_SPLASH_SCREEN_CHANGED                   = -34067;
  static final int APPLICATION_SPLASH_SCREEN_PAINTED                   = -34068;
  static final int APPLICATION_SPLASH_PAINT                            = -34069;
  static final int APPLICATION_LAUNCHER_MENU_SHORTCUT                  = -34070;
  static final int APPLICATION_NO_LONGER_UNRESPONSIVE                  = -34071;
  static final int APPLICATION_LAUNCH                                  = -34072;
  static final int APPLICATION_SUSPEND                                 = -34073;
  static final int APPLICATION_RESUME                                  = -34074;
  static final int APPLICATION_QUIT                                    = -34075;
  static final int APPLICATION_LAUNCHER_MENU_SHORTCUT_HANDLED          = -34076;
  static final int REGISTRAR_BASE                                      = -34167;
  static final int REGISTRAR_APPLICATION_DISCARDED                     = -34177;

}
