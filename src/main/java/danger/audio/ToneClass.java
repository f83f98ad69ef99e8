/*
 * Defines bit flags that classify a tone and maps a combination of them to a volume class.
 * toVolumeClass checks the bits in a fixed priority order, and the first bit that matches decides
 * the result.
 */
package danger.audio;

public class ToneClass {

    public static final int NONE = 0;

    public static final int FOREGROUND = 1;
    public static final int BACKGROUND = 2;
    public static final int SYSTEM = 4;
    public static final int CUSTOM = 8;
    public static final int KEY = 16;

    public static final int UNMUTABLE = 32;
    public static final int ON_PHONE = 64;
    public static final int BACKGROUND_SYSTEM = 128;
    public static final int FOREGROUND_SYSTEM = 256;
    /**
     * 265 is FOREGROUND_SYSTEM | CUSTOM | FOREGROUND (256 + 8 + 1), and BACKGROUND_DEFAULT below
     * is BACKGROUND_SYSTEM | CUSTOM | BACKGROUND (128 + 8 + 2).
     */
    public static final int FOREGROUND_DEFAULT = 265;
    public static final int BACKGROUND_DEFAULT = 138;
    public static final int ON_PHONE_ONLY = 512;

    public static final int HIDDEN = 32768;


    public static final int ALL = 0xffffffff;

    /** maps a tone class to the volume class it is played with **/
    public static int toVolumeClass(int toneClass) {
        // Order matters: UNMUTABLE wins over everything, so ALL gives 0. FOREGROUND_DEFAULT (265)
        // gives 1 through its CUSTOM bit. NONE, ON_PHONE or HIDDEN alone match nothing, get logged
        // and return 1.
        if ((toneClass & ToneClass.UNMUTABLE) != 0) {
            return 0;
        }
        if ((toneClass & ToneClass.CUSTOM) != 0) {
            return 1;
        }
        if ((toneClass & ToneClass.FOREGROUND) != 0) {
            return 1;
        }
        if ((toneClass & ToneClass.FOREGROUND_SYSTEM) != 0) {
            return 1;
        }
        if ((toneClass & ToneClass.BACKGROUND_SYSTEM) != 0) {
            return 2;
        }
        if ((toneClass & ToneClass.BACKGROUND) != 0) {
            return 2;
        }
        if ((toneClass & ToneClass.SYSTEM) != 0) {
            return 4;
        }
        if ((toneClass & ToneClass.KEY) != 0) {
            return 5;
        }

        Tools.debugPrint (0, 
            "AUDIO:ToneClass.toVolumeClass can't find class " + toneClass);

        return 1;
    }
}
