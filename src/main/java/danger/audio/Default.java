/*
 * Holds the default profile name and default volume levels. Most levels are FULL (100), SYSTEM and
 * KEYS are 40, and DTMF is 15.
 */
package danger.audio;

public interface Default
{
    public static final String PROFILE = ProfileGalleryList.PROFILE_NORMAL;

    interface Volume
    {
        public static final int DTMF = 15;

        public static final int FULL = 100;
        public static final int MASTER = FULL;
        public static final int APPS = FULL;

        public static final int SYSTEM = 40;
        public static final int KEYS = 40;
        public static final int PHONE = FULL;
        public static final int BUZZER = FULL;
        public static final int FLASHER = FULL;
        public static final int FOREGROUND = FULL;
        public static final int BACKGROUND = FULL;
    }
}
