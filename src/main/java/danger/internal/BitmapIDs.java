/*
 * Gives names to the negative integer IDs of system bitmaps, grouped by the part of the UI that
 * uses them: status icons, menus and choosers, camera, digits, forms, sound settings and general
 * widgets. Classes implement the interface to use the names unqualified, as DangerLicenseView does
 * when it passes ID_DANGER_LICENSE_BANNER to Bitmaps.get. No two constants share a value, and
 * values within a group mostly run in steps of one or ten, with gaps between groups.
 */
package danger.internal;

/**
 * Interface fields are implicitly public, static and final, so the static final on each line
 * changes nothing, and any class can read them through the interface name.
 */
public interface BitmapIDs {
    // battery icons

    static final int ID_ICON_BATTERY_FRAME = -1106;
    /**
     * Most icons come as a pair whose _I constant is one below the plain one, here -1106 and
     * -1107.
     */
    static final int ID_ICON_BATTERY_FRAME_I = -1107;

    static final int ID_ICON_BATTERY_HOT = -1108;
    static final int ID_ICON_BATTERY_HOT_I = -1109;

    static final int ID_ICON_BATTERY_COLD = -1110;
    static final int ID_ICON_BATTERY_COLD_I = -1111;

    static final int ID_ICON_BATTERY_CHARGE = -1112;
    static final int ID_ICON_BATTERY_CHARGE_I = -1113;

    static final int ID_ICON_BATTERY_LOW = -1114;
    static final int ID_ICON_BATTERY_LOW_I = -1115;


    // signal icons

    static final int ID_ICON_SIG_TOWER = -1116;
    static final int ID_ICON_SIG_TOWER_I = -1117;

    /**
     * The four numbered XMIT frames run -1118 to -1121 and their _I forms follow as a block of
     * four, so XMIT1 is -1118 but XMIT1_I is -1122, four below rather than one; GPRS, CONNECT and
     * LOGIN use the same block layout.
     */
    static final int ID_ICON_SIG_XMIT1 = -1118;
    static final int ID_ICON_SIG_XMIT2 = -1119;
    static final int ID_ICON_SIG_XMIT3 = -1120;
    static final int ID_ICON_SIG_XMIT4 = -1121;

    static final int ID_ICON_SIG_XMIT1_I = -1122;
    static final int ID_ICON_SIG_XMIT2_I = -1123;
    static final int ID_ICON_SIG_XMIT3_I = -1124;
    static final int ID_ICON_SIG_XMIT4_I = -1125;

    static final int ID_ICON_SIG_RADIO_OFF = -1126;
    static final int ID_ICON_SIG_RADIO_OFF_I = -1127;

    static final int ID_ICON_SIG_NOT_REG = -1128;
    static final int ID_ICON_SIG_NOT_REG_I = -1129;

    static final int ID_ICON_SIG_NO_SIM = -1130;
    static final int ID_ICON_SIG_NO_SIM_I = -1131;

    static final int ID_ICON_SIG_PHONE = -1132;
    /**
     * ID_SOUND_ALERT_FLASH takes -1133 inside the signal block, which puts ID_ICON_SIG_PHONE_I at
     * -1134, two below ID_ICON_SIG_PHONE; its own _I form is -1169, after the signal icons end.
     */
    static final int ID_SOUND_ALERT_FLASH = -1133;
    static final int ID_ICON_SIG_PHONE_I = -1134;

    static final int ID_ICON_SIG_ROAM = -1135;
    static final int ID_ICON_SIG_ROAM_I = -1136;

    static final int ID_ICON_SIG_GPRS1 = -1137;
    static final int ID_ICON_SIG_GPRS2 = -1138;
    static final int ID_ICON_SIG_GPRS3 = -1139;
    static final int ID_ICON_SIG_GPRS4 = -1140;

    static final int ID_ICON_SIG_GPRS1_I = -1141;
    static final int ID_ICON_SIG_GPRS2_I = -1142;
    static final int ID_ICON_SIG_GPRS3_I = -1143;
    static final int ID_ICON_SIG_GPRS4_I = -1144;

    static final int ID_ICON_SIG_IP = -1145;
    static final int ID_ICON_SIG_IP_I = -1146;

    static final int ID_ICON_SIG_CONNECT1 = -1147;
    static final int ID_ICON_SIG_CONNECT2 = -1148;
    static final int ID_ICON_SIG_CONNECT3 = -1149;
    static final int ID_ICON_SIG_CONNECT4 = -1150;

    static final int ID_ICON_SIG_CONNECT1_I = -1151;
    static final int ID_ICON_SIG_CONNECT2_I = -1152;
    static final int ID_ICON_SIG_CONNECT3_I = -1153;
    static final int ID_ICON_SIG_CONNECT4_I = -1154;

    static final int ID_ICON_SIG_LOGIN1 = -1155;
    static final int ID_ICON_SIG_LOGIN2 = -1156;
    static final int ID_ICON_SIG_LOGIN3 = -1157;
    static final int ID_ICON_SIG_LOGIN4 = -1158;

    static final int ID_ICON_SIG_LOGIN1_I = -1159;
    static final int ID_ICON_SIG_LOGIN2_I = -1160;
    static final int ID_ICON_SIG_LOGIN3_I = -1161;
    static final int ID_ICON_SIG_LOGIN4_I = -1162;

    static final int ID_ICON_SIG_CONNECTED = -1163;
    static final int ID_ICON_SIG_CONNECTED_I = -1164;

    static final int ID_ICON_SIG_TOWER_LARGE = -1165;
    static final int ID_ICON_SIG_TOWER_LARGE_I = -1166;

    static final int ID_ICON_SIG_DATA = -1167;
    static final int ID_ICON_SIG_DATA_I = -1168;
	
	static final int ID_SOUND_ALERT_FLASH_I = -1169;

    // other icons

    static final int ID_EMAIL_ALERT_ICON = -1170;
    /**
     * The alert, forward and sound-mode icons continue the one-below pairing without gaps from
     * -1170 to -1183.
     */
    static final int ID_EMAIL_ALERT_ICON_I = -1171;

    static final int ID_IM_ALERT_ICON = -1172;
    static final int ID_IM_ALERT_ICON_I = -1173;

    static final int ID_SMS_ALERT_ICON = -1174;
    static final int ID_SMS_ALERT_ICON_I = -1175;

    static final int ID_VOICEMAIL_ALERT_ICON = -1176;
    static final int ID_VOICEMAIL_ALERT_ICON_I = -1177;

    static final int ID_PHONE_FORWARD_ICON = -1178;
    static final int ID_PHONE_FORWARD_ICON_I = -1179;

    static final int ID_SOUND_ALERT_MUTE = -1180;
    static final int ID_SOUND_ALERT_MUTE_I = -1181;

    static final int ID_SOUND_ALERT_VIBRATE = -1182;
    static final int ID_SOUND_ALERT_VIBRATE_I = -1183;

    // Menu Icons.
    static final int ID_TRASHCAN_ICON = -1184;

    // Sub menu arrow bitmap
    static final int ID_SUB_MENU_ARROW = -1185;

    // Chooser Corners
    static final int ID_MENU_CORNER_NW = -1186;
    /**
     * The four corners run clockwise from north-west, -1186 through -1189.
     */
    static final int ID_MENU_CORNER_NE = -1187;
    static final int ID_MENU_CORNER_SE = -1188;
    static final int ID_MENU_CORNER_SW = -1189;

    // Sub menu arrow bitmap, selected
    static final int ID_SUB_MENU_ARROW_SELECTED = -1190;

    // Chooser hint bitmaps
    static final int ID_CHOOSER_HINT_01 = -1191;
    /**
     * Hint n has the value -1190 minus n, so ID_CHOOSER_HINT_07 is -1197 and hint 15 ends the
     * block at -1205; the selected sub-menu arrow above holds -1190 itself.
     */
    static final int ID_CHOOSER_HINT_02 = -1192;
    static final int ID_CHOOSER_HINT_03 = -1193;
    static final int ID_CHOOSER_HINT_04 = -1194;
    static final int ID_CHOOSER_HINT_05 = -1195;
    static final int ID_CHOOSER_HINT_06 = -1196;
    static final int ID_CHOOSER_HINT_07 = -1197;
    static final int ID_CHOOSER_HINT_08 = -1198;
    static final int ID_CHOOSER_HINT_09 = -1199;
    static final int ID_CHOOSER_HINT_10 = -1200;
    static final int ID_CHOOSER_HINT_11 = -1201;
    static final int ID_CHOOSER_HINT_12 = -1202;
    static final int ID_CHOOSER_HINT_13 = -1203;
    static final int ID_CHOOSER_HINT_14 = -1204;
    static final int ID_CHOOSER_HINT_15 = -1205;

    // Camera icons

    static final int ID_ICON_PHOTO_CAPTURE_REVIEW = -1317;
    /**
     * The camera block starts at -1317, leaving no constant between -1206 and -1316, and then
     * steps down by one to -1326 with no _I variants.
     */
    static final int ID_ICON_PHOTO_CAPTURE_CONTINUOUS = -1318;
    static final int ID_ICON_PHOTO_CAPTURE_BUTTON = -1319;
    static final int ID_ICON_PHOTO_ROLLFULL = -1320;
    static final int ID_ICON_PHOTO_GALLERY_EMPTY = -1321;
    static final int ID_ICON_PHOTO_CAPTURE_SPLASH = -1322;
    static final int ID_ICON_PHOTO_CAMERA = -1323;
    static final int ID_ICON_PHOTO_FLIP = -1324;
    static final int ID_ICON_PHOTO_CHECK_FOCUS = -1325;
    static final int ID_ICON_PHOTO_CHECK_MARK = -1326;

    // Digit images
    static final int ID_DIGIT_ZERO = -1350;
    /**
     * Digit n is -1350 minus n, so ID_DIGIT_SEVEN is -1357; that offset holds only while the
     * values stay consecutive in digit order.
     */
    static final int ID_DIGIT_ONE = -1351;
    static final int ID_DIGIT_TWO = -1352;
    static final int ID_DIGIT_THREE = -1353;
    static final int ID_DIGIT_FOUR = -1354;
    static final int ID_DIGIT_FIVE = -1355;
    static final int ID_DIGIT_SIX = -1356;
    static final int ID_DIGIT_SEVEN = -1357;
    static final int ID_DIGIT_EIGHT = -1358;
    static final int ID_DIGIT_NINE = -1359;

    /**
     * No constant uses -1360 to -1372; the asterisk and the sleep-screen, privacy-screen and tag
     * bitmaps run consecutively from -1373 to -1378.
     */
    static final int ID_LARGE_ASTERISK = -1373;

    static final int ID_SLEEPSCREEN_WAKEHINT = -1374;
    static final int ID_SLEEPSCREEN_BACKGROUND = -1375;
    static final int ID_PRIVACYSCREEN_WIDGET = -1376;
    static final int ID_PRIVACYSCREEN_OVAL = -1377;
    static final int ID_LUGGAGETAG = -1378;


    // Private bitmaps used in system UI
    static final int ID_DANGER_LICENSE_BANNER = -1418;
    /**
     * These three sit at -1418 to -1420; the license banner at -1418 is the bitmap
     * DangerLicenseView places at the top of its scroll view.
     */
    static final int ID_PARTNER_LOGO = -1419;
    static final int ID_PARTNER_BANNER = -1420;

    // system bitmaps
    static final int ID_HIPTOP_TITLEBAR_BANNER = -1423;
    static final int ID_HIPTOP_LOGO = -1424;

    // form bitmaps
    static final int ID_ICON_NOTICE = -1427;
    /**
     * The form icons from -1427 to -1433 run without gaps and have no _I variants.
     */
    static final int ID_ICON_STOP = -1428;
    static final int ID_ICON_ERROR_ALERT = -1429;

    static final int ID_ICON_USE_KEYBOARD = -1430;

    static final int ID_ICON_LOCKED = -1431;
    static final int ID_ICON_UNLOCKED = -1432;
    static final int ID_ICON_CAUTION = -1433;

    // Phone icons
    static final int ID_SIM = -1434;

    static final int ID_BROKEN_IMAGE_ICON = -1435;

    // Keyboard icon
    static final int ID_ICON_KEYBOARD_MEDIUM = -1436;

    // Vertical scroll bar thumb
    static final int ID_SCROLL_THUMB_UP = -1500;
    static final int ID_SCROLL_THUMB_DOWN = -1501;

    // Keyguard and lock icons
    static final int ID_KEYGUARD_ICON = -1600;
    /**
     * Keyguard and the two lock icons take -1600 to -1602, after the scroll thumbs at -1500 and
     * -1501.
     */
    static final int ID_LOCK_ICON = -1601;
    static final int ID_LOCK_ICON2 = -1602;

    static final int ID_MENU_SHORTCUT_LEFT = -1704;
    /**
     * The right shortcut is -1706, two below the left at -1704, so -1705 is unassigned.
     */
    static final int ID_MENU_SHORTCUT_RIGHT = -1706;

    // sound preference bitmaps
    static final int ID_SPEAKER100  = -1800;
    /**
     * The speaker level in the name falls by 20 while the value falls by one, so level 100 is
     * -1800 and level 0 is -1805; buzz, flash and dot continue the same run to -1808.
     */
    static final int ID_SPEAKER80   = -1801;
    static final int ID_SPEAKER60   = -1802;
    static final int ID_SPEAKER40   = -1803;
    static final int ID_SPEAKER20   = -1804;
    static final int ID_SPEAKER0    = -1805;
    static final int ID_BUZZ        = -1806;
    static final int ID_FLASH       = -1807;
    static final int ID_DOT         = -1808;

    static final int ID_SLIDER_THUMB = -1912;

    // context menu bitmaps
    static final int ID_MENU_ICON_ADD_CONTACT             = -3000;
    /**
     * Context menu icons step by ten, from -3000 for add-contact to -3080 for browse, leaving nine
     * unused values between neighbours.
     */
    static final int ID_MENU_ICON_ATTACH_PHOTO            = -3010;
    static final int ID_MENU_ICON_CALL_BACK               = -3020;
    static final int ID_MENU_ICON_MAIL_ATTACH             = -3030;
    static final int ID_MENU_ICON_PENCIL                  = -3040;
    static final int ID_MENU_ICON_PHONE                   = -3050;
    static final int ID_MENU_ICON_SETTINGS                = -3060;
    static final int ID_MENU_ICON_TRASH                   = -3070;
    static final int ID_MENU_ICON_BROWSE                  = -3080;

    // Phone Recents bitmaps
    static final int ID_PHONE_MISSED_ICON           = -5000;
    /**
     * Phone recents icons also step by ten, -5000 to -5030.
     */
    static final int ID_PHONE_INCOMING_ICON         = -5010;
    static final int ID_PHONE_OUTGOING_ICON         = -5020;
    static final int ID_PHONE_VOICE_MAIL_BITMAP     = -5030;

    // General UI bitmaps
    static final int ID_BROWSER_ICON_SMALL                = -7030;
    /**
     * General UI bitmaps step by ten from -7030, with skipped slots: -7160 and -7170 before the
     * small email icon, -7250 before the menu mark, -7340 before the progress bar left cap, and
     * -7470 to -7490 before the tiny flag.
     */
    static final int ID_CHAT_ICON_SMALL                   = -7040;
    static final int ID_CHECK_BOX_OFF_DISABLED            = -7050;
    static final int ID_CHECK_BOX_OFF                     = -7060;
    static final int ID_CHECK_BOX_ON_DISABLED             = -7070;
    static final int ID_CHECK_BOX_ON                      = -7080;
    static final int ID_CHECK_MARK                        = -7090;
    static final int ID_CHOOSER_ICON                      = -7100;
    static final int ID_CLOSED_FOLDER_ICON                = -7110;
    static final int ID_CLOSED_INBOX_FOLDER_ICON          = -7120;
    static final int ID_CLOSED_SENT_ITEMS_FOLDER_ICON     = -7130;
    static final int ID_CLOSED_TRASH_FOLDER_ICON          = -7140;
    static final int ID_DIAMOND_CHECK_MARK                = -7150;
    static final int ID_EMAIL_ICON_SMALL                  = -7180;
    static final int ID_GENERIC_LARGE_ICON                = -7190;
    static final int ID_GENERIC_USER_ICON                 = -7200;
    static final int ID_HORIZ_GRAY_DOTTED_LINE            = -7210;
    static final int ID_LIGHTBULB_ICON                    = -7220;
    static final int ID_MAIL_BOX_ICON_SMALL               = -7230;
    static final int ID_MARQUEE_TAIL                      = -7240;
    static final int ID_MENU_MARK                         = -7260;
    static final int ID_NET_ACTIVE                        = -7270;
    static final int ID_OPEN_FOLDER_ICON                  = -7280;
    static final int ID_OPEN_INBOX_FOLDER_ICON            = -7290;
    static final int ID_OPEN_SENT_ITEMS_FOLDER_ICON       = -7300;
    static final int ID_OPEN_TRASH_FOLDER_ICON            = -7310;
    static final int ID_PENCIL_ICON_SMALL                 = -7320;
    static final int ID_PHONE_ICON_SMALL                  = -7330;
    /**
     * The left cap, middle and right cap pieces and the four waiting frames of the progress bar
     * are consecutive steps of ten, -7350 to -7410.
     */
    static final int ID_PROGRESS_BAR_LEFT_CAP             = -7350;
    static final int ID_PROGRESS_BAR_MIDDLE               = -7360;
    static final int ID_PROGRESS_BAR_RIGHT_CAP            = -7370;
    static final int ID_PROGRESS_BAR_WAITING1             = -7380;
    static final int ID_PROGRESS_BAR_WAITING2             = -7390;
    static final int ID_PROGRESS_BAR_WAITING3             = -7400;
    static final int ID_PROGRESS_BAR_WAITING4             = -7410;
    /**
     * Radio buttons follow the check-box order of off disabled, off, on disabled, on, at -7420 to
     * -7450, as check boxes do at -7050 to -7080.
     */
    static final int ID_RADIO_BUTTON_OFF_DISABLED         = -7420;
    static final int ID_RADIO_BUTTON_OFF                  = -7430;
    static final int ID_RADIO_BUTTON_ON_DISABLED          = -7440;
    static final int ID_RADIO_BUTTON_ON                   = -7450;
    static final int ID_SEARCH_ICON                       = -7460;
    static final int ID_TINY_FLAG                         = -7500;
    static final int ID_MONTH_ICON                        = -7510;
    static final int ID_LOG_VIEW_FIRST_MISSED             = -7520;
    static final int ID_LOG_VIEW_IN_ARROW                 = -7530;
    static final int ID_LOG_VIEW_OUT_ARROW                = -7540;

    // Photo test data and loading bitmap.
    static final int ID_PHOTO_TEST_DATA2 = -7600;
    /**
     * The photo and navigation-bar groups go back to steps of one, running unbroken from -7600 to
     * -7607.
     */
    static final int ID_PHOTO_TEST_DATA3 = -7601;
    static final int ID_PHOTO_TEST_DATA4 = -7602;
    static final int ID_PHOTO_BROWSER_LOADING = -7603;

    // NavBar Bitmaps.
    static final int ID_BITMAP_SPEAKER = -7604;
    static final int ID_CHOOSER_LEFT_SIDE = -7605;
    static final int ID_NAV_ARROW_LEFT = -7606;
    static final int ID_NAV_ARROW_RIGHT = -7607;
}
