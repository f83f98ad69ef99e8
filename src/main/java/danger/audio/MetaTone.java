/*
 * Holds the static table behind Meta. Each entry ties a meta id to a ToneGallery resource id and
 * keeps that id's original value for restoring and unmuting. It also carries the resolved Tone, a
 * muted flag and class flags. Meta.initialize resolves each entry and caches its array index by
 * id, so every entry's position matters to that cache, and entries are changed in place
 * afterwards.
 */
package danger.audio;

final class MetaTone
{
    /**
     * The meta id; setIDFromResourceID writes back the same id it looked the entry up by.
     */
    int mID;
    /**
     * The current resource id: 0 when muted, otherwise the original or one set by
     * Meta.setToneToID.
     */
    int mToneID;
    int mOriginalToneID;
    /**
     * Null until initialize resolves it, and null again when muted or when a lookup fails.
     */
    Tone mTone;
    boolean mMuted;
    /**
     * Class flags read by Meta.getMetaClassFromID; only the ring-type entries set them, to 1 or 2.
     */
    int mClass;
	
    // Terminated by a null entry
    final static MetaTone mMetaNoise[] = {
        new MetaTone(Meta.BEEP_COMMAND_ACCEPTED, 	-110),
        new MetaTone(Meta.BEEP_COMMAND_REJECTED, 	-109),
        new MetaTone(Meta.BEEP_ACTION_SUCCESS, 		-122),
        new MetaTone(Meta.BEEP_ACTION_FAIL, 		-121),
        new MetaTone(Meta.BEEP_STARTUP_SOUND, 		-122),
		
        new MetaTone(Meta.SCROLL_LIMIT, 		-119),
        new MetaTone(Meta.SCROLL_WHEEL_UP, 		-118),
        new MetaTone(Meta.SCROLL_WHEEL_DOWN, 		-117),
		
        new MetaTone(Meta.FEEDBACK_WHEEL_BUTTON, 	-108),
        new MetaTone(Meta.FEEDBACK_MENU_BUTTON, 	-107),
        new MetaTone(Meta.FEEDBACK_JUMP_BUTTON, 	-106),
        new MetaTone(Meta.FEEDBACK_BACK_BUTTON, 	-105),
		
        new MetaTone(Meta.FEEDBACK_KEY_ONCE, 		-135),
        new MetaTone(Meta.FEEDBACK_KEY_REPEAT, 		-136),
        new MetaTone(Meta.FEEDBACK_SPACE_KEY_ONCE, 	-135),
        new MetaTone(Meta.FEEDBACK_SPACE_KEY_REPEAT, 	-136),
        new MetaTone(Meta.FEEDBACK_DELETE_KEY_ONCE, 	-135),
        new MetaTone(Meta.FEEDBACK_DELETE_KEY_REPEAT, 	-136),
        new MetaTone(Meta.FEEDBACK_RETURN_KEY_ONCE, 	-135),
        new MetaTone(Meta.FEEDBACK_RETURN_KEY_REPEAT,  	-136),
		
        new MetaTone(Meta.FEEDBACK_PAGE_UP, 		-137),
        new MetaTone(Meta.FEEDBACK_PAGE_DOWN, 		-138),
        new MetaTone(Meta.FEEDBACK_AUTO_REPLACE, 	-140),
        new MetaTone(Meta.FEEDBACK_AUTO_CAP, 		-140),
        new MetaTone(Meta.FEEDBACK_PROFILE_VOL, 	-155),
		
        new MetaTone(Meta.FEEDBACK_NETWORK_X,		-156),
        new MetaTone(Meta.FEEDBACK_NETWORK_PHONEONLY, 	-157),
        new MetaTone(Meta.FEEDBACK_NETWORK_1, 		-158),
        new MetaTone(Meta.FEEDBACK_NETWORK_2, 		-159),
        new MetaTone(Meta.FEEDBACK_NETWORK_3, 		-160),
        new MetaTone(Meta.FEEDBACK_NETWORK_G, 		-161),
		
        new MetaTone(Meta.JUMP_TO_CHOOSER, 		-120),
        new MetaTone(Meta.JUMP_SHORTCUT, 		-144),
		
        new MetaTone(Meta.DELETE_ITEM, 			-139),
        new MetaTone(Meta.DELETE_TRASH, 		-154),
		
        new MetaTone(Meta.USB_CONNECTED, 		-129),
        new MetaTone(Meta.USB_DISCONNECTED, 		-130),
		
        new MetaTone(Meta.CHARGER_CONNECTED, 		-126),
        new MetaTone(Meta.CHARGER_DISCONNECTED, 	-127),
        new MetaTone(Meta.LOW_BATTERY, 			-128),
        new MetaTone(Meta.BATTERY_FAILURE_IMMINENT, 	-149),  
		
        new MetaTone(Meta.LID_OPEN, 			-112),
        new MetaTone(Meta.LID_CLOSE, 			-111),
		
        new MetaTone(Meta.CALL_BUSY, 			-153),
        new MetaTone(Meta.CALL_WAITING, 		-145),
        new MetaTone(Meta.CALL_ENDED, 			-147),
        new MetaTone(Meta.ATTEMPT_CALL, 		-146),
        new MetaTone(Meta.CALL_DROPPED, 		-148),
        new MetaTone(Meta.CALL_REORDER, 		-162),
		
        new MetaTone(Meta.MENU_ACTIVATION, 		-113),
        new MetaTone(Meta.MENU_DISMISS, 		-114),
		
        new MetaTone(Meta.MENU_SHORTCUT, 		-123),
		
        new MetaTone(Meta.DEFAULT_FOREGROUND, 		-253, 		1),
        new MetaTone(Meta.DEFAULT_BACKGROUND, 		-200, 		2),
		
        new MetaTone(Meta.SYSTEM_FOREGROUND, 		-142, 			1),
        new MetaTone(Meta.SYSTEM_BACKGROUND, 		-143, 		2),
        new MetaTone(Meta.DEFAULT_SMS_RING, 		-151, 	1),
        null
    };
	
    /**
     * Starts with the current and original resource ids equal, no tone and not muted.
     */
    MetaTone(int ID, int ToneID, int ClassFlags)
    {
        mID = ID;
        mToneID = ToneID;
        mOriginalToneID = ToneID;
        mClass = ClassFlags;
        mTone = null;
        mMuted = false;
    }
	
    /**
     * Entries without class flags get 0.
     */
    MetaTone(int ID, int ToneID)
    {
        this(ID, ToneID, 0);
    }
}
