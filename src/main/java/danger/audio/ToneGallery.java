/*
 * Keeps one shared in-memory pool of Tone objects: tones from two system arrays, plus tones
 * installed at run time. It answers lookups by resource ID, name, group and product ID, and stores
 * the default call and voicemail choices and the counters in Preferences. Adds and the delete
 * dialog run one at a time on a single dispatcher thread. Each add method posts a
 * CMD_ADD_RING_TONE event, and receiveEvent passes it to pAddFromQueue. When the install limit is
 * hit, receiveEvent raises the delete dialog and holds later adds in sAddWorker until
 * CMD_DIALOG_RESULT either retries or cancels them. initializeFromSysApp must run before
 * initialize, and every tone whose origin is not 0 is mirrored in sUserStore and counted in the
 * installed count.
 */
package danger.audio;

import danger.app.Dispatcher;
import danger.app.Event;
import danger.app.Listener;
import danger.app.ResourceDatabase;
import danger.app.ResourceIDs;
import danger.system.Preferences;
import danger.system.Settings;
import danger.system.Strings;
import danger.ui.MarqueeAlert;
import danger.ui.MenuItem;
import danger.ui.NotificationManager;
import danger.util.DEBUG;
import danger.util.LinkedList;
import danger.util.StringUtils;
import danger.util.VectorUtils;

import java.util.Vector;

/**
 * All state is static. The single instance exists only as the Listener that receives the commands
 * posted to sDispatcher.
 */
public class ToneGallery extends Listener
                         implements ResourceIDs
{
    /**
     * Result codes from the register and add paths. OK is zero and every failure is negative. For
     * asynchronous adds, pSendEventWithError writes the code into the callback event's what field.
     */
    public interface Errors
    {
        int OK                  = 0;
        int MAX_STORED_REACHED  = -1;
        int BAD_FORMAT          = -2;
        int NOT_FOUND           = -3;
        int NOT_SETUP           = -4;
        int NULL_OBJECT         = -5;
        int OBJECT_TOO_LARGE    = -6;
        int DUPLICATE_ID        = -7;
        int DELETE_CANCELED     = -8;
    }


    // Tone Types
    public interface Type
    {
        /**
         * UNKNOWN makes pAddFromQueue work out the type from the audio bytes before it picks an
         * add path.
         */
        int UNKNOWN         = 0;
        int  RTX            = 1;
        int  SEQUENCE       = 2;
        int  PCM            = 3;
    }

    /**
     * Preference key for the persisted installed-tone count. sMaxTonesInstalled mirrors it, and
     * pSetMaxTonesInstalled writes both together.
     */
    private static final String MAX_TONES_INSTALLED = "max_tones_installed";
    /**
     * Preference key for the install limit. getMaxInstallableTones replaces a missing value, or
     * any value above 100, with DEFAULT_MAX_CUSTOM_TONES.
     */
    private static final String MAX_TONES_ALLOWED   = "max_tones_allowed";
    /**
     * Preference key for the last generated resource ID. generateResourceID counts downward from
     * the stored value.
     */
    private static final String LAST_GENERATED_RESOURCE_ID = "last_gen_id";
    /**
     * Null until initialize builds it. Writers synchronize on it, and readers go through pGetTone
     * by index.
     */
    private static Vector               mTonePool  = null;
    /**
     * Snapshots of the last ID and the pool size, which isChanged compares against and then
     * refreshes.
     */
    private static int                  mLastUID;
    private static int                  mLastSize;
    /**
     * Cached installed count. pSetMaxTonesInstalled is the only writer, so it reads 0 until some
     * setter runs in this process.
     */
    private static int                  sMaxTonesInstalled;

    /**
     * Created by initializeFromSysApp. It receives add, remove and update calls for every tone
     * whose origin is not 0.
     */
    private static ToneGalleryStore      sUserStore;
    /**
     * Set once by initializeFromSysApp. initialize does nothing while it is still null.
     */
    private static ToneGallery           sToneGalleryInstance;    
     
    /**
     * Runs on its own thread named ToneGallery. It serializes the add and dialog commands handled
     * in receiveEvent.
     */
    private static Dispatcher              sDispatcher;

    /**
     * Base for generated IDs. With no stored value, the first generated ID is -2001.
     */
    private static final int           DEFAULT_TONE_GALLERY_UID = -2000;
    /**
     * Fallback install limit, also used as the pool's starting capacity.
     */
    private static final int           DEFAULT_MAX_CUSTOM_TONES = 10;
    /**
     * 1024 * 100 = 102400 bytes. Larger adds fail with OBJECT_TOO_LARGE, and a default tone is
     * saved as a byte snapshot only if its audio is below this size.
     */
    private static final int           MAX_TONE_SIZE            = 1024 * 100;

    /**
     * Preference keys for the default call tone's ID and filter flags. A -1 in either one means
     * nothing has been stored.
     */
    private static final String        CALL_RING_TONE_ID     = "RTPHID";
    private static final String        CALL_RING_TONE_FILTER = "RTPHFT";
    /**
     * Voicemail counterparts of the call-tone keys. No tone data is ever snapshotted for them.
     */
    private static final String        VM_RING_TONE_ID     = "RTVMID";
    private static final String        VM_RING_TONE_FILTER = "RTVMFT";
    
	/**
	 * Preference key for the serialized ToneRecordStore of the default call tone. initialize
	 * registers this record back into the pool.
	 */
	private static final String DEFAULT_CALL_TONE_DATA  = "tone_data_call";

    /**
     * Settings flag that lists the test tone -999 and makes it the default call tone.
     */
    private static final String        ENABLE_TEST_TONE      = "enable_test_tone";


    /**
     * Prefix that hides a group or tone name from listings unless ringToneClass is -1.
     */
    private static final String HIDDEN_TAG              = "##";

    /**
     * Event type codes posted to sDispatcher and dispatched by receiveEvent.
     */
    private static final int    CMD_STARTUP_MERGE               = 100;
    private static final int    CMD_SHOW_DELETE_RING_TONE_DIALOG = 200;
    private static final int    CMD_DIALOG_RESULT               = 300;
    private static final int    CMD_ADD_RING_TONE               = 400;

    /**
     * True while a delete dialog is open. New add requests are stashed instead of processed while
     * it is set.
     */
    private static boolean sInDialogToDelete = false;
    /**
     * FIFO of copied CMD_ADD_RING_TONE events waiting for the delete dialog to close.
     */
    private static LinkedList sAddWorker = new LinkedList();

    

    /**
     * Builds the pool only on the first call made after the instance exists. Later calls find
     * mTonePool set and only log.
     */
    public static void initialize()
    {       
   	    boolean pOK = true;
   	    boolean vmOK = true;
        DEBUG.p("AUDIO::ToneGallery.Initialize");

    	// Without initializeFromSysApp having created the instance, nothing is built here.
    	if( sToneGalleryInstance != null )
                {
		        if( mTonePool == null)
                {               
                    // The second system array is registered only if the first one succeeded. Both
                    // use pCheckInstalled false, and ringToneClass 0 keeps each tone's own class.
                    mTonePool = new Vector(DEFAULT_MAX_CUSTOM_TONES);
                                
                            // create gallery               
                    pOK = (pRegister(ResourceDatabase.getSysRingToneArray(-100), 
                                    0, false) == Errors.OK);
                    if( pOK )
                        vmOK = (pRegister(ResourceDatabase.getSysRingToneArray(-101), 
                                        0, false) == Errors.OK);
                    else
                        vmOK = false;
					// Re-registers the saved default-call snapshot. It enters the pool only, not
					// sUserStore, and is not counted in the installed count.
					byte[] byteData = Preferences.getByteValue(DEFAULT_CALL_TONE_DATA);
					if (byteData != null)
					{
						ToneRecordStore store = new ToneRecordStore(byteData);
						if (store != null)
						{
							DEBUG.p("AUDIO::Installing flash ringtone");
							register(store);
						}
					}

                    // Start the user store merge
                    sDispatcher.sendEvent(new Event(CMD_STARTUP_MERGE));                    		

                    // A failure is only logged. The pool stays allocated with whatever was
                    // registered, so later initialize calls will not rebuild it.
                    if( pOK == false || vmOK == false)
                        DEBUG.p("AUDIO::ToneGallery.Initialize() failed to allocate static Tone pool");
                    else
                    {
                        DEBUG.p("AUDIO::ToneGallery.Initialize() OK, next UID " + pGetLastResourceID());
                        DEBUG.p("       " + getSize() + " Tones in the Gallery.");
						DEBUG.p("       " + getMaxTonesInstalled() + " Tones installed.");
					}
				}
			}
        else
			DEBUG.p("AUDIO::ToneGallery instance not setup");
			    
    }

    /**
     *  Sets up the gallery dispatcher and the user tone store; called by the system media app.
     */
    public static void initializeFromSysApp()
    {
        // The dispatcher, the instance and the thread are created once. Repeated calls only re-run
        // the user store setup below.
        if( sToneGalleryInstance == null )
        {
            sDispatcher = new Dispatcher();
            sToneGalleryInstance = new ToneGallery(sDispatcher);
            new Thread(sDispatcher, "ToneGallery").start(); 
        }
        DEBUG.p("AUDIO::ToneGallery.InitializeFromSysApp");		

        // The user store is re-obtained on every call, including repeated ones.
        sUserStore = ToneGalleryStore.initializeFromSysApp();
    }

    private ToneGallery(Dispatcher dp)
    {
        super(dp);  
        // Makes this instance the dispatcher's default listener, which the command events posted
        // through sDispatcher.sendEvent rely on.
        dp.setDefaultListener(this);   
    }

    /**
     * Stores the ID and filter flags, then refreshes the byte snapshot only if none exists or the
     * saved record has a different ID. Example: the snapshot holds -2001 and the new default is
     * user tone -2002 with 50000 bytes, so the snapshot is replaced. If that tone had 200000
     * bytes, the old -2001 snapshot would stay. A tone with origin 0 removes the snapshot, and an
     * ID that is not in the pool leaves it as it is.
     */
    public static void setDefaultCallRingTone(RingToneObject r)
    {
	    int id = r.getID();
        Preferences.setIntValue(CALL_RING_TONE_ID, id);
        Preferences.setIntValue(CALL_RING_TONE_FILTER, r.getFilterFlags());
		boolean saveToFlash = false;
		byte[] byteData = Preferences.getByteValue(DEFAULT_CALL_TONE_DATA);
		if (byteData != null)
		{
			ToneRecordStore savedStore = new ToneRecordStore(byteData);
			if (savedStore != null)
			{
				if (savedStore.getToneResourceID() != id)
				{
					saveToFlash = true;
				}
			}
		}
		else
			saveToFlash = true;
		
		if (saveToFlash) 
		{
			Tone tone =  getToneFromID(id);
			if (tone != null)
			{
				if (tone.getOrigin() != 0)
				{
					ToneRecordStore store = tone.createToneRecordStore();
					if (store != null)
					{
						if (store.getAudioDataSize() < MAX_TONE_SIZE)
						{
							DEBUG.p("AUDIO::Saving default ringtone to flash");
							Preferences.setByteValue(DEFAULT_CALL_TONE_DATA, store.toByteArray());
						}
					}
				}
				else
				{
					DEBUG.p("AUDIO::Removing default ringtone to flash");
					Preferences.remove(DEFAULT_CALL_TONE_DATA);
				}
			}
		}
    }

    /**
     * Goes through setDefaultCallRingTone so the snapshot logic also runs for the fixed built-in
     * ID.
     */
    private static final void pRestoreDefaultCallRingTone()
    {
        DEBUG.p("AUDIO:restore default call ringtone");
        setDefaultCallRingTone(new RingToneObject(1879048392));
    }

    /**
     * Returns the ID of the current default, which is -999 when the test-tone setting is on.
     */
    private static final int pGetDefaultCallRingTone()
    {
        RingToneObject a = getDefaultCallRingTone();
        return a.getID();
    }

    /**
     * The test-tone setting overrides the stored preferences. If either the stored ID or the flags
     * is the -1 sentinel, the fixed built-in ID is used.
     */
    public static RingToneObject getDefaultCallRingTone()
    {
		RingToneObject rto;
		if(Settings.getBooleanValue(ENABLE_TEST_TONE, false))
        {
			rto = new RingToneObject(-999);
		}
		else
		{
	        int id =Preferences.getIntValue(CALL_RING_TONE_ID, -1);
	        int flags = Preferences.getIntValue(CALL_RING_TONE_FILTER, -1);
	        if (id == -1 || flags == -1)
	            rto =  new RingToneObject(1879048392);
	        else
	            rto = new RingToneObject(id, flags);
	    }
        return rto;
    }

    /**
     * Stores only the ID and flags. Unlike the call tone, no tone data is snapshotted.
     */
    public static void setDefaultVoicemailRingTone(RingToneObject r)
    {
        Preferences.setIntValue(VM_RING_TONE_ID, r.getID());
        Preferences.setIntValue(VM_RING_TONE_FILTER, r.getFilterFlags());
    }
 
    /**
     * If either stored value is the -1 sentinel, the fixed built-in ID is used.
     */
    public static RingToneObject getDefaultVoicemailRingTone()
    {
	    RingToneObject rto;
        int id =Preferences.getIntValue(VM_RING_TONE_ID, -1);
        int flags = Preferences.getIntValue(VM_RING_TONE_FILTER, -1);
        if ( id == -1 || flags == -1)
            rto = new RingToneObject(1879048402);
        else
            rto = new RingToneObject(id, flags);
        return rto;

    }

    /**
     * Builds a Tone from the record, clears bit 0x40 of its class, and registers it with the
     * duplicate check. If the record yields no Tone, returns NULL_OBJECT.
     */
    public static int register( ToneRecordStore database)
    {
        int resultCode = Errors.NULL_OBJECT;
        Tone tone = database.createTone();      
        if( tone != null )
        {               
            tone.setToneClass(tone.getToneClass() & ~0x40);

            resultCode = register(tone);
        }
        return resultCode;
    }
 
    /**
     * Registers a whole ring-tone array from the given database with the duplicate check.
     */
    public static int register(ResourceDatabase database, int arrayID, int ringToneClass )
    {
        return register( database.getRingToneArray(arrayID), ringToneClass );
    }

    /**
     * The two-slot array leaves slot 1 null, which ends pRegister's scan after the one tone.
     */
    public static int register(Tone tone)
    {
        Tone [] tones = new Tone[2];
        tones[0] = tone;
        return register(tones, 0);
    }
    
    /**
     * Public entry point, so the check against already-installed tones is always on.
     */
    public static int register(Tone [] tones, int ringToneClass )
    {
        return pRegister(tones, ringToneClass, true);
    }

    /**
     * Scans until the first null entry, so every array passed in must be null-terminated. A tone
     * that is already installed is skipped and the result is set to DUPLICATE_ID, which stays set
     * while the remaining tones are still added. This path never touches sUserStore or the
     * installed count.
     */
    private static final int pRegister(Tone [] tones, int ringToneClass , boolean pCheckInstalled)
    {
        int resultCode = Errors.OK;

        if( tones != null )
        {
            if( mTonePool != null)
            {
                // Holding the pool lock keeps the appends from interleaving with pAdd and remove.
                synchronized(mTonePool)
                {
                    for(int i=0; (tones[i] != null); i++)
                    {
                        Tone tone = tones[i];

                        // skip tones already installed with the same product and resource ID
                        boolean alreadyInstalled = pCheckInstalled? 
                            isInstalled(tone.getProductID(), tone.getResourceID()):false;

                        if( alreadyInstalled == false )
                        {
                            // A class of 0 keeps the tone's own class. Any other value overwrites
                            // it for every tone in the array.
                            if( ringToneClass != 0 )
                                tone.setToneClass(ringToneClass);

                            if( AudioManager.getDebugLevel() > 1 )
                                DEBUG.p("AUDIO::Register Tone " + tone.getName());
                            mTonePool.addElement(tone);
                        }
                        else
                        { 
                            resultCode = Errors.DUPLICATE_ID; 
                            DEBUG.p("AUDIO::ToneGallery.Register " + tone.getResourceID() +
                                    ", " + tone.getProductID() + " already installed"); 

                        }
                    }
                }
            }
            else
                resultCode = Errors.NOT_SETUP;
        }
        else
            resultCode = Errors.NULL_OBJECT;

        return resultCode;
    }

	/**
	 * Plain equals, so s1 must not be null.
	 */
	static boolean compareProductID(String s1, String s2)
	{
		if (s1.equals(s2))
			return true;
		else
			return false;
    }


    /**
     * The gallery ID is the product ID followed by the decimal resource ID. Example: "abc" and
     * -2001 give "abc-2001".
     */
    static String generateGalleryID(int resourceID, String productID)
    {        
        return new String(productID + Integer.toString(resourceID));
    }   

    static String generateGalleryID(Tone a)
    {        
        return generateGalleryID(a.getResourceID(), a.getProductID());
    }   

    /**
     * Persists the ID so the downward sequence carries on across restarts.
     */
    private static final void pSetLastResourceID(int uid)
    {
        DEBUG.p("AUDIO:pSetLastResourceID() = " + uid);
        Preferences.setIntValue(LAST_GENERATED_RESOURCE_ID, uid);
    }

    /**
     * With nothing stored, returns -2000, so generation starts at -2001.
     */
    private static final int pGetLastResourceID()
    {
        int uid = 
            Preferences.getIntValue(LAST_GENERATED_RESOURCE_ID, DEFAULT_TONE_GALLERY_UID);
        DEBUG.p("AUDIO:pGetLastResourceID() = " + uid);
        return uid;
    }

    /**
     * Steps down one ID at a time from the last stored ID until getToneFromID finds no tone with
     * it, and stores the result. Example: the last ID is -2000 and -2001 is taken, so -2002 is
     * returned and saved. It tries at most ten IDs, -2001 down to -2010 in that case, and returns
     * 0 if all of them are taken, leaving the stored value unchanged.
     */
    public static int generateResourceID()
    {
        int reTryMax = 10;
        int resourceID = pGetLastResourceID();
        int n = 0;
        do
        {
            if(n++ >= reTryMax )
                return 0; // give up, no free id found
            resourceID--;
        }while(getToneFromID(resourceID) != null); //use the method that does not increment last pool uid.
        pSetLastResourceID(resourceID);
        return resourceID;
    }

    /**
     * Compares the pool size and the stored last ID with their snapshots, refreshing whichever one
     * moved. A change is reported only once. The startup merge calls this to record the baseline.
     */
    public static boolean isChanged()
    {
        boolean changed = false;
        if( mLastSize != getSize() )
        {
            mLastSize = getSize();
            changed = true;
        }

       if( mLastUID != pGetLastResourceID() )
       {
           mLastUID = pGetLastResourceID();
           changed = true;        
       }

       return changed;
    }

	/**
	 * Recounts the pool tones whose origin is not 0 and overwrites both the stored and the cached
	 * count with that number. It only logs when the old stored value was higher.
	 */
	static void resetInstalledCount()
	{
		int n = getSize();
		int installed = 0;
		for (int i = 0; i < n; i++)
		{
	        Tone tone = pGetTone(i);
	        if( tone != null )
	        {
				if (tone.getOrigin() != 0)
					installed++;
	        }
		}
		int max = Preferences.getIntValue(MAX_TONES_INSTALLED, 0);
		pSetMaxTonesInstalled(installed);
		if (max > installed)
			DEBUG.p("AUDIO:ToneGallery used to have " + max + " tones installed");
		DEBUG.p("AUDIO:ToneGallery has " + installed + " tones installed now");
	}

	/**
	 * Both helpers go through pSetMaxTonesInstalled, so the preference and the cache stay in step
	 * and a decrement from 0 stays at 0.
	 */
	private static final void pIncrementInstalledCount()
	{
		pSetMaxTonesInstalled(getMaxTonesInstalled() + 1);
	}

	private static final void pDecrementInstalledCount()
	{
		pSetMaxTonesInstalled(getMaxTonesInstalled() - 1);
	}

	private static final void pSetMaxTonesInstalled(int n)
	{
		// Clamps negative counts to 0.
		if (n < 0)
			n = 0;
		DEBUG.p("AUDIO:pSetMaxTonesInstalled() = " + n);
		Preferences.setIntValue(MAX_TONES_INSTALLED, n);
		sMaxTonesInstalled = n;
	}

    /**
     * Reads the cache, not Preferences.
     */
    public static int getMaxTonesInstalled()
    {
		int n = sMaxTonesInstalled;
        DEBUG.p("AUDIO:getMaxTonesInstalled() = " + n);
        return n;
    }

    /**
     * A stored value above 100 is treated as invalid. Example: 150 gives 10 and 50 gives 50.
     */
    public static int getMaxInstallableTones()
    {
        int n = Preferences.getIntValue(MAX_TONES_ALLOWED, DEFAULT_MAX_CUSTOM_TONES);
        if (n > 100)
			n = DEFAULT_MAX_CUSTOM_TONES;
		return n;
    }

	/**
	 * Example: 10 installed with a limit of 10 gives false, which makes pAddFromQueue report
	 * MAX_STORED_REACHED.
	 */
	public static boolean isStoreSpaceAvailable()
	{
		boolean value = false;
		if (getMaxTonesInstalled() < getMaxInstallableTones())
			value = true;
		return value;
	}


    /**
     * Packs the arguments into CallbackEvents and posts them, so the dialog is opened from the
     * dispatcher thread inside receiveEvent.
     */
    public static void showDeleteRingToneDialog(String replaceTone, 
    											Event successCallback, 
                                                Event failureCallback)
    {
        sDispatcher.sendEvent(new Event(CMD_SHOW_DELETE_RING_TONE_DIALOG, 
        								0, 
        								0, 
        								new CallbackEvents(replaceTone, 
										                   successCallback, 
										                   failureCallback)));    
    }

    /**
     * Reuses the caller's event: its what field is overwritten with the error code and it is sent
     * to the event's own listener. A null event is ignored.
     */
    static void pSendEventWithError(Event e, int error)
    {
    	if (e != null)
    	{
            e.what = error;
            e.getListener().sendEvent(e);
		}
	}


    /**
     * Checks only tones whose origin is not 0, and returns on the first product ID match.
     */
    public static boolean isInstalled(String productID)
    {
        Tone a = null;
        int n = getSize();
        for(int i=0; i < n; i++)
        {
            a = pGetTone(i);
            if( a != null )
            {
		        if( a.getOrigin() != 0 )  // Don't check Gallery tones
		        {
                	if (ToneGallery.compareProductID(productID, a.getProductID()))
                    	return true;
				}
            }
        }
        return false;
    }


    /**
     * Matches on the combined gallery ID built by generateGalleryID, again skipping tones with
     * origin 0.
     */
    public static boolean isInstalled(String productID, int resourceID)
    {
        Tone a = null; 
        int n = getSize();
        String id = generateGalleryID(resourceID, productID);
        for(int i=0; i < n; i++)
        {
            a = pGetTone(i);
            if( a != null )
            {
		        if( a.getOrigin() != 0 )  // Don't check Gallery tones
		        {
                	if (ToneGallery.compareProductID(generateGalleryID(a), id))
                    	return true;
				}
            }
        }
        return false;
    }


    /**
     * This and the next two overloads only queue the request, and the outcome reaches the caller
     * through the callback events. This one passes origin 0, so pAdd puts the tone in the pool
     * only, without adding it to sUserStore or the installed count.
     */
    public static void add(int resourceID,
                           byte [] audioData,
                           String productID,
                           String name,
                           Event successCallback,
                           Event failureCallback,
                           int rights,
                           int toneType,
                           boolean alertUser)
    {
        sDispatcher.sendEvent(new Event(CMD_ADD_RING_TONE, 0, 0, new ToneToAdd(resourceID, 
        																	audioData,
        																	name, 
        																	0, 
        																	productID,
        																	successCallback, 
        																	failureCallback, 
        																	rights, 
        																	toneType,
										                                    alertUser)));
    }

    /**
     * With the name null, pAddAudioRingTone or pAddSMSRingTone takes the name from the title in
     * the audio data.
     */
    public static void add(int resourceID, 
                           byte [] audioData, 
                           String productID,
                           int origin,
                           Event successCallback,
                           Event failureCallback,
                           int rights,
                           int toneType,
                           boolean alertUser)
    {
        sDispatcher.sendEvent(new Event(CMD_ADD_RING_TONE, 0, 0, new ToneToAdd(resourceID, 
        																	audioData,
        																	null, 
        																	origin, 
        																	productID,
        																	successCallback, 
        																	failureCallback, 
        																	rights, 
        																	toneType,
										                                    alertUser)));
    }    

    /**
     * Same as the others, but the caller gives both the name and the origin.
     */
    public static void add(int resourceID,
                           byte [] audioData,
                           String productID,
                           String name,
                           int origin,
                           Event successCallback,
                           Event failureCallback,
                           int rights,
                           int toneType,
                           boolean alertUser)
    {
        sDispatcher.sendEvent(new Event(CMD_ADD_RING_TONE, 0, 0, new ToneToAdd(resourceID, 
        																	audioData,
        																	name, 
        																	origin, 
        																	productID,
        																	successCallback, 
        																	failureCallback, 
        																	rights, 
        																	toneType,
										                                    alertUser)));
    }

    /**
     * Runs on the dispatcher thread. The parameter checks run in order and the first failure wins,
     * so null data with a full store reports NULL_OBJECT. Type detection takes at most two passes
     * of the loop: the first resolves UNKNOWN, and the second adds the name suffix and exits.
     * Format codes 1 and 2 map to SEQUENCE, 3 and 4 to PCM, and anything else to RTX.
     */
    private static final int pAddFromQueue(ToneToAdd add)
    {
    	int errorCode = Errors.OK;
    	
    	// check for params
    	if (add.mAudioData == null)
    		errorCode = Errors.NULL_OBJECT;
    	else if (isStoreSpaceAvailable() == false)
    		errorCode = Errors.MAX_STORED_REACHED;
    	else if (add.mAudioData.length > MAX_TONE_SIZE)
	    	errorCode = Errors.OBJECT_TOO_LARGE;

		if (errorCode == Errors.OK)
		{
			while (true)
			{
				if (add.mToneType == Type.UNKNOWN)
				{
					switch(Format.determineType(add.mAudioData))
					{
						case 1:
						case 2:
							add.mToneType = Type.SEQUENCE;
							break;
						case 3:
						case 4:
							add.mToneType = Type.PCM;
							break;
						default:
							add.mToneType = Type.RTX;
							break;
					}
				}
		        else
		        {
		            // Makes the name unique within the group that pAddAudioRingTone and
		            // pAddSMSRingTone assign. A null name passes through and is filled in later
		            // from the data.
		            add.mName = pAddNameSuffix(add.mName);
		            break;
		        }       
			}
		        
	        // A resource ID of 0 asks for a generated one, and generateResourceID itself gives 0
	        // when it cannot find a free ID.
	        if (add.mResourceID == 0)
	            add.mResourceID = generateResourceID();
	        switch( add.mToneType ){
	            case Type.RTX:
	                errorCode = pAddSMSRingTone(add);
	                break;
	            case Type.SEQUENCE:
	            case Type.PCM:
	                errorCode = pAddAudioRingTone(add);           
	                break;
	            default:    
	                DEBUG.p("AUDIO::Invalid ringtone type. Failing to add... " + add.mToneType);            
	                errorCode = Errors.BAD_FORMAT;
	                break;
	         }
                
        }

		// On success the caller is told first, then an EVENT_AUDIO with code -5 carries the new ID
		// and product ID, and the marquee and sound run only when requested.
		if (errorCode == Errors.OK)
		{
	  		pSendEventWithError(add.mSuccessCallback, Errors.OK);

            AudioManager.eventAudio(new Event(Event.EVENT_AUDIO, 
                                              -5, 
                                              add.mResourceID, 
                                              add.mProductID));
            if (add.mShowNotification == true)
            {
            	// show marquee based alert
	           	NotificationManager.marqueeAlertNotify(new MarqueeAlert(Strings.get(-9159), 1));
                // play the add notification
                Meta.play(1879048195);
            }
		}
		else  
		{
            DEBUG.p("AUDIO::Failed to add ringtone, error " + errorCode);
            // No failure callback is sent here. receiveEvent sees this code, sets
            // sInDialogToDelete and stashes the same event, so the add is retried after the user
            // deletes a tone.
            if( errorCode == Errors.MAX_STORED_REACHED )
            {
                showDeleteRingToneDialog((add != null? add.mName : ""), null, null);// passing in null because we will retry the RT addition.
            }
            else 
            	pSendEventWithError(add.mFailureCallback, errorCode);
            
        }
        
        return errorCode;
    }

    /**
     * The store name is used only for logging. The tone is appended to the pool, and a tone whose
     * origin is not 0 is also added to sUserStore and counted. Returns NOT_SETUP when the pool has
     * not been built.
     */
    private static final int pAdd(Tone tone)
    {
        int resultCode = Errors.NOT_SETUP;
        String storeName = "";
        switch (tone.getOrigin())
        {
            case 0:
                storeName = "GALLERY";
                break;
            case 1:
                storeName = "USER";
                break;
            case 2:
                storeName = "PREMIUM";
                break;
            case 3:
                storeName = "PREMIUM_BACKUP";
                break;
            default:
                break;
        }
        DEBUG.p("AUDIO::Adding Tone to " + storeName);
        tone.displayState();
        if( mTonePool != null )
        {
            if( tone != null )
            {
                synchronized(mTonePool)
                {
                    mTonePool.addElement(tone);
                    resultCode = Errors.OK;
                    if (tone.getOrigin() != 0)
                    {
                        sUserStore.add(tone);
                        pIncrementInstalledCount();
                    }
                }
            }
        }
        else
            Tools.debugPrint("AUDIO::Ringtone pool null");
        return resultCode;
    }

    /**
     * Only format codes 1 and 2 get a name from the MIDI title. Other data keeps a null name. The
     * group passed to Tone is the same one pAddNameSuffix checks against.
     */
    private static final int pAddAudioRingTone(ToneToAdd add)
    {
        int resultCode;
        // without a name, take the title from a MIDI sequence
        if( add.mName == null )
        {
            switch(Format.determineType(add.mAudioData))
            {
                case 1:
                case 2:
                    add.mName = pGetMidiName(add.mAudioData);
                    break;
                default:
                    break;
            }
        }
        Tone tone = new Tone(add.mAudioData, add.mResourceID, false, true, 100, 100, 7, 8, add.mName,
                             Strings.get(-9096));
        if( tone != null )
        {
            tone.setProductID(add.mProductID);
            tone.setOrigin(add.mOrigin);
            tone.setRights(add.mRights);
            tone.setRoute(2);
            resultCode = pAdd(tone);
        }
        else
            resultCode = Errors.BAD_FORMAT;

        if( resultCode != Errors.OK )
            Tools.debugPrint("AUDIO::Failed to add tone " + add.mResourceID);
        return resultCode;
    }

    /**
     * The raw bytes are turned into a hex string before they are parsed as a ringtone. If no name
     * can be found, either given or from the ringtone's title, the result is BAD_FORMAT.
     */
    private static final int pAddSMSRingTone(ToneToAdd add)
    {
        int resultCode = Errors.OK;
        if( add.mAudioData != null )
        {
            String rtxString = StringUtils.bytesToHexString(add.mAudioData);
            if( add.mName == null )
                add.mName = pGetSMSRingToneName(rtxString);
            if( add.mName != null )
            {
                Tone tone = new Tone(false, add.mResourceID, rtxString, false, true, 100, 100, 7, 72, add.mName,
                                     Strings.get(-9096));
                if( tone != null )
                {
                    tone.setProductID(add.mProductID);
                    tone.setOrigin(add.mOrigin);
                    tone.setRights(add.mRights);
                    tone.setRoute(2);
                    resultCode = pAdd(tone);
                }
                else
                    Tools.debugPrint("AUDIO::Failed to create new Tone for ringtone addition");
            }
            else
                resultCode = Errors.BAD_FORMAT;
        }
        else
            resultCode = Errors.NULL_OBJECT;

        if( resultCode != Errors.OK )
            Tools.debugPrint("AUDIO::Failed to add tone " + add.mResourceID);
        return resultCode;
    }

    /**
     * Handles all commands while holding the instance lock. The dialog and add cases return true,
     * while CMD_STARTUP_MERGE breaks out and, like unknown events, is passed to
     * super.receiveEvent.
     */
    public boolean receiveEvent(Event e)
    {
    	synchronized (this)
    	{
	        switch(e.type)
	        {
	        	// Merges the user store into the gallery, then calls isChanged so the size and ID
	        	// after the merge become the baseline.
	        	case CMD_STARTUP_MERGE:
	        	{
	        		// merge the user store
	        		sUserStore.merge();
	        		// record the current size and last generated ID
	       	        isChanged();
	        		break;
				}
	
				case CMD_DIALOG_RESULT:
				{
		 			// A null argument means the dialog was cancelled. Every stashed add gets its
		 			// failure callback with DELETE_CANCELED, and the queue is emptied.
		 			if( e.argument == null )
		            {
		                // Cancel Add. e.argument would have the menu item but we don't need 
		            	// it for cancel 
     	               	DEBUG.p("AUDIO::Cancel all add ringtones");
		                while(sAddWorker.size() != 0)
		                {
		                    Event queuedEvent = (Event)sAddWorker.removeFirst();
		                    if( queuedEvent != null )
		                    {                    
		                    	pSendEventWithError(((ToneToAdd)queuedEvent.argument).mFailureCallback, Errors.DELETE_CANCELED);
		                    }
		                }
		                sAddWorker.clear();
		            }
		            else
		            {
		                // It's a proceed message from the dialog
		            	// the MenuItem title is the ringtone to delete, its user data the group name
	                    MenuItem item = (MenuItem)e.argument;
		                // The chosen item's title is the tone name and its user data is the group.
		                // getIDFromNameAndGroup returns 0 when nothing matches, and remove then
		                // acts only if some tone has that ID.
		                String gid = (String)item.getUserData();
		                int id = getIDFromNameAndGroup(item.getTitle(), gid);
		                remove(id);
		                DEBUG.p("AUDIO::Remove tone "+ id);
		            }
		            // With the dialog closed, re-posting only the first stashed add restarts the
		            // chain. That event either succeeds and posts the next one, or hits the limit
		            // again and reopens the dialog.
		            sInDialogToDelete = false;
		            
		            if(sAddWorker.size() != 0)
		           	{
		               // send the next stashed event.
		               sDispatcher.sendEvent((Event)sAddWorker.removeFirst());
		               DEBUG.p("AUDIO::Delete ringtone dialog down, process stashed events. " + sAddWorker.size() +
		                       " left"); 
		           	}
	           		return true;
				}
	
				// A null argument is tolerated: both callbacks become null and the name becomes
				// empty. The dialog is given this instance and CMD_DIALOG_RESULT, so the user's
				// choice comes back through the case above.
				case CMD_SHOW_DELETE_RING_TONE_DIALOG:
				{
					CallbackEvents callbackEvents = ((CallbackEvents)e.argument);
	                Event successCallback = (callbackEvents != null ? callbackEvents.mSuccessCallback : null); 
	                Event failureCallback = (callbackEvents != null ? callbackEvents.mFailureCallback : null);
	                String replaceTone = (callbackEvents != null ? callbackEvents.mReplaceTone : "");
	                DEBUG.p("AUDIO::Bring up delete ringtone dialog");
	                DeleteRingToneDialog dialog = 
                    	(DeleteRingToneDialog)ResourceDatabase.getSysDialog(-8000);
	                dialog.init(replaceTone, sToneGalleryInstance, CMD_DIALOG_RESULT, successCallback, failureCallback);
	                dialog.show();
	                return true;
				}

				case CMD_ADD_RING_TONE:
				{
					// Example: with the store full, the add fails with MAX_STORED_REACHED, the
					// flag is set and this same event is stashed for a retry. Adds that arrive
					// while the flag is set are stashed without running.
					if (!sInDialogToDelete)
					{
						// no delete dialog up, add now
	                    int errorCode = pAddFromQueue((ToneToAdd)e.argument);
	                   	if (errorCode == Errors.MAX_STORED_REACHED)
	                   	{
	                   	    sInDialogToDelete = true;
					    }
					    else if( errorCode == Errors.BAD_FORMAT)
					    {
					        DEBUG.p("AUDIO::Bad ringtone format, ignoring");
					    }
				   	}

					if (sInDialogToDelete)
					{
		                // stash the ringtones
		                sAddWorker.add(new Event(e));
		                DEBUG.p("AUDIO::Delete ringtone dialog up, stashing ringtone to add for later");
		            }
		            else if(sAddWorker.size() != 0)
		           	{
		               // send the next stashed event.
		               sDispatcher.sendEvent((Event)sAddWorker.removeFirst());
		               DEBUG.p("AUDIO::Delete ringtone dialog down, process stashed events. " + sAddWorker.size() +
		                       " left"); 
		           	}
				  
					return true;
				}
			} // switch
    	}
        return super.receiveEvent(e);

    }

    /**
     * Appends " 2", " 3" and so on to the original until no tone in the fixed group has the name.
     * Example: with "Bell" and "Bell 2" both taken, "Bell" becomes "Bell 3". Null comes back as
     * null.
     */
    private static final String pAddNameSuffix(String name)
    {
        int counter = 2;
        String original = name;
        boolean done = false;
        if( name != null )
        {
            while(done == false)
            {
                if( isNameInGroup(name, Strings.get(-9096)) )
                {
                    name = original + ' ' + counter;
                    counter++;
                }
                else
                    done = true;
            }       
            
        }
        return name;
    }

    /**
     * Loads the data into a temporary sequence to read its title, and destroys the sequence
     * whether or not loading worked. On failure it returns null, and a title it finds is made
     * unique before it is returned.
     */
    private static final String pGetMidiName(byte [] midiRingTone)
    {
        String name = null;
        boolean OK = true;
        Sequence s = null;
		try
		{
        	s = AudioManager.createSequence(false, 1);
        	if( s != null )
        	{
            	OK = s.loadFromFile(midiRingTone);
            	if( OK )
                name = s.getTitle();
            }
        }
        catch(AudioException e)
        {
            OK = false;
        
        }
        if( s != null )
        {   
            s.destroy();        
            s = null;            
        }

        if( OK )
            name = pAddNameSuffix(name);
    
        return name;        
    }

    /**
     * Same steps as pGetMidiName, but the sequence parses the hex ringtone string instead of the
     * MIDI bytes.
     */
    private static final String pGetSMSRingToneName(String SMSRingToneString)
    {
        Sequence s = null;
        String name = null;
        boolean OK = true;
        try
        {
	        s = AudioManager.createSequence(false, 1);
    	    if( s != null )
        	{
            	OK = s.loadFromRingtone(SMSRingToneString);
            	if( OK )
                	name = s.getTitle();
        	}
        }
        catch(AudioException e)
        {
            OK = false;
        
        }
        if( s != null )
        {   
            s.destroy();        
            s = null;
        }
        if( OK )
            name = pAddNameSuffix(name);
        return name;                
    }
 
 
    /**
     * Returns 0 before initialize has built the pool.
     */
    static int getSize()
    {
        if( mTonePool != null)
            return mTonePool.size();
        return 0;
    }

    /**
     * An index past the end yields null instead of throwing, and the scanning loops treat null as
     * an empty slot.
     */
    private static final Tone pGetTone(int i)
    {
        try
        {
            if( mTonePool != null)
                return (Tone)mTonePool.elementAt(i);
        }
        catch (IndexOutOfBoundsException e)
        {
            // handle calls past the size of the vector
        }
        return null;
    }

    /**
     * Removes only the first matching tone whose origin is not 0.
     */
    public static void remove(String productID)
    {
        Tone a = null; 
        int n = getSize();
        for(int i=0; i < n; i++)
        {
            a = pGetTone(i);
            if( a != null )             
            {
	            if( a.getOrigin() != 0 )   // don't compare on Gallery tones
	            {
                    if( ToneGallery.compareProductID(productID, a.getProductID()) )
                    {
                        remove(a);
                        return;
                    }
                }
            }
        }   
    }

	/**
	 * Looks up the first tone with this ID and removes it through remove(Tone).
	 */
	public static void remove(int id)
	{
		Tone tone = getToneFromID(id);
		if (mTonePool != null && tone != null)
			remove(tone);
	}

    /**
     * If the tone's ID is the current default call tone, the default is reset to the built-in ID
     * before anything else. An EVENT_AUDIO with code -6 announces the removal. A tone whose origin
     * is not 0 is also dropped from sUserStore and uncounted.
     */
    public static void remove(Tone tone)
    {
        if( mTonePool != null)
        {
            synchronized(mTonePool)
            {
                if( tone.getResourceID() == pGetDefaultCallRingTone() )
                    pRestoreDefaultCallRingTone();

                AudioManager.eventAudio(new Event(Event.EVENT_AUDIO, 
                                                  -6, 
                                                  tone.getResourceID(), 
                                                  tone.getProductID()));
                VectorUtils.eqRemoveElement(mTonePool, tone);
				if (tone.getOrigin() != 0) 
				{
	                sUserStore.remove(tone);
					pDecrementInstalledCount();
				}
            }
        }
    }

    /**
     * Walks backwards so that each removal does not shift the indexes still to be visited.
     * Afterwards it clears the user store and resets the ID counter to -2000 and the count to 0.
     */
    public static void removeAllStored() 
    {
        Tone a = null; 
        int n = getSize();
        // backwards because the number will change 
        for(int i=(n-1); i >= 0; i--)
        {
            a = pGetTone(i);
            if( a != null && a.getOrigin() != 0)
            {
                remove(a);
            }

        }
   	                        
        sUserStore.removeAll();
        pSetLastResourceID(DEFAULT_TONE_GALLERY_UID);
		pSetMaxTonesInstalled(0);
    }



    //
    // class information
    public static int getToneClassFromID(int id) 
    {
        // Returns 0 when no tone has the ID.
        int toneClass = 0;
        Tone a  = null;
        int n = getSize();
        for(int i=0; i < n; i++)
        {
            a = pGetTone(i);
            if( a != null )
            {
                if( a.getResourceID() == id )
                {
                    toneClass = a.getToneClass();
                    break;
                }
            }
        }
        return toneClass;        
    }


    //
    // filter information
    public static int getFiltersFromID(int id)
    {
        // Returns the initial filter of the first tone with the ID, or 0 when there is none, so
        // the has checks below report false for unknown IDs.
        int filters = 0;
        Tone a  = null;
        int n = getSize();
        for(int i=0; i < n; i++)
        {
            a = pGetTone(i);
            if( a != null )
            {
                if( a.getResourceID() == id )
                {
                    filters = a.getInitialFilter();
                    break;
                }
            }
        }
        return filters;
    }
    
    /**
     * Each of these three methods tests one bit of the initial filter: bit value 1 here, 2 for
     * hasBuzzer and 4 for hasFlasher.
     */
    public static boolean hasSound(int resourceID)
    {    
        int filters = getFiltersFromID(resourceID);
        if((filters & 1) != 0)
            return true;
        return false;
    }

    public static boolean hasBuzzer(int resourceID)
    {    
        int filters = getFiltersFromID(resourceID);
        if((filters & 2) != 0)
            return true;
        return false;
    }

    public static boolean hasFlasher(int resourceID)
    {    
        int filters = getFiltersFromID(resourceID);
        if((filters & 4) != 0)
            return true;
        return false;
    }


    //
    // volume information
    public static int setVolumeFromID(int id, int volume)
    {
        // Changes the first tone with the ID. The change is persisted to sUserStore only when the
        // tone's origin is not 0.
        int result = Errors.NOT_FOUND;
        Tone a  = null;
        int n = getSize();
        for(int i=0; i < n; i++)
        {
            a = pGetTone(i);
            if( a != null )
            {
                if (a.getResourceID() == id)
                {
                    a.setVolume(volume);
                    if (a.getOrigin() != 0)
                        sUserStore.update(a);
                    result = Errors.OK;
                    break;
                }
            }
        }
        return result;        
    }


    //
    // name information
    public static void setNameFromID(int id, String name)
    {
        // Renames the first tone with the ID and persists it only when its origin is not 0.
        // Nothing is reported if the ID is not found.
        Tone a  = null;
        int n = getSize();
        for(int i=0; i < n; i++)
        {
            a = pGetTone(i);
            if( a != null )
            {
                if (a.getResourceID() == id)
                {
                    a.setName(name);
                    if (a.getOrigin() != 0)
                        sUserStore.update(a);
                    break;
                }
            }
        }
    }


    // return null if not found
    public static String getNameFromID(int id) 
    {
        String name = null;
        Tone a  = null;
        int n = getSize();
        for(int i=0; i < n; i++)
        {
            a = pGetTone(i);
            if( a != null )
            {
                if( a.getResourceID() == id )
                {
                    name = a.getName();
                    break;
                }
            }
        }
        return name;        
    }

    // return null if not found
    public static String getGroupNameFromID(int id) 
    {
        String group = null;
        Tone a  = null;
        int n = getSize();
        for(int i=0; i < n; i++)
        {
            a = pGetTone(i);
            if( a != null )
            {
                if( a.getResourceID() == id )
                {
                    group = a.getGroupName();
                    break;
                }
            }
        }
        return group;
    }

    public static Tone getToneFromID(int id) 
    {
        // Linear scan that returns the first tone with the ID, or null. generateResourceID relies
        // on it to spot IDs that are taken.
        Tone tone = null;
        Tone a = null;

        int n = getSize();
        for(int i=0; i < n; i++)
        {
            a = pGetTone(i);
            if( a != null )
            {
                if( a.getResourceID() == id )
                {
                    tone = a;
                    break;
                }
            }
        }
        return tone;
    }

    // the test tone is only listed when enabled in the settings
    private static final boolean pAllowTone(int id)
    {
		// Every ID except -999 is allowed. -999 is listed only while the test-tone setting is on.
		boolean value = false;
		if (id == -999)
		{
			if(Settings.getBooleanValue(ENABLE_TEST_TONE, false))
				value = true;
		}
		else
			value = true;
		return value;
    }
    
    public static Vector getGroupNames(int ringToneClass,
                                       int IDFilter    )   // matched against the tone rights
    {
        // A tone is included if its class shares a bit with ringToneClass and it passes the rights
        // filter. IDFilter 0 or tone rights 0 always pass, and otherwise they must share a bit.
        // Example: IDFilter 2 with rights 6 passes, but rights 4 does not. Groups starting with ##
        // are dropped unless ringToneClass is -1, and the result is sorted with no duplicates.
        Tone a = null;
        Vector groups = new Vector();
        int n =getSize();
        for (int i=0; i < n; i++)
        {
            a = pGetTone((i));
            if( a != null )
            {
                if( (ringToneClass & a.getToneClass()) != 0 )
                {
                    int rights = a.getRights();
                     if( (IDFilter == 0) || (rights == 0) || ((rights & IDFilter) != 0)  ) 
                    {           
                        String group = a.getGroupName();
                        boolean pShow = true;
                        
                        if( group.startsWith(HIDDEN_TAG) && (ringToneClass != -1) )
                            pShow = false;
                       
                        if( pAllowTone(a.getResourceID()) == false )
                            pShow = false;
                        
                        if( pShow && !Tools.isStringInVector(groups, group) )
                        {
                            VectorUtils.insertSorted(groups, group);
                        }
                    }
                
                }
            }
        }
        return groups;        
    }
 
    public static Vector getProductIDs(int origin) 
    {
        // Returns the product IDs of tones with exactly this origin, in pool order and with
        // duplicates kept.
        Tone a = null;
        Vector productIDs = new Vector();
        int n =getSize();
        for (int i=0; i < n; i++)
        {
            a = pGetTone((i));
            if( a != null )
                if (a.getOrigin() == origin)
                {
                    productIDs.addElement(a.getProductID());
                }
        }
        return productIDs;
    }

    public static Vector getProductIDs() 
    {
        // Includes every tone in the pool, whatever its origin.
        Tone a = null;
        Vector productIDs = new Vector();
        int n =getSize();
        for (int i=0; i < n; i++)
        {
            a = pGetTone((i));
            if( a != null )
            {            
                productIDs.addElement(a.getProductID());
            }
        }
        return productIDs;
    }

    public static Vector getNamesFromGroup(String groupName,
                                           int ringToneClass,
                                           int IDFilter )         // matched against the tone rights
    {
        // Uses the same class, rights, hidden-tag and test-tone filters as getGroupNames, but on
        // tone names within one group. Here a null slot ends the scan.
        Tone a = null;
        Vector names = new Vector();
        int n =getSize();
        for (int i=0; i < n; i++)
        {
            a = pGetTone((i));
            if( a == null )
                break;

            if( (ringToneClass & a.getToneClass()) != 0 )
            {
                int rights = a.getRights();               
                if( (IDFilter == 0) || (rights == 0) || ((rights & IDFilter) != 0)  ) 
                {
                    String gName = a.getGroupName();
                    if( gName.equals(groupName) )
                    {
                        String name = a.getName();
                        boolean pShow = true;
                        
                        if( name.startsWith(HIDDEN_TAG) && (ringToneClass != -1) )
                            pShow = false;
                       
                        if( pAllowTone(a.getResourceID()) == false )
                            pShow = false;
                       
                        if( pShow && !Tools.isStringInVector(names, name) )
                        {
                            VectorUtils.insertSorted(names, name);
                        }
                    }
                }
            }
        }
        return names;        
    }

    public static boolean isNameInGroup(String name, String groupName)
    {
        // A name counts as present when the lookup returns a nonzero ID.
        boolean result = false;
        int id = getIDFromNameAndGroup(name, groupName);
        if( id != 0 )
            result = true;
        return result;
    }
 
    public static int getIDFromNameAndGroup(String name, String groupName)
    {
        // Returns the ID of the first tone with an exactly equal group and name, or 0 when there
        // is none.
        Tone a = null;
        int n =getSize();
        for (int i=0; i < n; i++)
        {
            a = pGetTone((i));
            if( a != null )
            {
                String gName = a.getGroupName();
                if( gName.equals(groupName) )
                {
                    if( a.getName().equals(name) )
                        return a.getResourceID();
                }
            }
        }
        return 0;        
    }


    //
    // test+demo methods 
    
    //--- play all tones ---
    //--- for testing ---
    public static void playAllTones()
    {
        // A class mask of -1 matches every tone whose class is nonzero.
        playTonesByClass(-1);
    
    }

    public static void playTonesByClass(int ringToneType)
    {
        // Starts each matching tone once with looping turned off, pausing 15 ms between starts. An
        // interrupted pause is ignored.
        Tone a;
        int n =getSize();
        
	    for (int i=0; i < n; i++)
		{
            a = pGetTone((i));
            if( a == null )
                continue;
            
            if( (ringToneType & a.getToneClass()) != 0 )
            {
                 a.setLoop(false);
		         a.play(-1);
		  		 try
		{
  			 Thread.sleep(15);
                 }            
          catch (InterruptedException e)
    	          { } 
		
		         }
        }

    }
    

    // debugging
     public static void listTones(int ringToneClass)
    { 
        // Logs two lines for each tone whose class matches the mask, using the same mask test as
        // playTonesByClass.
        Tone a;
        int n =getSize();
        DEBUG.p("#### List ToneGallery Tones ####");
        DEBUG.p("There are " + n +
                    " Tones installed in the Gallery");   

        for (int i=0; i < n; i++)
        {
            a = pGetTone((i));
            if( a == null )
                continue;

            if( (ringToneClass & a.getToneClass()) != 0 )
            {
                DEBUG.p("ToneID:" + a.getResourceID() + 
                        " ProductID:" + a.getProductID() +
                        " Origin " + a.getOrigin() +
						" Rights: " + a.getRights());
           
                DEBUG.p("    Name:" + a.getName() +
                        " Group:" + a.getGroupName() +
                        " pFilter:" + a.getPlaybackFilter() + 
                        " oFilter:" + a.getInitialFilter() +
                        " Class:" + a.getToneClass() +
                        " Volume:" + a.getVolume() +
                        " Route:" + a.getRoute());
            }
        }    
    
    }

    public static void displayState()
    {
        // Logs the pool and installed counts, the user store's own state if it exists, and then
        // every tone.
        DEBUG.p("#### ToneGallery state ####");
        DEBUG.p("     " + getSize() + " Tones in the Gallery.");
        DEBUG.p("     " + getMaxTonesInstalled() + " Tones installed in the Gallery.");
        if(sUserStore != null)
            sUserStore.displayState();
        else
            DEBUG.p("    ToneGalleryStore not setup"); 
        listTones(-1);
    }
}
