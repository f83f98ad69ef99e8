/*
 * Persists tone gallery entries as serialized ToneRecordStore bytes in two SettingsDB stores, both
 * keyed by ToneGallery.generateGalleryID. Tones of origin 1 or 3 go to the synced store and all
 * others go to the local one. Callers get the single instance through initializeFromSysApp and
 * then add, update or remove tones; pStorable picks the store for each. On a data store restore
 * event, merge converts old-style tone settings and then registers every stored tone that
 * ToneGallery lacks. Either that event or an auto sync done event sets the synced flag and fires
 * the callback given to setSyncCallback once.
 */
package danger.audio;

import danger.app.DataStore;
import danger.app.Event;
import danger.app.Listener;
import danger.app.SettingsDB;
import danger.system.Settings;
import danger.system.SysApp;
import danger.util.DEBUG;
import danger.util.StringUtils;

/**
    Keeps the tones of the tone gallery in SettingsDB stores

    @see danger.app.SettingsDB
**/

class ToneGalleryStore extends danger.app.Listener
{
    /** The static instance for ToneGalleryStore **/
    static ToneGalleryStore sInstance = null;

    /** The names we use for the stores **/
    static final String TONE_GALLERY_STORE_NAME = "ToneGallery";
    static final String TONE_GALLERY_LOCAL_NAME = "ToneGalleryLocal";

    /** keys of the old-style tone gallery settings **/
    static final String TG_LAST_UID = "TGLUID";
    /**
     * Keys from the older tone gallery, which kept up to OLD_STYLE_MAX slots directly in Settings.
     * Per-slot keys are formed by appending the slot index, so slot 3's ID key is
     * TG_RING_TONE_IDBASE followed by "3".
     */
    static final String TG_TIMESTAMP = "TGTS";
    static final int OLD_STYLE_MAX = 10;
    static final String TG_RING_TONE_BASE = "TGRT";
    static final String TG_RING_TONE_IDBASE = "TGRTID";
    static final String TG_RING_TONE_TYPE_BASE = "TGRTT";
    static final String TG_RING_TONE_NAME = "TGRN";

    /** contains synced tones **/
    private SettingsDB mToneSettingsStore = null;

    /** contains local tones **/
    private SettingsDB mToneSettingsLocal = null;
    /**
     * Starts from whether the system has already auto-synced, so an instance made after the sync
     * still reports true.
     */
    private boolean mSynced = SysApp.hasAutoSynced();
    /**
     * A one-shot event: pSendSyncedEvent sends it and then clears it.
     */
    private Event mSyncEvent;

    /** creates a ToneGalleryStore if there isn't one already **/
    public static ToneGalleryStore initializeFromSysApp()
    {
        // Only the first call constructs the store; later calls return the same instance.
        if (sInstance == null)
        {
            sInstance = new ToneGalleryStore();
            if (sInstance == null)
            {
                DEBUG.p("AUDIO::ToneGalleryStore not setup");
            }
        }
        return sInstance;
    }

    /**
     * Debug dump of one store; a null store prints nothing. Each entry's bytes are added to the
     * size total before being decoded into a Tone. If getBytes throws, that entry is skipped
     * uncounted. A decode failure after the read leaves its bytes in the total.
     */
    private final void pDisplaySettingsDBState(SettingsDB ds, String name)
    {
        if (ds != null)
        {
            int numElements = ds.getNumEntries();
            DEBUG.p("ToneGalleryStore: " + name +
                " has " + numElements + " elements");
            ds.dump();
            int totalSize = 0;
            for(int ii = 0; ii < numElements; ii++)
            {
                String key = ds.getKey(ii);
                byte [] blob;
                try
                {
                    blob = ds.getBytes(key);
                    totalSize += blob.length;
                    ToneRecordStore trs;
                    trs = new ToneRecordStore(blob);
                    Tone nt = trs.createTone();
                    if (nt != null)
                    {
                        nt.displayState();
                        // The Tone exists only for display, so it is destroyed right away.
                        nt.destroy();
                    }
                }
                catch(Exception e)
                {
                    // skip entries that can't be read
                }
            }
            DEBUG.p("   size: " + totalSize);
        }
    }

    /** displays the state for this DataStore **/
    void displayState()
    {
        DEBUG.p("#### ToneGalleryStore state ####");
        pDisplaySettingsDBState(mToneSettingsStore, TONE_GALLERY_STORE_NAME);
        pDisplaySettingsDBState(mToneSettingsLocal, TONE_GALLERY_LOCAL_NAME);
    }

    /**
        Handles the auto sync done and data store restored events.
    **/
    public boolean receiveEvent(Event e)
    {
        // Events arrive because the constructor registered this listener as the auto sync notifyee
        // of both stores. Unhandled types go to the Listener base class.
        switch (e.type)
        {

        case Event.EVENT_AUTO_SYNC_DONE: // auto sync done
            DEBUG.p("AUDIO::EVENT_AUTO_SYNC_DONE");
            // Reset after a sync, presumably because the set of stored tones may have changed.
            ToneGallery.resetInstalledCount();
            mSynced = true;
            pSendSyncedEvent();
            return true;

        case Event.EVENT_DATASTORE_RESTORED: // data store restored
            DEBUG.p("AUDIO::EVENT_DATASTORE_RESTORED, merging");
            // Merge runs before the flag is set and the callback fires, so the callback's listener
            // sees the restored tones already registered.
            merge();
            mSynced = true;
            pSendSyncedEvent();
            return true;
        }
        return super.receiveEvent(e);
    }

    /**
        Merge our Simple Settings DB with the Tone Gallery after a data store
        restore.
    **/
    void merge()
    {
        // Old-style tones are added to ToneGallery first, which lets the isInstalled checks below
        // see them.
        pConvertTonesToNew();

        int numElements = mToneSettingsStore.getNumEntries();
        for (int i = 0; i < numElements; i++)
        {
            String key = mToneSettingsStore.getKey(i);
            // A null comes back when the read failed, since pGetByteValueDS swallows exceptions.
            byte [] value = pGetByteValueDS(key, true);
            if (value == null)
            {
                continue;
            }
            ToneRecordStore trs = new ToneRecordStore(value);
            // see if we are in the ToneGallery, if not, install
            String productID = trs.getProductID();
            int resourceId = trs.getToneResourceID();

            // Only missing tones are registered, so tones already installed are not registered a
            // second time. The same check repeats for the local store below.
            if(!ToneGallery.isInstalled(productID, resourceId))
            {
                DEBUG.p("AUDIO::Install tone " + productID + " " + resourceId);
                ToneGallery.register(trs);
            }
        }

        numElements = mToneSettingsLocal.getNumEntries();
        for (int i = 0; i < numElements; i++)
        {
            String key = mToneSettingsLocal.getKey(i);
            byte [] value = pGetByteValueDS(key, false);
            if (value == null)
            {
                continue;
            }
            ToneRecordStore trs = new ToneRecordStore(value);
            // see if we are in the ToneGallery, if not, install
            String productID = trs.getProductID();
            int resourceId = trs.getToneResourceID();

            if(!ToneGallery.isInstalled(productID, resourceId))
            {
                DEBUG.p("AUDIO::Install tone " + productID + " " + resourceId);
                ToneGallery.register(trs);
            }
        }
        // Called once after both loops, so the count reflects every tone registered here.
        ToneGallery.resetInstalledCount();
    }

    private final String pCreateKey(Tone theTone)
    {
        return ToneGallery.generateGalleryID(theTone);
    }

    /** tones of origin 1 and 3 go into the synced store **/
    private final boolean pStorable(Tone theTone)
    {
        // A null tone, or any origin other than 1 or 3, yields false, and such tones are kept in
        // the local store.
        boolean result = false;
        if (theTone != null)
        {
            switch (theTone.getOrigin())
            {
                case 1:
                case 3:
                    result = true;
                    break;
            }
        }
        return result;
    }

    private final void pSendSyncedEvent() {
        if (mSyncEvent != null) {
            // The event goes to its own listener. It is then cleared, so later syncs or restores
            // send nothing until setSyncCallback is called again.
            mSyncEvent.getListener().sendEvent(mSyncEvent);
            mSyncEvent = null;
        }
    }

    void setSyncCallback(Event e) {
        mSyncEvent = e;
    }

    boolean isSynced() {
        return mSynced;
    }

    /**
        Replaces a Tone in the ToneGallery data store

        @param theTone  What we want to save to the data storage
    **/
    void update(Tone theTone)
    {
        // Remove comes before add so the entry stored under the same gallery ID is replaced. If
        // the tone's origin changed, the old entry in the other store stays.
        remove(theTone);
        add(theTone);
    }

    void add(Tone theTone)
    {
        String key = pCreateKey(theTone);
        if (key != null)
        {
                DEBUG.p("AUDIO::ToneGalleryStore.Add " + key);
            // Same routing rule as remove, so add and remove for one tone always use the same
            // store.
            boolean forStore = pStorable(theTone);
            ToneRecordStore trs = theTone.createToneRecordStore();
            if (trs != null)
            {
                // Write failures are swallowed inside pSetByteValueDS, so add gives no sign that
                // the write failed.
                pSetByteValueDS(key, trs.toByteArray(), forStore);
            }
            else
            {
                DEBUG.p("AUDIO::ToneGalleryStore " +
                    "failed to add Tone to service");
            }
        }
        else
        {
            DEBUG.p("AUDIO::ToneGalleryStore " +
                "failed to create key for store");
        }
    }

    void remove(Tone theTone)
    {
        // The key is not checked for null here, unlike in add; any exception from the store is
        // swallowed in pRemoveDS.
        String key = pCreateKey(theTone);
        boolean forStore = pStorable(theTone);
        pRemoveDS(key, forStore);
    }

    void removeAll()
    {
        // Clears every entry in both stores; it does not touch ToneGallery's own list.
        mToneSettingsStore.clearAll();
        mToneSettingsLocal.clearAll();
    }

    private final void pRemoveDS(String key, boolean isStore)
    {
        if (isStore)
        {
            try {
                mToneSettingsStore.remove(key);
            }
            catch (Exception e) {
                // bad, don't crash
            }
        }
        else
        {
            try {
                mToneSettingsLocal.remove(key);
            }
            catch (Exception e) {
                // bad, don't crash
            }
        }
    }

    /**
     * Returns null if the key is absent in a way that throws, or on any other read failure.
     */
    private final byte [] pGetByteValueDS(String key, boolean isStore)
    {
        byte [] result = null;
        if (isStore)
        {
            try {
                result = mToneSettingsStore.getBytes(key);
            }
            catch (Exception e) {
                // bad, don't crash
            }
        }
        else
        {
            try {
                result = mToneSettingsLocal.getBytes(key);
            }
            catch (Exception e) {
                // bad, don't crash
            }
        }
        return result;
    }

    private final void pSetByteValueDS(String key, byte [] value,
        boolean isStore)
    {
        if (isStore)
        {
            try
            {
                mToneSettingsStore.setBytes(key, value);
            }
            catch (Exception e) {
                // bad, don't crash
            }
        }
        else
        {
            try
            {
                mToneSettingsLocal.setBytes(key, value);
            }
            catch (Exception e) {
                // bad, don't crash
            }
        }
    }

    private final void pRemove(String key)
    {
        // The key is removed from the plain Settings and also from the synced store.
        Settings.remove(key);
        pRemoveDS(key, true);
    }

    /**
     * Deletes 4 keys for each of the OLD_STYLE_MAX (10) slots plus the last-UID and timestamp
     * keys: 42 removals in all.
     */
    private final void pCleanTheGrass()
    {
        // this removes the old-style tone settings
        for (int i = 0; i < OLD_STYLE_MAX; i++)
        {
            // remove the ID
            pRemove(TG_RING_TONE_IDBASE + Integer.toString(i));
            // remove the type
            pRemove(TG_RING_TONE_TYPE_BASE + Integer.toString(i));
            // remove the tone data
            pRemove(TG_RING_TONE_BASE + Integer.toString(i));
            // remove the name
            pRemove(TG_RING_TONE_NAME + Integer.toString(i));
        }
        // remove the last UID
        pRemove(TG_LAST_UID);
        // remove the timestamp field
        pRemove(TG_TIMESTAMP);
    }

    private final void pConvertTonesToNew()
    {
        // -1 means no old-style gallery was ever saved, so nothing is converted or cleaned.
        int lastUID = Settings.getIntValue(TG_LAST_UID, -1);
        if (lastUID != -1)
        {
            // need to convert old tones to new
            DEBUG.p("AUDIO::Saving old SMS ringtones into the new ToneGallery");

            // read the tones the old tone gallery saved in the settings
            for (int i = 0; i < OLD_STYLE_MAX; i++)
            {
                int id = Settings.getIntValue(TG_RING_TONE_IDBASE +
                    Integer.toString(i), 0);
                // An ID of 0 marks an empty slot.
                if (id == 0) // no value, skip
                {
                    continue;
                }
                int type = Settings.getIntValue(TG_RING_TONE_TYPE_BASE +
                    Integer.toString(i), 0);
                String name = Settings.getStringValue(TG_RING_TONE_NAME +
                    Integer.toString(i));
                // type 1 entries hold hex-encoded tone data
                if (type == 1 && !ToneGallery.isInstalled(null, id))
                {
                    String tone = Settings.getStringValue(
                        TG_RING_TONE_BASE + Integer.toString(i));
                    byte [] bytes = StringUtils.hexStringToBytes(tone);
                    ToneGallery.add(1, bytes, name, id,
                        null, null, 1, 0, false);
                }
            }
            // Removing TG_LAST_UID afterward makes the next merge skip conversion.
            pCleanTheGrass();
        }
    }

    private ToneGalleryStore()
    {
        // The local store is created with false and the synced store with true. Both use fixed
        // names, so every instance shares the same data.
        mToneSettingsLocal =
            new SettingsDB(TONE_GALLERY_LOCAL_NAME, false);
        mToneSettingsStore =
            new SettingsDB(TONE_GALLERY_STORE_NAME, true);

        if ((mToneSettingsStore == null) || (mToneSettingsLocal == null))
        {
            DEBUG.p("AUDIO::ToneGalleryStore failed to create DS");
        }
        else {
            // Both stores, plus the global auto sync done registration, deliver their events to
            // receiveEvent.
            mToneSettingsStore.setAutoSyncNotifyee(this);
            mToneSettingsLocal.setAutoSyncNotifyee(this);
            DataStore.registerListenerForAutoSyncDone(this);
        }
    }
}
