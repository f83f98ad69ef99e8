package danger.audio;

/**
    Used to filter out certain types of tones
**/
public interface ToneFilter {

    /** bit-flag for no filters **/
    public static final int NONE = 0x0000;

    /** bit-flag to filter a tone
        that is intended to be a sound only */
    public static final int SOUND = 0x0001;

    /** bit-flag to filter a tone 
        that is intended to be a buzzer **/
    public static final int BUZZER = 0x0002;

    /** bit-flag to filter a tone
        that is intended to be a flash **/
    public static final int FLASHER = 0x0004;

    /** bit-flag for all filters **/
    public static final int ALL =
        (SOUND | BUZZER | FLASHER);
}
