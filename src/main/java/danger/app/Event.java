/*
 * Represents one event as a set of public fields (type, what, data, modifiers, timestamp,
 * argument) plus an optional Listener target, and sendToTarget hands the event to that listener.
 * The classification helpers (key, menu, UI, wheel count) test type, what and modifiers against
 * the constants inherited from EventType. debugPrint turns those fields into labelled text for
 * DEBUG.p, using a static counter and type filter that every Event shares. Each constructor clears
 * sent; the shorter ones fill what, data and modifiers with 0, target and argument with null, and
 * timestamp with Hardware.getSystemTime().
 */
package danger.app;

import danger.system.Hardware;
import danger.util.DEBUG;

import java.util.Vector;

public 
class Event implements EventType {
    /**
     * One of the EVENT_ codes from EventType; debugPrint prints codes it has no label for as plain
     * numbers.
     */
    public int type;
    /**
     * Sub-code whose meaning depends on type: a DEVICE_ code for widget events, a character for
     * key events, a DEVICE_META_ code for EVENT_KEY_META.
     */
    public int what;
    public int data;
    /**
     * Bitmask of EVENT_MODIFIER_ flags, read by modifierIsActive, isMenuEvent and debugPrint.
     */
    public int modifiers;
    public int timestamp;
    public Object argument;
    
    /**
     * Receiver used by sendToTarget; a null target turns sendToTarget into a no-op.
     */
    Listener target;
    /**
     * Package-private links that nothing in this class sets; the copy constructor leaves them
     * null.
     */
    Event next;
    Event prev;
    /**
     * Cleared by every constructor through initSent and not otherwise touched here.
     */
    boolean sent;


    public void setListener(Listener listener) {
	target = listener;
    }

    public Listener getListener() {
	return(target);
    }

    public void setArgument(Object obj) {
	argument = obj;
    }


    /**
     * Delivers synchronously through Listener.sendEvent, passing this object itself rather than a
     * copy.
     */
    public void sendToTarget() {
	if (target != null) {
	    target.sendEvent(this);
	}
    }


    /**
     * True only when every bit of flag is set. With modifiers 0x3, flag CAPS|ALT (0x3) gives true
     * and CAPS|SYM (0x5) gives false; flag 0 always gives true, since (modifiers & 0) == 0.
     */
    public boolean modifierIsActive(int flag) {
	boolean retval = false;
	if ((modifiers & flag) == flag) {
	    retval = true;
	}
	return retval;
    }


    /**
     * Only a widget up or down event whose what is DEVICE_MULTIPLE_WHEEL returns data (data 4
     * gives 4). Every other type or what, DEVICE_WHEEL included, falls through the empty defaults
     * and returns 1.
     */
    public int getWheelCount() {
	switch (type) {
	case EVENT_WIDGET_UP:
	case EVENT_WIDGET_DOWN:
	    switch (what) {
	    case DEVICE_BUTTON_BACK:
	    case DEVICE_BUTTON_MENU:
	    case DEVICE_ARROW_LEFT:
		return 1;
	    case DEVICE_ARROW_UP:
	    case DEVICE_ARROW_RIGHT:
	    case DEVICE_ARROW_DOWN:
	    case DEVICE_WHEEL_BUTTON:
	    case DEVICE_BUTTON_JUMP:
		return 1;
	    case DEVICE_MULTIPLE_WHEEL:
		return (data);
	    case DEVICE_WHEEL_PAGE_UP:
	    case DEVICE_WHEEL_PAGE_DOWN:
		return 1;
	    default:
	    }
	default:
	}
	return 1;
    }


    /**
     * EVENT_KEY_HELD and EVENT_KEY_META are not counted as key events here, although isUIEvent
     * accepts EVENT_KEY_HELD.
     */
    public boolean isKeyEvent() {
	switch (type) {
	case EVENT_KEY_UP:
	case EVENT_KEY_DOWN:
	case EVENT_KEY_REPEAT:
	    return true;
	default:
	}
	return false;
    }


    /**
     * The modifier mask must equal NONE or MENU_BUTTON exactly. A menu-button press with
     * CAPS|MENU_BUTTON (0x11) returns false.
     */
    public boolean isMenuEvent() {
	switch (type) {
	case EVENT_WIDGET_DOWN:
	case EVENT_WIDGET_UP:
	    if (what == DEVICE_BUTTON_MENU) {
		if (modifiers == EVENT_MODIFIER_NONE ||
		    modifiers == EVENT_MODIFIER_MENU_BUTTON) {
		    return true;
		}
	    }
	default:
	}
	return false;
    }


    /**
     * Covers widget and key down, up, held and repeat events plus shortcuts; EVENT_KEY_META is
     * excluded.
     */
    public boolean isUIEvent() {
	switch (type) {
	case EVENT_WIDGET_DOWN:
	case EVENT_WIDGET_UP:
	case EVENT_WIDGET_HELD:
	case EVENT_KEY_DOWN:
	case EVENT_KEY_UP:
	case EVENT_KEY_REPEAT:
	case EVENT_KEY_HELD:
	case EVENT_SHORTCUT:
	return true;
	}
	return false;
    }


    /**
     * Builds a modifier string, a type label and a what label, then prints one line unless
     * compress or the filter suppresses it. With compress true, frequent types (POWER,
     * SIGNAL_STRENGTH, PERIODIC_PULSE, NETWORK_ACTIVITY, WINDOW_PAINT, TIMER, ALARM, MINUTE_TICK)
     * return before anything is printed or counted.
     */
    public void debugPrint(String header, String trailer, boolean compress) {
	String modStr = "";
	String typeStr = "";
	String whatStr = "";

	if (EVENT_MODIFIER_CAPS == (modifiers & EVENT_MODIFIER_CAPS))
	    modStr += "CAPS|";
	if (EVENT_MODIFIER_ALT == (modifiers & EVENT_MODIFIER_ALT))
	    modStr += "ALT|";
	if (EVENT_MODIFIER_SYM == (modifiers & EVENT_MODIFIER_SYM))
	    modStr += "SYM|";
	if (EVENT_MODIFIER_BACK_BUTTON ==
		    (modifiers & EVENT_MODIFIER_BACK_BUTTON))
	    modStr += "BACK_BUTTON|";
	if (EVENT_MODIFIER_MENU_BUTTON ==
   		(modifiers & EVENT_MODIFIER_MENU_BUTTON))
	    modStr += "MENU_BUTTON|";
	if (EVENT_MODIFIER_JUMP_BUTTON ==
   		(modifiers & EVENT_MODIFIER_JUMP_BUTTON))
	    modStr += "JUMP_BUTTON|";

	// Drops the separator left after the last name, so "CAPS|ALT|" becomes "CAPS|ALT".
	if (modStr.length() > 0 && modStr.charAt(modStr.length() - 1) == '|')
	    modStr = modStr.substring(0, modStr.length() - 1);

	// Labels are padded on the left to a common width of 17 characters so the columns line up from
	// line to line.
	switch (type) {
	case EVENT_SHORTCUT:
	    typeStr = "         SHORTCUT";
	    break;
	case EVENT_KEY_UP:
	    typeStr = "           KEY_UP";
	    break;
	case EVENT_KEY_DOWN:
	    typeStr = "         KEY_DOWN";
	    break;
	case EVENT_KEY_REPEAT:
	    typeStr = "       KEY_REPEAT";
	    break;
	case EVENT_KEY_META:
	    typeStr = "         KEY_META";
	    break;
	case EVENT_WIDGET_UP:
	    typeStr = "        WIDGET_UP";
	    break;
	case EVENT_WIDGET_DOWN:
	    typeStr = "      WIDGET_DOWN";
	    break;
	case EVENT_WIDGET_HELD:
	    typeStr = "      WIDGET_HELD";
	    break;
	case EVENT_POWER_SWITCH_UP:
	    typeStr = "  POWER_SWITCH_UP";
	    break;
	case EVENT_POWER_SWITCH_DOWN:
	    typeStr = "POWER_SWITCH_DOWN";
	    break;
	case EVENT_POWER_ON:
	    typeStr = "         POWER_ON";
	    break;
	case EVENT_POWER:
	    if (compress) return;
	    typeStr = "            POWER";
	    break;
	case EVENT_SIGNAL_STRENGTH:
	    if (compress) return;
	    typeStr = "  SIGNAL_STRENGTH";
	    break;
	case EVENT_PERIODIC_PULSE:
	    if (compress) return;
	    typeStr = "   PERIODIC_PULSE";
	    break;
	case EVENT_NETWORK_ACTIVITY:
	    if (compress) return;
	    typeStr = " NETWORK_ACTIVITY";
	    break;
	case EVENT_WINDOW_PAINT:
	    if (compress) return;
	    typeStr = "     WINDOW_PAINT";
	    break;
	case EVENT_MENU_SHOWN:
	    typeStr = "       MENU_SHOWN";
	    break;
	case EVENT_MENU_HIDDEN:
	    typeStr = "      MENU_HIDDEN";
	    break;
	case EVENT_USB_STATUS:
	    typeStr = "       USB_STATUS";
	    break;
	case EVENT_HEADSET_STATUS:
	    typeStr = "   HEADSET_STATUS";
	    break;
	case EVENT_HINGE_CHANGED:
	    typeStr = "    HINGE_CHANGED";
	    break;
	case EVENT_CAMERA_STATUS:
	    typeStr = "    CAMERA_STATUS";
	    break;
	case EVENT_TIMER:
	    if (compress) return;
	    typeStr = "            TIMER";
	    break;
	case EVENT_ALARM:
	    if (compress) return;
	    typeStr = "            ALARM";
	    break;
	case EVENT_MINUTE_TICK:
	    if (compress) return;
	    typeStr = "      MINUTE_TICK";
	    break;
	default:
	    // Unknown types print their numeric code, so every type that is not suppressed gets a
	    // non-empty label.
	    typeStr = "       " + Integer.toString(type);
	}

	switch (type) {
	case EVENT_KEY_DOWN:
	case EVENT_KEY_REPEAT:
	case EVENT_KEY_UP:
	    // Shows what as a character and adds data after a colon when the two differ; what 'a' with
	    // data 'A' prints "a:A".
	    if (what == data)
		whatStr = "             " + (char) what;
            else
		whatStr = "           " + (char) what + ':' + (char) data;
	    break;
	case EVENT_SHORTCUT:
	    // A few shortcut codes get a name; any other code prints as its character.
	    whatStr += "             ";
	    // shortcut key codes
	    switch (what) {
	    case 8:
		whatStr += "DISCARD_KEY";
		break;
	    case 2:
		whatStr += "BACK";
		break;
	    case 13:
		whatStr += "RETURN_KEY";
		break;
	    case 3:
		whatStr += "ARROW_LEFT";
		break;
	    case 4:
		whatStr += "ARROW_RIGHT";
		break;
	    default:
		whatStr += (char) what;
	    }
            break;
	case EVENT_KEY_META:
	    switch (what) {
	    case DEVICE_META_CAPS:
		whatStr = "          CAPS";
		break;
	    case DEVICE_META_ALT:
		whatStr = "           ALT";
		break;
	    case DEVICE_META_NONE:
		whatStr = "          NONE";
		break;
	    case DEVICE_META_ALT_LOCKED:
		whatStr = "    ALT_LOCKED";
		break;
	    case DEVICE_META_CAPS_LOCKED:
		whatStr = "   CAPS_LOCKED";
		break;
	    default:
		whatStr = "       UNKNOWN";
		break;
	    }
	    break;
	case EVENT_WIDGET_UP:
	case EVENT_WIDGET_DOWN:
	case EVENT_WIDGET_HELD:
	    switch (what) {
	    case DEVICE_WHEEL:
		whatStr = "         WHEEL";
		break;
	    case DEVICE_WHEEL_BUTTON:
		whatStr = "  WHEEL_BUTTON";
		break;
	    case DEVICE_BUTTON_BACK:
		whatStr = "   BUTTON_BACK";
		break;
	    case DEVICE_BUTTON_MENU:
		whatStr = "   BUTTON_MENU";
		break;
	    case DEVICE_ARROW_LEFT:
		whatStr = "    ARROW_LEFT";
		break;
	    case DEVICE_ARROW_RIGHT:
		whatStr = "   ARROW_RIGHT";
		break;
	    case DEVICE_ARROW_UP:
		whatStr = "      ARROW_UP";
		break;
	    case DEVICE_ARROW_DOWN:
		whatStr = "    ARROW_DOWN";
		break;
	    case DEVICE_BUTTON_JUMP:
		whatStr = "   BUTTON_JUMP";
		break;
	    case DEVICE_MULTIPLE_WHEEL:
		whatStr = "MULTIPLE_WHEEL";
		break;
	    case DEVICE_WHEEL_PAGE_UP:
		whatStr = "       PAGE_UP";
		break;
	    case DEVICE_WHEEL_PAGE_DOWN:
		whatStr = "     PAGE_DOWN";
		break;
	    // An unlisted widget what leaves the what label empty.
	    default:
		break;
	    }
	    break;
	case EVENT_HINGE_CHANGED:
	    switch (what) {
	    case WHAT_HINGE_OPENED:
		whatStr = "        OPENED";
		break;
	    case WHAT_HINGE_CLOSED:
		whatStr = "        CLOSED";
		break;
	    default:
		break;
	    }
	    break;
        default:
	}
	if (typeStr.length() > 0) {
	    boolean print = true;

	    // with the filter on, only the listed event types are printed
	    if (sDebugPrintFilterOn) {
		print = false;
		int size = sDebugPrintFilter.size();
		for (int i = 0; i < size && !print; i++) {
		    Integer value =
			(Integer) sDebugPrintFilter.elementAt(i);
		    if (value.intValue() == type)
			print = true;
		}
	    }
	    
	    if (!print) {
		return;
	    }

	    // The printed line holds the running count, the type label, the what label, the modifiers,
	    // data and timestamp. sDebugPrintCount advances only for lines that pass the filter.
	    if (header != null)
		DEBUG.p(header);
	    if (modStr != "")
		DEBUG.p(Integer.toString(sDebugPrintCount++) + ' ' +
			typeStr + '(' + whatStr + ", " +
			"[" + modStr + ']' + ", " + data + ")   " +
			Integer.toString(timestamp));
	    else
		DEBUG.p(Integer.toString(sDebugPrintCount++) + ' ' +
			typeStr + '(' + whatStr + ", " + data + ")   " +
			Integer.toString(timestamp));
	    if (trailer != null)
		DEBUG.p(trailer);
	}
    }


    /**
     * Compresses by default, so the frequent event types listed above are not printed.
     */
    public void debugPrint() {
	debugPrint(null, null, true);
    }


    public void debugPrint(String header, String trailer) {
	debugPrint(header, trailer, true);
    }


    /**
     * Adding a type does not switch filtering on, which needs debugPrintFilter(true); a type added
     * twice is stored twice.
     */
    public static void debugPrintFilterAdd(int eventType) {
	sDebugPrintFilter.addElement(new Integer(eventType));
    }

    public static void debugPrintFilter(boolean on) {
	sDebugPrintFilterOn = on;
    }

    public static void debugPrintFilterRemoveAll() {
	sDebugPrintFilter.removeAllElements();
    }

    /**
     * These statics are shared by all events, so the filter and the count are global to every
     * debugPrint call.
     */
    private static int sDebugPrintCount = 0;
    private static Vector sDebugPrintFilter = new Vector();
    private static boolean sDebugPrintFilterOn = false;

    private final void initSent() {
	sent = false;
    }

    /**
     * Primary constructor; every other constructor except the copy constructor delegates here.
     */
    public Event(Listener to, int type_, int what_, int data_,
	    	 int modifiers_, int timestamp_, Object arg) {
	initSent();
	target = to;
	type = type_;
	what = what_;
	data = data_;
	modifiers = modifiers_;
	timestamp = timestamp_;
	argument = arg;
    }

    /**
     * The timestamp is taken at construction, not when the event is sent.
     */
    public Event(Listener to, int type_, int what_, int data_, Object arg){
	this(to, type_, what_, data_, 0, Hardware.getSystemTime(), arg);
    }

    public Event(Listener to, int type_, int what_, int data_, int modifiers_){
	this(to, type_, what_, data_, modifiers_, Hardware.getSystemTime(),
	    null);
    }

    public Event(int type_, int what_, int data_, Object arg){
	this(null, type_, what_, data_, 0, Hardware.getSystemTime(), arg);
    }


    public Event(int type_, int what_, int data_) {
	this(null, type_, what_, data_, 0, Hardware.getSystemTime(), null);
    }

    public Event(int type_, int what_) {
	this(null, type_ ,what_, 0, 0, Hardware.getSystemTime(), null);
    }

    public Event(int type_) {
	this(null, type_, 0, 0, 0, Hardware.getSystemTime(), null);
    }

    public Event(Listener to, int type_, int what_, int data_) {
	this(to, type_, what_, data_, 0, Hardware.getSystemTime(), null);
    }

    public Event(Listener to, int type_, int what_) {
	this(to, type_, what_, 0, 0, Hardware.getSystemTime(), null);
    }

    public Event(Listener to, int type_) {
	this(to, type_, 0, 0, 0, Hardware.getSystemTime(), null);
    }

    /**
     * Copies the target and all public fields, including the argument reference, but starts with
     * sent cleared and with no links.
     */
    public Event(Event event) {
	initSent();
	type = event.type;
	what = event.what;
	data = event.data;
	modifiers = event.modifiers;
	timestamp = event.timestamp;
	argument = event.argument;
	target = event.target;
    }

}
