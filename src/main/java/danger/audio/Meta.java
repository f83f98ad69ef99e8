/*
 * Maps a fixed set of UI and system sound events (meta ids, each a small offset above a common
 * base) onto tones from ToneGallery, and plays, stops, mutes or reassigns them by id. initialize
 * walks the MetaTone table and fills a cache from id offset to table index. pGetMetaTone uses that
 * cache for every lookup, so initialize must run before any other call. getToneFromID resolves
 * meta ids through the table and passes any other id straight to ToneGallery, so most play, stop
 * and query methods accept either kind of id. Muting and reassignment change the shared MetaTone
 * entries in place, so every later caller sees their effect.
 */
package danger.audio;

import danger.util.DEBUG;

public class Meta
{
    
    /**
     * Meta ids are BASE plus a small offset, and the offset indexes sCacheMetaToneIndex, so every
     * id must stay below LAST.
     */
    private static final int BASE  = ( 0x70000000 );
    private static final int FIRST = BASE;	
	/**
	 * play returns at once for id 0, and createDefaultToneID returns 0 when no class bit matches.
	 */
	public static final int INVALID = 0;
    // Beeps
    public static final int BEEP_COMMAND_ACCEPTED	= BASE + 0x1;
    /**
     * Same value as BEEP_COMMAND_ACCEPTED, so both names select one table entry.
     */
    public static final int BEEP_COMMAND_ACCECPTED = BEEP_COMMAND_ACCEPTED;
    public static final int BEEP_COMMAND_REJECTED   = BASE + 0x2;
    public static final int BEEP_ACTION_SUCCESS 	= BASE + 0x3;
    public static final int BEEP_ACTION_FAIL	 	= BASE + 0x4;
    public static final int BEEP_STARTUP_SOUND  	= BASE + 0x5;
	
    // Scroll
    public static final int SCROLL_LIMIT = BASE + 0xA;
    public static final int SCROLL_WHEEL_UP  = BASE + 0xB;
    public static final int SCROLL_WHEEL_DOWN  = BASE + 0xC;
	
    // Feedback
    public static final int FEEDBACK_WHEEL_BUTTON = BASE + 0x14;
    public static final int FEEDBACK_MENU_BUTTON = BASE + 0x15;
    public static final int FEEDBACK_JUMP_BUTTON = BASE + 0x16;
    public static final int FEEDBACK_BACK_BUTTON = BASE + 0x17;
    public static final int FEEDBACK_KEY_ONCE = BASE + 0x18;
    public static final int FEEDBACK_KEY_REPEAT = BASE + 0x19;
    public static final int FEEDBACK_DELETE_KEY_ONCE = BASE + 0x1A;
    public static final int FEEDBACK_DELETE_KEY_REPEAT = BASE + 0x1B;
    public static final int FEEDBACK_RETURN_KEY_ONCE = BASE + 0x1C;
    public static final int FEEDBACK_RETURN_KEY_REPEAT = BASE + 0x1D;
    public static final int FEEDBACK_SPACE_KEY_ONCE = BASE + 0x1E;
    public static final int FEEDBACK_SPACE_KEY_REPEAT = BASE + 0x1F;
    public static final int FEEDBACK_PAGE_UP = BASE + 0x28;
    public static final int FEEDBACK_PAGE_DOWN = BASE + 0x29;
    public static final int FEEDBACK_AUTO_REPLACE = BASE + 0x2A;
    public static final int FEEDBACK_AUTO_CAP = BASE + 0x2B;
    public static final int FEEDBACK_PROFILE_VOL = BASE + 0x2C;
	
    // Zoom
    public static final int ZOOM_IN = BASE + 0x32;
    public static final int ZOOM_OUT = BASE + 0x33;
    public static final int ZOOM_OUT_FURTHER = BASE + 0x34;
	
    // Application / URL / Jump
    public static final int JUMP_TO_CHOOSER = BASE + 0x37;
    public static final int JUMP_SHORTCUT = BASE + 0x38;
	
    // Power/Battery
    public static final int CHARGER_CONNECTED = BASE + 0x3C;
    public static final int CHARGER_DISCONNECTED = BASE + 0x3D;
    public static final int USB_CONNECTED = BASE + 0x42;
    public static final int USB_DISCONNECTED = BASE + 0x43;
    public static final int LOW_BATTERY = BASE + 0x44;
    public static final int BATTERY_FAILURE_IMMINENT	= BASE + 0x45;
	
    // Lid
    public static final int LID_OPEN = BASE + 0x46;
    public static final int LID_CLOSE = BASE + 0x47;
	
    // Call Keys
    public static final int CALL_BUSY = BASE + 0x4A;
    public static final int CALL_WAITING = BASE + 0x4B;
    public static final int CALL_ENDED = BASE + 0x4C;
    public static final int ATTEMPT_CALL = BASE + 0x4D;
    public static final int CALL_DROPPED = BASE + 0x4E;
    public static final int CALL_REORDER = BASE + 0x4F;
	
    // Menu
    public static final int MENU_ACTIVATION = BASE + 0x50;
    public static final int MENU_DISMISS = BASE + 0x51;
    public static final int MENU_SHORTCUT = BASE + 0x52;
	
    // List
    public static final int DIALOG_OPEN = BASE + 0x5A;
    public static final int DELETE_ITEM = BASE + 0x5B;
    public static final int DELETE_TRASH = BASE + 0x5C;
	
    // Network
    public static final int FEEDBACK_NETWORK_X = BASE + 0x64;
    public static final int FEEDBACK_NETWORK_PHONEONLY = BASE + 0x65;
    public static final int FEEDBACK_NETWORK_1 = BASE + 0x66;
    public static final int FEEDBACK_NETWORK_2 = BASE + 0x67;
    public static final int FEEDBACK_NETWORK_3 = BASE + 0x68;
    public static final int FEEDBACK_NETWORK_G = BASE + 0x69;
	
    // Ring Types
    public static final int DEFAULT_FOREGROUND = BASE + 0xC8;
    public static final int DEFAULT_BACKGROUND = BASE + 0xC9;
    public static final int SYSTEM_FOREGROUND = BASE + 0xCA;
    public static final int SYSTEM_BACKGROUND = BASE + 0xCB;
	
    // SMS settings
    public static final int DEFAULT_SMS_RING = BASE + 0xD2;
	
    /**
     * Exclusive upper bound for isMetaID and the cache size: LAST - BASE = 0xFA, so valid offsets
     * run from 1 to 249.
     */
    private static final int LAST = BASE + 0xFA;
	
    /**
     * Number of table entries before the null terminator, including entries whose tone failed to
     * resolve; displayState uses it as its loop bound.
     */
    private static int sMetaTonesMax;

    /**
     * Rebuilds the id-to-index cache from MetaTone.mMetaNoise. Must run before any lookup, because
     * a new int array is all zeros and would point every meta id at table entry 0.
     */
    public static void initialize()
    {
        int i;
	Tone tone;
		
        // Clear out previous id's
        for (i = 0; i < sCacheMetaToneIndex.length; i++)
        {
            // -1 marks an offset with no entry, so pGetMetaTone returns null for it.
            sCacheMetaToneIndex[i] = -1;
        }
		
        // Initialize the Meta Tone Structures		
        for (i = 0; MetaTone.mMetaNoise[i] != null; i++)
        {
            // An entry whose original tone is not in ToneGallery stays uncached, so getToneFromID
            // sends its id to ToneGallery directly instead.
            if ((tone = ToneGallery.getToneFromID(MetaTone.mMetaNoise[i].mOriginalToneID)) != null) {
		MetaTone.mMetaNoise[i].mTone = tone;
		sCacheMetaToneIndex[MetaTone.mMetaNoise[i].mID - BASE] = i;
            }
        }
        // Counts every table entry, not only those installed above; the log line reports this same
        // count.
        sMetaTonesMax = i;
        DEBUG.p("AUDIO: " + i + " Meta sounds installed");
    }
	
    /**
     * Logs one line per table entry; name and group print as null when the id has no tone, for
     * example when it is muted.
     */
    public static void displayState()
    {
        int i;
        int id;
		
        DEBUG.p("#### Meta state ####");
        DEBUG.p("\tMetaTones installed:");
        for (i = 0; i < sMetaTonesMax; i++) {
            id = MetaTone.mMetaNoise[i].mID;
            DEBUG.p("\t\tID:" + id +
                        " ToneID: " + MetaTone.mMetaNoise[i].mToneID +
                        " mOriginalToneID: " + MetaTone.mMetaNoise[i].mOriginalToneID +
                        " Name: " + getNameFromID(id) +
                        " Group:" + getGroupNameFromID(id) +
                        " Muted:"	+ (isIDMuted(id) ? "TRUE" : "FALSE"));
        }
    }
	
    /**
     * Plays with no forced playback class and without blocking.
     */
    public static void play(int id, int volume, int flags)
    {
        play(id, volume, flags, -1, false);
    };
	
    /**
     * Resolves id to a tone and plays it, returning silently for id 0 or a muted id. A meta id
     * with no tone plays nothing. Any other unknown id falls back to a default ring. playbackClass
     * -1 is replaced by getMetaClassFromID(id), which is 0 for a non-meta id, so that case plays
     * SYSTEM_BACKGROUND. A non-zero class goes through createDefaultToneID. Nothing sounds unless
     * AudioManager.isBuiltIn() is true, and block selects playSync.
     */
    public static void play(int id, int volume, int flags, int playbackClass, boolean block)
    {
        Tone tone = null;
		
        if (id == 0 || isIDMuted(id)) return;
		
        tone = Meta.getToneFromID(id);
		
        if (tone == null && !isMetaID(id)) {
            DEBUG.p("AUDIO:Meta.play can't find tone " + id + ", playing default");
            if (playbackClass == -1) {
                playbackClass = Meta.getMetaClassFromID(id);
            }
            DEBUG.p("AUDIO:playbackClass " + playbackClass);
            // Class 0 has no default of its own, so SYSTEM_BACKGROUND is used.
            if (playbackClass != 0) {
                id = createDefaultToneID(playbackClass);
            } else {
                id = Meta.SYSTEM_BACKGROUND;
            }
            // createDefaultToneID returns 0 when none of its bits is set, which leaves tone null
            // and makes the call silent.
            if (id != 0) {
                tone = Meta.getToneFromID(id);
            }
        }
		
        if(tone != null) {
            if (AudioManager.getDebugLevel() > 0) {
                DEBUG.p("AUDIO::Play " +  id + " (" + (id - BASE) + ")" + "  Vol " + volume);
            }
			
            if (AudioManager.isBuiltIn()) {
                if (block)
                    tone.playSync(volume, flags, playbackClass);
                else
                    tone.play(volume, flags, playbackClass);
            }
        }
    };

    // Maps playback class flags to the matching default ring slot
    public static int createDefaultToneID(int playbackClass) {
        int id;

        id = 0; /* invalid id */

        // Each later test overwrites the earlier one, so the priority is bit 1, then bit 2, then
        // 0x100, then 0x80. Example: 0x82 first picks DEFAULT_BACKGROUND and then
        // SYSTEM_BACKGROUND, 0x180 gives DEFAULT_FOREGROUND, and 0x40 alone gives 0.
        if (playbackClass != 0) {
            if ((playbackClass & 0x80)!= 0) {
                id = DEFAULT_BACKGROUND;
            }
			
            if ((playbackClass & 0x100)!= 0) {
                id = DEFAULT_FOREGROUND;
            }
			
            if ((playbackClass & 2)!= 0) {
                id = SYSTEM_BACKGROUND;
            }
			
            if ((playbackClass & 1)!= 0) {
                id = SYSTEM_FOREGROUND;
            }
        }
		
        return id;
    }

    /**
     * Passes volume -1 and flags 7, the same values that play(int, int) and playSync use apart
     * from their own volume or blocking.
     */
    public static void play(int id)
    {
        play(id, -1, 7, -1, false);
    }
	
    public static void play(int id, int volume)
    {
        play(id, volume, 7, -1, false);
    }
	
    /**
     * Blocks through Tone.playSync only when a tone is found and AudioManager.isBuiltIn() is true.
     */
    public static void playSync(int id)
    {
        play(id, -1, 7, -1, true);
    }

    /**
     * Uses the object's own mFilter as the flags.
     */
    public static void play(RingToneObject object)
    {
        play(object.getID(), -1, object.mFilter, -1, false);
    }
	
    public static void play(RingToneObject object, int volume)
    {
        play(object.getID(), volume, object.mFilter, -1, false);
    }

    public static void play(RingToneObject object, int volume, int playbackClass)
    {
        play(object.getID(), volume, object.mFilter, playbackClass, false);
    }

    /**
     * The explicit filter replaces object.mFilter.
     */
    public static void play(RingToneObject object, int volume, int filter, int playbackClass)
    {
        play(object.getID(), volume, filter, playbackClass, false);
    }
	
    /**
     * Returns 0 when the id resolves to no tone, which includes a muted meta id.
     */
    public static int getVolume(int id)
    {
        Tone tone = Meta.getToneFromID(id);
        return tone != null ? tone.getVolume() : 0;
    }
	
    public static int getVolume(RingToneObject object)
    {
        Tone tone = Meta.getToneFromID(object.getID());
        return tone != null ? tone.getVolume() : 0;
    }
	
    /**
     * The bounds are strict: BASE itself and LAST are not meta ids, so the accepted offsets 1 to
     * 249 all fit the cache.
     */
    public static boolean isMetaID(int id)
    {
        return (id > BASE && id < LAST ? true : false);
    }
	
    public static void setLoop(RingToneObject object, boolean loop)
    {
        setLoop(object.getID(), loop);
    }

    public static void setLoop(int id, boolean loop)
    {
        Tone tone = Meta.getToneFromID(id);
        if(tone != null)
            tone.setLoop(loop);
    }
	
    /**
     * Stops and then destroys the tone; for a meta id, the MetaTone entry keeps its reference to
     * the destroyed Tone.
     */
    public static void stop(int id)
    {
        Tone tone = Meta.getToneFromID(id);
        if(tone != null) {
            tone.stop();
            tone.destroy();

        }
    }
	
    public static void stop(RingToneObject object)
    {
        Meta.stop(object.getID());
    }
	
    /**
     * Reports true when no tone is found, so a muted or unknown id counts as finished.
     */
    public static boolean isDone(int id)
    {
        boolean done = true;
        Tone tone = Meta.getToneFromID(id);
        if(tone != null)
            done = tone.isDone();

        return done;
    }
	
	/* *********************************************************
      // 
      // 	Meta Tone Manipulation
      //
      // ******************************************************** 
      //*/

    private static final MetaTone pGetMetaTone(int id)
    {
        // The range check must come first, because it keeps id - BASE inside the cache array.
        if (id == 0 || !isMetaID(id)) return null;

        int i = sCacheMetaToneIndex[id - BASE];
        if (i != -1) {
            return MetaTone.mMetaNoise[i];
        } else {
            return null;
        }
    }

    /**
     * Binds tobject to a meta id and records its resource id. For a non-meta or uncached id it
     * returns false and changes nothing. restoreIDToDefault undoes this binding.
     */
    public static boolean setToneToID(Tone tobject, int id)
    {
        boolean retval = false;
        MetaTone mt = pGetMetaTone(id);
        if ( mt != null) {
            mt.mTone = tobject;
            mt.mToneID = tobject.getResourceID();
            retval = true;
        } 
        return retval;
    }
	
    /**
     * Reloads the entry's original resource id from ToneGallery and leaves the muted flag as it
     * is.
     */
    public static void restoreIDToDefault(int id)
    {
        MetaTone mt;
        mt = pGetMetaTone(id);
        if(mt != null) {
            Meta.setIDFromResourceID(id, mt.mOriginalToneID);
        }
    }
	
    /**
     * Muting sets resource id 0, which clears mTone. Unmuting reloads the original tone, so a tone
     * set by setToneToID does not survive a mute and unmute.
     */
    private static final void muteIDControl(int id, boolean mute)
    {
        MetaTone mt;
        mt = pGetMetaTone(id);
        if(mt != null) {
            if(mt.mID == id) {
				
                if(mute) {
                    setIDFromResourceID(id, 0);
                    mt.mMuted = true;
                } else {
                    mt.mMuted = false;
                    setIDFromResourceID(id, mt.mOriginalToneID);
                }
            }
        }
    }
	
    /**
     * The general key ids cascade to their space, delete and return variants before muting
     * themselves, so muting FEEDBACK_KEY_ONCE silences four entries.
     */
    public static void muteID(int id)
    {
        if (id == FEEDBACK_KEY_REPEAT) {
            muteID(FEEDBACK_SPACE_KEY_REPEAT);
            muteID(FEEDBACK_DELETE_KEY_REPEAT);
            muteID(FEEDBACK_RETURN_KEY_REPEAT);
        }
        if (id == FEEDBACK_KEY_ONCE) {
            muteID(FEEDBACK_SPACE_KEY_ONCE);
            muteID(FEEDBACK_DELETE_KEY_ONCE);
            muteID(FEEDBACK_RETURN_KEY_ONCE);
        }
        muteIDControl(id, true);
    }
	
    /**
     * Mirrors muteID, including the cascade.
     */
    public static void unmuteID(int id)
    {
        if (id == FEEDBACK_KEY_REPEAT) {
            unmuteID(FEEDBACK_SPACE_KEY_REPEAT);
            unmuteID(FEEDBACK_DELETE_KEY_REPEAT);
            unmuteID(FEEDBACK_RETURN_KEY_REPEAT);
        }
        if (id == FEEDBACK_KEY_ONCE) {
            unmuteID(FEEDBACK_SPACE_KEY_ONCE);
            unmuteID(FEEDBACK_DELETE_KEY_ONCE);
            unmuteID(FEEDBACK_RETURN_KEY_ONCE);
        }
        muteIDControl(id, false);
    }
	
    /**
     * Returns false for non-meta or uncached ids.
     */
    public static boolean isIDMuted(int id)
    {
        boolean retval = false;
		
        MetaTone mt = pGetMetaTone(id);
        if( mt != null) {
            retval = mt.mMuted;
        }
        return retval;
    }
	
    /**
     * Takes a meta id and returns the resource id currently assigned to it: 0 when muted, or when
     * the id has no entry.
     */
    public static int getIDFromResourceID(int id)
    {
        int retval = 0;
        MetaTone mt = pGetMetaTone(id);
        if(mt != null) {
            retval = mt.mToneID;
        } 
        return retval;
    }
	
    /**
     * Resource id 0 means no tone. Any other value is looked up again in ToneGallery, which may
     * leave mTone null.
     */
    private static final void setIDFromResourceID(int id, int ResourceID)
    {
        MetaTone mt = pGetMetaTone(id);
        if(mt != null) {
            mt.mID = id;
            mt.mToneID = ResourceID;
            if(ResourceID == 0) {
                mt.mTone = null;
            } else {
                mt.mTone = ToneGallery.getToneFromID(ResourceID);
            }
        }
    }
	
    /**
     * Returns the entry's class flags, or 0 for any id without an entry.
     */
    private static final int getMetaClassFromID(int id)
    {
        int retval = 0;
        MetaTone mt = pGetMetaTone(id);
        if(mt != null) {
            retval = mt.mClass;
        } 
        return retval;
    }
	
    public static boolean isInstalled(RingToneObject object)
    {
        return Meta.isInstalled(object.getID());
    }
	
    /**
     * True only when the id currently resolves to a tone, so a muted meta id does not count as
     * installed.
     */
    public static boolean isInstalled(int id)
    {
        Tone tone = Meta.getToneFromID(id);
        return (tone != null ? true : false);
    }
	
    public static Tone getToneFromID(RingToneObject object)
    {
        return getToneFromID(object.getID());
    }

    /**
     * A meta id with a cache entry is answered from the table, even when that entry's tone is
     * null; every other id goes to ToneGallery.
     */
    public static Tone getToneFromID(int id)
    {
        Tone retval = null;
		
        MetaTone mt = pGetMetaTone(id);
        if(mt != null) {
            retval = mt.mTone;
        } else {
            retval = ToneGallery.getToneFromID(id);
        }
		
        return retval;
    }

		
    /**
     * Both name helpers return null when the id has no tone.
     */
    private static final String getNameFromID(int id)
    {
        String retval = null;
        Tone t = Meta.getToneFromID(id);
        if(t != null) {
            retval = t.getName();
        }
        return retval;
    }
	
    private static final String getGroupNameFromID(int id)
    {
        String retval = null;
        Tone t = Meta.getToneFromID(id);
        if(t != null) {
            retval = t.getGroupName();
        }
        return retval;
    }
	
    /*
     ** Convenience methods
     */
	
    public static void stopAll()
    {
        AudioManager.stopAll(3);
    }
	
    /**
     * Offset-to-table-index cache filled by initialize; its size, LAST - BASE, covers every offset
     * that isMetaID accepts.
     */
    private static int[] sCacheMetaToneIndex = new int[LAST-BASE];
}
