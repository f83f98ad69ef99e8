package danger.ui;

import danger.app.Event;

/**
 * Helpers for keyboard shortcuts: building the label that presents a
 * shortcut to the user, normalizing shortcut characters and finding the
 * shortcut that corresponds to an event.
 *
 * <p>Besides ordinary characters, the following constants name special
 * keys:</p>
 *
 * <table class="reference" border="0" cellspacing="0" cellpadding="8"
 * width="100%">
 *   <tr><th>Constant:</th><th>Meaning:</th></tr>
 *   <tr><td><code>LABEL_ONLY</code></td><td>Don't display a shortcut</td></tr>
 *   <tr><td><code>BACK_BUTTON</code></td><td>Display the back button</td></tr>
 *   <tr><td><code>RETURN_KEY</code></td><td>Corresponds to the <i>enter</i> key</td></tr>
 *   <tr><td><code>DISCARD_KEY</code></td><td>Corresponds to the <i>discard line</i> key</td></tr>
 *   <tr><td><code>ARROW_UP</code></td><td>Corresponds to the <b>Up</b> key</td></tr>
 *   <tr><td><code>ARROW_DOWN</code></td><td>Corresponds to the <b>Down</b> key</td></tr>
 *   <tr><td><code>ARROW_LEFT</code></td><td>Corresponds to the <b>Left</b> key</td></tr>
 *   <tr><td><code>ARROW_RIGHT</code></td><td>Corresponds to the <b>Right</b> key</td></tr>
 *   <tr><td><code>WHEEL</code></td><td>Corresponds to the wheel</td></tr>
 * </table>
 *
 * <p>Modifiers are passed separately from the shortcut character, as a bit
 * mask of the following constants:</p>
 *
 * <table class="reference" border="0" cellspacing="0" cellpadding="8"
 * width="100%">
 *   <tr><th>Constant:</th><th>Underlying Key:</th></tr>
 *   <tr><td><code>MODIFIER_MENU</code></td><td>command</td></tr>
 *   <tr><td><code>MODIFIER_SHIFT</code></td><td>shift</td></tr>
 *   <tr><td><code>MODIFIER_ALT</code></td><td>alt</td></tr>
 * </table>
 */
public final class Shortcut {

    /**
     * A constant indicating that there is no shortcut.
     * The value of the constant is 0.
     */
    public static final char NONE = 0;

    /**
     * A constant indicating that a label should appear without the usual border
     * and without a shortcut to the right of a label.
     * The value of the constant is 1.
     */
    public static final char LABEL_ONLY = 1;

    /**
     * A constant representing the <i>back</i> button.
     * The value of the constant is 2.
     */
    public static final char BACK_BUTTON = 2;

    /**
     * A constant representing the character code of the <b>Left Arrow</b>
     * button on the keyboard.
     * The value of the constant is 3.
     */
    public static final char ARROW_LEFT = 3;

    /**
     * A constant representing the character code of the <b>Right Arrow</b>
     * button on the keyboard.
     * The value of the constant is 4.
     */
    public static final char ARROW_RIGHT = 4;

    /**
     * A constant representing the character code of the <b>Down Arrow</b>
     * button on the keyboard.
     * The value of the constant is 5.
     */
    public static final char ARROW_DOWN = 5;

    /**
     * A constant representing the character code of the <b>Up Arrow</b>
     * button on the keyboard.
     * The value of the constant is 6.
     */
    public static final char ARROW_UP = 6;

    /**
     * A constant representing the character code of the <i>Wheel</i> button on
     * the keyboard.
     * The value of the constant is 7.
     */
    public static final char WHEEL = 7;

    /**
     * A constant representing the character code of the return button on the
     * keyboard.
     * The value of the constant is 13.
     */
    public static final char RETURN_KEY = 13;

    /**
     * A constant representing the character code of the <i>discard line</i>
     * button on the keyboard.
     * The value of the constant is 8.
     */
    public static final char DISCARD_KEY = 8;

    /**
     * A constant representing the command key's modifier value.
     */
    public static final char MODIFIER_MENU = 1;

    /**
     * A constant representing the shift key's modifier value.
     */
    public static final char MODIFIER_SHIFT = 2;


    /**
     * A constant representing the alt key's modifier value.
     */
    public static final char MODIFIER_ALT = 4;

    /**
     * The maximum value a cached shortcut character may be.
     */
    private static final int MAX_SHORTCUT = 'z';

    /**
     * Cache of <code>String</code> objects corresponding to shortcut
     * characters and their modifiers, using an indexing scheme of
     * <code>(character * 2) + hasMenuModifier</code>.
     */
    private static final String[] CACHED_SHORTCUT_STRINGS =
        new String[(MAX_SHORTCUT + 1) * 2];

    /*
     * Not instantiable.
     */
    private Shortcut() {}


    /**
     * Constructs a presentable shortcut representation given a shortcut
     * character and modifiers.
     * Note that this method takes a parameter to indicate if a menu modifier
     * is needed, thus you can indicate if the shortcut is from a menu or
     * somewhere else.
     * @param shortcut the character with which to create the shortcut
     *                 representation.  Note that plus (<b>+</b>) is not
     *                 used a separator of modifiers.
     * @param hasMenuModifier <code>true</code> if the shortcut is from a menu
     *                         <code>false</code> otherwise.
     *                         Consequently, it is possible to specify the same
     *                         shortcut with a menu and a different one with
     *                         two different calls to this method.
     * @return a <code>String</code> form of the shortcut to present to the
     *              end-user
     * @see #makeShortcutLabel(char, int)
     */
    public static final String makeShortcutLabel(
        char shortcut, boolean hasMenuModifier)
    {
        // Only the menu bit is ever set here, so these labels never carry shift or alt and are
        // always cacheable when the character is at most 'z'.
        return makeShortcutLabel(shortcut, hasMenuModifier ? MODIFIER_MENU: 0);
    }

    /**
     * Constructs a presentable shortcut representation given a shortcut
     * character and modifiers.
     * @param shortcut the character with which to create the shortcut
     *                 representation.  Ordinary characters are shown in
     *                 upper case and special keys are shown as font glyphs.
     *                 Note that plus (<b>+</b>) is not used a separator of
     *                 modifiers.
     * @param modifiers the modifiers preceding the shortcut character.
     * @return a <code>String</code> form of the shortcut to present to the
     *              end-user
     */
    public static final String makeShortcutLabel(
        char shortcut, int modifiers)
    {
        // Check for the special none case
        if (shortcut == Shortcut.NONE) {
            // NONE yields an empty label and is never cached or looked up.
            return "";
        }
        // Check if the menu modifier is specified
        final boolean hasMenuModifier = (modifiers & MODIFIER_MENU) != 0;
        // First check if we have the String object for this already cached
        final int shortcutStringCacheIndex = (shortcut * 2) +
            (hasMenuModifier? 1: 0);
        // Only cache shortcuts up to MAX_SHORTCUT without shift or alt
        final boolean isCacheable = (shortcut <= MAX_SHORTCUT) &&
            (modifiers & (MODIFIER_SHIFT | MODIFIER_ALT)) == 0;
        // Slots are (character * 2) plus 1 when the menu bit is set; for example 'A' (65) uses
        // index 130 without the menu modifier and 131 with it. Shift or alt labels are built fresh
        // on every call because the index has no room for those bits.
        String shortcutString = isCacheable?
            CACHED_SHORTCUT_STRINGS[shortcutStringCacheIndex]: null;
        // If the cache does not have it, then create the String object and
        // cache it for future use
        if (shortcutString == null) {
            // Create either the Font glyph corresponding to the shortcut
            // or the uppercase character.
            final char glyph;
            // Special keys map to private-use glyphs that only the platform font can draw; any
            // other character is shown in upper case, so 'q' and 'Q' give the same visible label.
            switch (shortcut) {
                case BACK_BUTTON:
                    glyph = '\uF005';
                    break;
                case ARROW_LEFT:
                    glyph = '\uF00B';
                    break;
                case ARROW_RIGHT:
                    glyph = '\uF00C';
                    break;
                case ARROW_DOWN:
                    glyph = '\uF00D';
                    break;
                case ARROW_UP:
                    glyph = '\uF004';
                    break;
                case WHEEL:
                    glyph = '\uF00A';
                    break;
                case RETURN_KEY:
                    glyph = '\uF001';
                    break;
                case DISCARD_KEY:
                    glyph = '\uF002';
                    break;
                default:
                    glyph = Character.toUpperCase(shortcut);
                    break;
            }
            // With no modifiers the label is the glyph alone, with no leading prefix or space.
            if (modifiers == 0) {
                shortcutString = String.valueOf(glyph);
            }
            else {
                // The shortcut with one or more modifiers
                StringBuffer buffer = new StringBuffer(5);
                if (hasMenuModifier) {
                    buffer.append('\uF007');
                }
                if ((modifiers & MODIFIER_SHIFT) != 0) {
                    buffer.append('\uF009');
                }
                if ((modifiers & MODIFIER_ALT) != 0) {
                    buffer.append('\uF003');
                }
                // Separate Font glyphs from normal glyphs with a space
                buffer.append(' ');
                // The key glyph is always the last character, after the separating space.
                buffer.append(glyph);
                shortcutString = buffer.toString();
            }
            // Cache the String object now that it is constructed
            if (isCacheable) {
                // Do shallow copy compression if the String without the menu
                // modifier exists already in the cache
                if (hasMenuModifier) {
                    // So if the menu modifier is requested, we only need to
                    // copy the shallow copy if the substring that does not
                    // include the menu modifier has already been constructed
                    if (CACHED_SHORTCUT_STRINGS[shortcutStringCacheIndex - 1] != null) {
                        // A menu label is one prefix glyph longer than the same label without it,
                        // so dropping its first two characters (prefix and space) leaves just the
                        // glyph. The slot without the menu bit is overwritten only when it is
                        // already filled, which lets both slots hold text drawn from one string.
                        CACHED_SHORTCUT_STRINGS[shortcutStringCacheIndex - 1] =
                            shortcutString.substring(2);
                    }
                }
                else {
                    //else so if the shallow substring is constructed, we use
                    // it instead of the newly constructed one.
                    String shallowCopy = CACHED_SHORTCUT_STRINGS[
                        shortcutStringCacheIndex + 1];
                    // When the menu form is already cached, the plain form is taken from it by
                    // dropping the two leading characters, and the newly built string is
                    // discarded.
                    if (shallowCopy != null) {
                        // Get the shallow copy and garbage collect the deep
                        shortcutString = shallowCopy.substring(2);
                    }
                }
                // Now add the string into the cache
                CACHED_SHORTCUT_STRINGS[shortcutStringCacheIndex] =
                    shortcutString;
            }
        }
        // Repeated calls with a cacheable shortcut return the same String instance for each slot.
        return shortcutString;
    }

    /**
     * Constructs a presentable shortcut representation given a shortcut
     * character.  Only use this one when the shortcut value does not
     * originate from a menu, then you only have to pass in a character and
     * not indicate whether it is in a menu.
     * @param shortcut the character with which to create the shortcut
     *                 representation.
     * @return a <code>String</code> form of the shortcut to present to the
     *              end-user
     * @see #makeShortcutLabel(char, boolean)
     * @see #validateShortcut(char)
     */
    public static final String makeShortcutLabel(char shortcut)
    {
        // Check for the special none case
        if (shortcut == Shortcut.NONE) {
            // NONE yields an empty label even before the menu choice is made.
            return "";
        }
        // Determine if the shortcut is a simple glyph or a virtual key
        // If it is not a virtual key, then show it as if it is from a menu
        switch (shortcut) {
            // Virtual keys get no menu prefix; every other character is labelled as a menu
            // shortcut.
            case ARROW_LEFT:
            case ARROW_RIGHT:
            case ARROW_DOWN:
            case ARROW_UP:
            case WHEEL:
            case RETURN_KEY:
            case DISCARD_KEY:
            case BACK_BUTTON:
                return makeShortcutLabel(shortcut, false);
            default:
                return makeShortcutLabel(shortcut, true);
        }
    }

    /**
     * Normalizes a shortcut value by converting it to upper case.
     * @param shortcut the candidate shortcut value that is to be validated.
     * @return a validated <code>char</code> representation of the shortcut
     *              value.
     */
    public static final char validateShortcut(char shortcut)
    {
        // Upper-casing matches the case used by getShortcutForEvent, so stored shortcuts compare
        // equal to those derived from key events.
        return Character.toUpperCase(shortcut);
    }

    /**
     * Returns the shortcut constant used to identify the <code>Event</code>
     * object got passed as a parameter to this method.
     * @param event the event object that may or may not correspond to a
     *              shortcut.
     * @return the character representing the actual shortcut value or
     *              <code>Shortcut.NONE</code> If the event is not a UI
     *              event.
     */
    public static final char getShortcutForEvent(Event event)
    {
        // Determine what shortcut corresponds to the event
        if (!event.isUIEvent()) {
            // Events that are not UI events never correspond to a shortcut.
            return Shortcut.NONE;
        }
        // Negative event codes name special buttons and are turned into the small shortcut
        // constants; positive codes are character codes.
        switch (event.what) {
            case -3:
                return BACK_BUTTON;
            case -8:
                return ARROW_DOWN;
            case -6:
                return ARROW_UP;
            case -5:
                return ARROW_LEFT;
            case -7:
                return ARROW_RIGHT;
            case -1:
                return WHEEL;
            // Discard (8) and return (13) already equal DISCARD_KEY and RETURN_KEY, so they pass
            // through without the upper-casing applied below.
            case 8:
            case 13:
                return (char)event.what;
            default:
                // Upper-casing makes events match labels and shortcuts normalized with
                // validateShortcut.
                return Character.toUpperCase((char)event.what);
        }
    }

}
