/*
 * Gathers the negative integer IDs of the built-in galleries, system sounds and songs as constants
 * of one package-private interface, so only code in this package can use the names. Interface
 * fields are implicitly static and final, so each one is a compile-time constant that gets copied
 * into the code that reads it, and changing a value means recompiling those readers. The constants
 * hold no lookup logic, and every value shown differs from every other.
 */
package danger.audio;

/**
 	IDs of the built-in audio resources.
*/
interface AudioIDs
{
	/** Built-in ring tones gallery. */
	public static final int ID_RING_TONE_GALLERY_BUILT_INS = -100;
	/** Built-in system sounds gallery. */
	public static final int ID_SYSTEM_GALLERY_BUILT_INS = -101;

    // Built-in system sounds.
	public static final int ID_UI_BUTTON_BACK = -105;
	/**
	 * The system sound IDs leave gaps (-115 and -116, -124 and -125, -131 to -134), so a loop from
	 * the first ID to the last would reach numbers that name nothing here.
	 */
	public static final int ID_UI_BUTTON_JUMP = -106;
	public static final int ID_UI_BUTTON_MENU = -107;
	public static final int ID_UI_BUTTON_WHEEL = -108;
	public static final int ID_UI_COMMAND_REJECT = -109;
	public static final int ID_UI_COMMAND_ACCEPTED = -110;
	public static final int ID_UI_LID_CLOSE = -111;
	public static final int ID_UI_LID_OPEN = -112;
	public static final int ID_UI_MENU_ACTIVATE = -113;
	public static final int ID_UI_MENU_DISMISS = -114;
	public static final int ID_UI_WHEEL_DOWN = -117;
	public static final int ID_UI_WHEEL_UP = -118;
	public static final int ID_UI_SCROLL_LIMIT = -119;
	public static final int ID_UI_JUMP_TO_CHOOSER = -120;
	public static final int ID_UI_ACTION_FAIL = -121;
	public static final int ID_UI_ACTION_SUCCESS = -122;
	public static final int ID_UI_MENU_SHORTCUT = -123;
	public static final int ID_UI_CHARGER_IN = -126;
	public static final int ID_UI_CHARGER_OUT = -127;
	public static final int ID_UI_LOW_BATTERY = -128;
	public static final int ID_UI_USB_IN = -129;
	public static final int ID_UI_USB_OUT = -130;

	public static final int ID_UI_TYPE1 = -135;
	public static final int ID_UI_KEY_REPEAT = -136;
	public static final int ID_UI_PAGE_UP = -137;
	public static final int ID_UI_PAGE_DOWN = -138;
	public static final int ID_UI_ITEM_DELETE = -139;

	public static final int ID_UI_AUTO_TEXT = -140;
	
	public static final int ID_UI_STARTUP = -141;
	/**
	 * Two song IDs here, and the voice IDs at -150 to -152 below, sit inside the range of system
	 * sound IDs, so the name prefix, not the numeric range, tells the kinds apart.
	 */
	public static final int ID_SONG_BNOT_M01 = -142;
	public static final int ID_SONG_BNOT_M02 = -143;
	public static final int ID_UI_JUMP_SHORTCUT = -144;
	public static final int ID_UI_CALL_WAITING = -145;
	public static final int ID_UI_CALL_CONNECT = -146;
	public static final int ID_UI_CALL_ENDED = -147;
	public static final int ID_UI_CALL_DROPPED = -148;
	public static final int ID_UI_BATTERY_FAILURE_IMMINENT = -149;
	public static final int ID_VO_ATTENTION = -150;
	public static final int ID_VO_NEW_MESSAGE = -151;
	public static final int ID_VO_REMINDER = -152;
	public static final int ID_UI_CALL_BUSY = -153;
	public static final int ID_UI_EMPTY_TRASH = -154;
	public static final int ID_UI_PROFILE_VOL = -155;
	public static final int ID_UI_NETWORK_X = -156;
	public static final int ID_UI_NETWORK_PHONE = -157;
	public static final int ID_UI_NETWORK_1 = -158;
	public static final int ID_UI_NETWORK_2 = -159;
	public static final int ID_UI_NETWORK_3 = -160;
	public static final int ID_UI_NETWORK_G = -161;
	public static final int ID_UI_CALL_REORDER = -162;

	/**
	 * The _B and _F pairs follow no single offset: ROBOT through CELL19 differ by 20 (ROBOT_F
	 * -403, ROBOT_B -423), SIREN and KLAXON put F one below B, MUSIC_BOX puts F one above, and
	 * BLUE_FLUTE's pair is 70 apart, so one member of a pair cannot be computed from the other.
	 */
	public static final int ID_SONG_BLUE_FLUTE_B = -200;
	public static final int ID_SONG_BLUE_FLUTE_F = -270;
	public static final int ID_SONG_SIREN_B = -273;
	public static final int ID_SONG_SIREN_F = -274;
	public static final int ID_SONG_MUSIC_BOX_B = -299;
	public static final int ID_SONG_MUSIC_BOX_F = -298;
	public static final int ID_SONG_KLAXON_B = -300;
	public static final int ID_SONG_KLAXON_F = -301;
	public static final int ID_SONG_ROBOT_F = -403;
	public static final int ID_SONG_ROBOT_B = -423;
	public static final int ID_SONG_TELEPHONE_F = -404;
	public static final int ID_SONG_TELEPHONE_B = -424;
	public static final int ID_SONG_PAINTED_ECHOES_F = -411;
	public static final int ID_SONG_PAINTED_ECHOES_B = -431;
	public static final int ID_SONG_ELVIN_RING_F = -414;
	public static final int ID_SONG_ELVIN_RING_B = -434;
	public static final int ID_SONG_DONT_TOUCH_F = -415;
	public static final int ID_SONG_DONT_TOUCH_B = -435;
	public static final int ID_SONG_CRICKETS_F = -416;
	public static final int ID_SONG_CRICKETS_B = -436;
	public static final int ID_SONG_WOLF_F = -417;
	public static final int ID_SONG_WOLF_B = -437;
	public static final int ID_SONG_CELL19_F = -419;
	public static final int ID_SONG_CELL19_B = -439;
	/**
	 * The BADA_ and FLASH groups fill one consecutive run, from -320 down to -337.
	 */
	public static final int ID_SONG_BADA_BOOM_A = -320;
	public static final int ID_SONG_BADA_BOOM_B = -321;
	public static final int ID_SONG_BADA_BOOM_C = -322;
	public static final int ID_SONG_BADA_BING_RED = -323;
	public static final int ID_SONG_BADA_BING_YELLOW = -324;
	public static final int ID_SONG_BADA_BING_GREEN = -325;
	public static final int ID_SONG_BADA_BING_BLUE = -326;
	public static final int ID_SONG_BADA_BING_PURPLE = -327;
	public static final int ID_SONG_BADA_BEEP_A = -328;
	public static final int ID_SONG_BADA_BEEP_B = -329;
	public static final int ID_SONG_BADA_BEEP_C = -330;
	/**
	 * These four IDs fall between -271 and -279, next to SIREN at -273 and -274, so a new ID in
	 * this area must be checked against both groups.
	 */
	public static final int ID_SONG_GOOD_MORNING = -271;
	public static final int ID_SONG_ST_THOMAS = -276;
	public static final int ID_SONG_ONE_UP = -277;
	public static final int ID_SONG_UFO = -279;
	public static final int ID_SONG_FLASH1 = -331;
	public static final int ID_SONG_FLASH2 = -332;
	public static final int ID_SONG_FLASH3 = -333;
	public static final int ID_SONG_FLASH4 = -334;
	public static final int ID_SONG_FLASH5 = -335;
	public static final int ID_SONG_FLASH6 = -336;
	public static final int ID_SONG_FLASH7 = -337;

	/**
	 * ID_SONG_DEFAULT lies just below the lowest of the built-in song IDs that follow, which is
	 * -246, and it belongs to none of them by name.
	 */
	public static final int ID_SONG_DEFAULT = -253;

	/** Built-in songs */
	
	public static final int ID_SONG_AND_THEN = -201;
	public static final int ID_SONG_CIRCUIT_BREAKER = -202;
	public static final int ID_SONG_COOL_NEW_SHOES = -203;
	public static final int ID_SONG_DANGER_GIRL = -204;
	public static final int ID_SONG_GET_AWAY_WITH_IT = -205;
	public static final int ID_SONG_HIPTOP = -206;
	public static final int ID_SONG_OH_YEAH = -207;
	public static final int ID_SONG_PUSHING_IT = -208;
	public static final int ID_SONG_TAL_VEZ_DESPUES = -209;
	public static final int ID_SONG_HELLO = -210;
	/**
	 * FREE, RAIN, PHONY and TABLA break the run that starts at -201, so the built-in song IDs are
	 * not consecutive: -211 and -213 to -223, for example, are unused.
	 */
	public static final int ID_SONG_FREE = -244;
	public static final int ID_SONG_RAIN = -212;
	public static final int ID_SONG_PHONY = -224;
	public static final int ID_SONG_TABLA = -246;

	/**
	 * At -999, this ID sits far apart from every other range in the interface.
	 */
	public static final int ID_SONG_FACTORY_TEST = -999;
}
