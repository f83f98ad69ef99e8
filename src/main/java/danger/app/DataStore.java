package danger.app;

import danger.io.BackingStoreTransaction;
import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Service;
import danger.system.Hardware;
import danger.system.SysApp;
import danger.util.ArrayUtils;
import danger.util.Collections;
import danger.util.DEBUG;
import danger.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Vector;

public final
class DataStore
implements Comparable
{
    /**
     * Sentinel head of the circular doubly linked list of all stores; it holds no records and
     * never matches a lookup. It is also the lock for the list and for sAllowAutoSyncToService.
     */
    private static DataStore    sList = new DataStore ();
    private static boolean      sAllowAutoSyncToService = false;
    private static Vector       mAutoSyncListeners = new Vector ();
    /**
     * Bits of mDBFlags; record-level bits are RECORD_MODIFIED and AUTO_SYNC_WAIT_FOR_CONFIRM
     * below.
     */
    private static final int    AUTO_SYNC = 1;
    private static final int    PENDING_AUTO_SYNC = 2;
    private static final int    DO_NOT_PRESERVE = 4;
    private static final int    BUSY = 8;


    // XXX should shared just be a flag instead of a name prefix?

    public static final int     RECORD_MODIFIED = 1;
    public static final int     AUTO_SYNC_WAIT_FOR_CONFIRM = 2;
    public static final int     RECORD_FLAG_MASK = 0xf;

    private static final int    AUTO_SYNC_BASE_UID = -1;


    public static final boolean DEBUG_AUTO_SYNC = true;
    public static final boolean DEBUG_AUTO_SYNC_UID = false;


    private static final int    INITIAL_ARRAY_LENGTH = 
                                    ArrayUtils.idealIntArrayLength (4);


    // both the linked list and DS access synchronize in the same order:
    // first lock the linked list sList (if required), then lock the DS.
    private int         mRecordCount;
    private int         mDBFlags;
    private String      mName;
    private int         mLastModified;
    private int         mLastSynced;
    private byte[][]    mRecords;
    private int[]       mFlags;

    private int[]       mUIDs;
    private int         mVersion;
    private int         mAutoSyncNextUID;
    private int         mDeletedCount;
    private int[]       mDeletedUIDs;
    private Listener    mAutoSyncNotifyee;
    private boolean     mBlockAutoSyncToService;

    private DataStore   mNext;
    private DataStore   mPrev;

    private int[]       mPendingUIDsForDelete;
    private int         mPendingUIDsForDeleteCount;


    protected DataStore ()
    {
        // A one-node ring pointing to itself means the list is empty.
        mPrev = mNext = this;

        updateLastModified ();
    }


    /**
     * autoSync is applied by createDataStore after linking, not here.
     */
    DataStore (String name, boolean autoSync)
    {
        mName = name;

        mRecords = new byte[INITIAL_ARRAY_LENGTH][];
        mFlags = new int[INITIAL_ARRAY_LENGTH];
        mUIDs = new int[INITIAL_ARRAY_LENGTH];
    }


    /*
     * allocate arrays large enough to hold 'length' records without
     * reallocation.
     */
    DataStore (
        int     length
    )
    {
        // Padded to idealIntArrayLength, so capacity can be larger than length.
        int     idealLength = ArrayUtils.idealIntArrayLength (length);

        mRecords = new byte[idealLength][];
        mFlags = new int[idealLength];
        mUIDs = new int[idealLength];
    }


    /*
     * read in our state.
     */
    DataStore (
        ObjectInputStream   in
    )
    throws IOException
    {
        int     i;

        // read the header info.
        mRecordCount = in.readInt ();
        // Capacity is rounded from the saved count; zero records still get arrays from
        // idealIntArrayLength(0).
        int     length = ArrayUtils.idealIntArrayLength (mRecordCount);
        mDBFlags = in.readInt ();
        mName = in.readString ();
        mLastModified = in.readInt ();
        mLastSynced = in.readInt ();

        mRecords = new byte[length][];
        mFlags = new int[length];
        mUIDs = new int[length];


        // now read in the row data.  the vast majority of the size is here.
        for (i = 0; i < mRecordCount; i++) {
            mRecords[i] = in.readBinary ();
            mFlags[i] = in.readInt ();
            mUIDs[i] = in.readInt ();
        }


        // read the auto-sync stuff.
        mVersion = in.readInt ();
        mAutoSyncNextUID = in.readInt ();
        mDeletedCount = in.readInt ();

        int     deleteCount = in.readInt ();
        // The delete-list length is read separately from mDeletedCount because flatten writes the
        // whole array, including spare capacity.
        mDeletedUIDs = new int[deleteCount];
        for (i = 0; i < deleteCount; i++)
            mDeletedUIDs[i] = in.readInt ();
    }


    /*
     * flatten our internal state into the output stream.
     */
    private final void flatten (
        ObjectOutputStream  out
    )
    throws IOException
    {
        int         i;
        int         recordCount = mRecordCount;


        // write the header info.
        out.writeInt (mRecordCount);
        out.writeInt (mDBFlags);
        out.writeString (mName);
        out.writeInt (mLastModified);
        out.writeInt (mLastSynced);


        // now write the row data.  the vast majority of the size is here.
        for (i = 0; i < recordCount; i++) {
            out.writeBinary (mRecords[i]);
            out.writeInt (mFlags[i]);
            out.writeInt (mUIDs[i]);
        }


        // write the auto-sync stuff.
        out.writeInt (mVersion);
        out.writeInt (mAutoSyncNextUID);
        out.writeInt (mDeletedCount);

        // The full array length is written rather than mDeletedCount, so unused zero slots are
        // saved too; updatePendingDeleteList later trims by the last nonzero entry.
        if (mDeletedUIDs != null) {
            int     deleteCount = mDeletedUIDs.length;
            out.writeInt (deleteCount);
            for (i = 0; i < deleteCount; i++)
                out.writeInt (mDeletedUIDs[i]);
        } else
            out.writeInt (0);
    }


    public static final void flattenStores ()
    throws IOException
    {
        DataStore               w;
        OutputStream            out;

        // do it for each datastore.
        for (w = sList.mNext; w != sList; w = w.mNext) {
            out = Application.sAppImpl.makeDataStoreOutputStream (w.mName);
            w.flatten (new ObjectOutputStream (out));
            out.close ();
        }
    }


    static final String constructFullName (String name)
    {
        Application app = Application.getCurrentApp ();

        if (app == null) // system datastore
            return "system:" + name;
        else
            return (app.getBundle ().getClassName () + ':' + name);
    }


    static final String constructSharedName (String name)
    {
        return ("shared:" + name);
    }


    static final void discardDataStores (Bundle b)
    {
        DataStore           current;
        // The trailing colon stops one class name from matching another that only starts with it.
        String              filter = b.getClassName () + ':';


        synchronized (sList) {

            current = sList;
            while (true) {
                current = current.mNext;
                if (current == sList)
                    break;

                // get the full name and check.
                if (current.mName.startsWith (filter))
                    current.discardOnReboot (true);
            }
        }
    }


    /**
     * dump our data store list on System.err, for debugging use only.
     */
    public static final void dumpList ()
    {
        DataStore       w;
        Vector          v;


        synchronized (sList) {
        
            v = new Vector ();
            w = sList.mNext;
            while (w != sList) {
                v.addElement (w);
                w = w.mNext;
            }
            Collections.sort (v);


            int         i, size = v.size ();
            for (i = 0; i < size; i++) {
                w = (DataStore) v.elementAt (i);
                System.err.println (
                    "DS '" + w.mName + "' r=" + w.mRecordCount + " b=" +
                    w.getByteSize () + " u=" + w.getBytesUsed ());
            }
        }
    }


    /**
     * compare to.
     */
    public final int compareTo (Object o)
    {
        return mName.compareTo (((DataStore) o).mName);
    }


    /**
     * discard all of our generic data stores on reboot.
     */
    public static final void discardAllOnReboot ()
    {
        DataStore       w;


        synchronized (sList) {
            w = sList.mNext;
            while (w != sList) {
                synchronized (w) {
                    w.discardOnReboot (true);
                }
                w = w.mNext;
            }
        }
    }


    /**
     * create a generic data store to be associated with the caller's 
     * application.
     */
    public static final DataStore createDataStore (String name)
    {
        return createDataStore (name, false, false);
    }


    /**
     * create a generic data store to be associated with the caller's 
     * application.
     */
    public static final DataStore createDataStore (
        String      name,
        boolean     autoSync
    )
    {
        return createDataStore (name, autoSync, false);
    }


    /**
     * create a data store with name 'name' that may be shared 
     * across multiple Bundles.
     */
    public static final DataStore createSharedDataStore (String name)
    {
        return createDataStore (constructSharedName (name), false, true);
    }


    /**
     * create a data store with name 'name' that may be shared 
     * across multiple Bundles, and optionally set it up to auto-sync.
     */
    public static final DataStore createSharedDataStore (
        String      name,
        boolean     autoSync
    )
    {
        return createDataStore (constructSharedName (name), autoSync, true);
    }


    public static final DataStore createDataStore (
        String      name,
        boolean     autoSync,
        boolean     shared
    )
    {
        DataStore       w;


        // Non-shared names are prefixed with the current app's class, or "system:" when there is
        // none. Shared names keep their "shared:" prefix.
        if (! shared)
            name = constructFullName (name);

        synchronized (sList) {
            w = sList;
            while (true) {
                w = w.mNext;
                if (w == sList)
                    break;
                // An existing store is returned as is; the autoSync argument is then ignored.
                if (name.equals (w.mName))
                    return w;
            }

            w = new DataStore (name, autoSync);

            // Appended before the tail, with the list lock held for the whole find-or-create.
            w.mNext = sList;
            w.mPrev = sList.mPrev;
            sList.mPrev.mNext = w;
            sList.mPrev = w;


            if (autoSync) {
                w.autoSync (true);
                // The next UID is computed after the flag is set, starting from -1 in a new empty
                // store.
                w.mAutoSyncNextUID = w.autoSyncGetNextUID ();
            } else {
                w.mAutoSyncNextUID = 0;
            }
        }

        return w;
    }


    /**
     * recover all of our data stores from the system.
     */
    public static final void recoverDataStores ()
    {
        DataStore       w;


        synchronized (sList) {

            // Keeps pulling saved stores until none remain, linking each at the tail.
            while ((w = Application.sAppImpl.recoverDataStore ()) != null) {
                w.mNext = sList;
                w.mPrev = sList.mPrev;
                sList.mPrev.mNext = w;
                sList.mPrev = w;

                if (w.autoSync ()) {
                    DEBUG.p ("recovering datastore \"" + w.getFullName () + 
                        '"');
                    // Recovered auto-sync stores queue unacked deletes and unconfirmed records for
                    // sending again before the next UID is computed.
                    w.autoSyncPrepareForResend ();
                    w.mAutoSyncNextUID = w.autoSyncGetNextUID ();
                } else
                    w.mAutoSyncNextUID = 0;
            }
        }
    }


    /**
     * find the DS named 'name' if it already exists.
     */
    public static final DataStore findDataStore (String name)
    {
        return findDataStore (name, false);
    }


    /**
     * find the DS named 'name' if it already exists.
     */
    public static final DataStore findDataStore (String name, boolean isShared)
    {
        if (! isShared)
            name = constructFullName (name);
        return _findDataStore (name);
    }


    /**
     * find the DS named 'name' if it already exists.
     */
    public static final DataStore findSharedDataStore (String name)
    {
        return _findDataStore (constructSharedName (name));
    }


    static final DataStore _findDataStore (String name)
    {
        DataStore       w;

        synchronized (sList) {
            w = sList;
            while (true) {
                w = w.mNext;
                if (w == sList)
                    break;
                if (name.equals (w.mName))
                    return w;
            }
        }

        return null;
    }


    /**
     * assign a version number to the DataStore.  the version is sent
     * along with every auto-sync transaction.
     */
    public final void setVersion (int newVersion)
    {
        synchronized (this) {
            mVersion = newVersion;
        }
    }


    /**
     * return the current version number.
     */
    public final int getVersion ()
    {
        return mVersion;
    }


    private final int autoSyncGetNextUID ()
    {
        //XXX find a faster way to do this.  should be quick for incoming syncs.
        int         i, r = AUTO_SYNC_BASE_UID;
        synchronized (this) {
            // The scan runs over every record, so its cost grows with the record count.
            for (i = 0; i < mRecordCount; i++) {
                int     assignedUID = getRecordUID (i);

                if (assignedUID > 0) {
                    // Local UIDs are negative and confirmed UIDs positive; both are folded into
                    // one magnitude so the next local UID is below every UID in use. With UIDs 5
                    // and -3, r ends at -6.
                    if (assignedUID >= -r)
                        r = -(assignedUID + 1);
                } else if (assignedUID < 0) {
                    if (assignedUID <= r)
                        r = assignedUID - 1;
                }
            }//for (all records)
        }

        // The result is always negative, and addRecord and insertRecord count down from it.
        return r; // negative.
    }


    /**
     * semantics: if a DS has no new information, it simply 
     * returns true, even if a call to backingStoreToService()
     * would fail.  otherwise, this is just a logical
     * and() of backingStoreToService() for all
     * "sync-worthy" DS's.  a DS is sync-worthy
     * if it is auto-sync'd and has new information.
     *
     * the return value is best interpreted as
     * "do we have any enqueued network traffic as a result
     * of this call?"  false means the user/developer
     * should be notified that something unexpected went wrong.
     */
    public static final boolean autoSyncToService ()
    {
        boolean     result;

        // Until allowAutoSyncToService(true) is called, no store is sent and the result is false.
        if (! sAllowAutoSyncToService)
            return false;

        result = true;

        try {
            DataStore   w;


            // walk through each DS and sync out any changed records.

            w = sList;
            // The list lock is held only while stepping to the next node, so a store can be sent
            // without holding sList. This keeps the lock order list-then-store and never holds
            // sList across network sends.
            do {
                synchronized (sList) {
                    w = w.mNext;
                    if (w == sList)
                        break;
                }


                // need to sync out this data store if it is auto-sync'd
                // and has new information on it.
                boolean     needToSync = false;
                synchronized (w) {
                    if (w.autoSync ())
                        needToSync = w.pendingAutoSync ();
                }        


                // push this guy back out to the service.
                if (needToSync)
                    result &= w.backingStoreToService ();
            } while (true);
        } catch (Exception e) {
            DEBUG.p ("DataStore.autoSyncToService: caught " + e);
            e.printStackTrace ();

            return false;
        }


        return result;
    }


    /**
     @return false if auto-sync to the service is blocked, true otherwise.
     */
    final boolean backingStoreToService ()
    {
        int                         i;

        BackingStoreTransaction     addT = null;
        BackingStoreTransaction     removeT = null;
        BackingStoreTransaction     updateT = null;

        // a negative UID marks a record that has not yet been
        // confirmed by the service.
        int[]                       addUIDs = null;
        int[]                       removeUIDs = null;
        int[]                       updateUIDs = null;

        int                         addCount;
        int                         updateCount;


        byte[][]                updateRecords = null;
        byte[][]                addRecords = null;

        // used as a prefix for output messages.
        String                  name = "ds \"" + mName + "\": ";

        DEBUG.p (name + "autosync to service");
        synchronized (this) {

            // Set while a sync from the service is being resolved; the pending flag stays set so
            // the store is retried later.
            if (mBlockAutoSyncToService) {
                DEBUG.p (name + "autosync blocked");
                return false;
            }


            // send any records that were added.
            addCount = 0;
            updateCount = 0;
            // Counting first and filling after allows exact-size arrays. Both passes run under the
            // same lock so the counts match the fill.
            for (i = 0; i < mRecordCount; i++) {

                // adding a record to the service takes precedence over
                // updating records.
                if (getRecordUID (i) < 0 && ! autoSyncWaitForConfirm (i))
                    addCount++;
                else if (isRecordDirty (i))
                    updateCount++;
            }


            // allocate arrays exactly large enough for the adds.
            if (addCount > 0) {
                addUIDs = new int[addCount];
                addRecords = new byte[addCount][];
                addT = new BackingStoreTransaction ();

                DEBUG.p (name + "add " + addCount + " recs");
            }


            // process any dirty records.
            if (updateCount > 0) {
                updateUIDs = new int[updateCount];
                updateRecords = new byte[updateCount][];
                updateT = new BackingStoreTransaction ();

                DEBUG.p (name + "update " + updateCount + " recs");
            }


            // fill up the arrays, now that we have them.
            if (addCount > 0 || updateCount > 0) {

                int         addIndex = 0;
                int         updateIndex = 0;
                for (i = 0; i < mRecordCount; i++) {

                    int     recordUID = getRecordUID (i);

                    if (recordUID < 0 && ! autoSyncWaitForConfirm (i)) {

                        // Adds carry the positive magnitude of the local UID; the ack returns that
                        // same value, matched by Math.abs in the add/update response handler.
                        addUIDs[addIndex] = - recordUID;
                        addRecords[addIndex] = getRecordData (i);
                        addIndex++;

                        // Marking the record as waiting stops it from being sent as an add again
                        // before the ack comes back.
                        autoSyncWaitForConfirm (i, true);

                    } else if (isRecordDirty (i)) {

                        // A record that is waiting for confirmation but dirty is sent as an update
                        // with its magnitude, since its negative UID is not a service UID yet.
                        recordUID = Math.abs (recordUID);

                        // unmark the record as dirty.
                        setRecordDirty (i, false);

                        updateUIDs[updateIndex] = recordUID;
                        updateRecords[updateIndex] = getRecordData (i);
                        updateIndex++;

                        autoSyncWaitForConfirm (i, true);
                    }
                }//for (all records)
            }


            // if anything was deleted, encode the removal.
            if (mPendingUIDsForDeleteCount > 0) {

                removeT = new BackingStoreTransaction ();
                removeUIDs = new int[mPendingUIDsForDeleteCount];

                DEBUG.p (name + "delete " + mPendingUIDsForDeleteCount + 
                         " recs");


                // encode the UIDs we are supposed to remove.
                int         n = mPendingUIDsForDeleteCount;
                System.arraycopy (mPendingUIDsForDelete, 0, removeUIDs, 0, n);

                // clear the pending delete list.
                mPendingUIDsForDeleteCount = 0;
                mPendingUIDsForDelete = null;

            }


            // we know that everything we cared about, we sent off.
            pendingAutoSync (false);
        }//synchronized


        // send off the pending messages, if any.
        try {

            if (removeT != null) {
                removeT.setDBName (mName);
                removeT.setDBVersion (mVersion);
                removeT.setCommand ((short) 1); // delete
                removeT.setUIDs (removeUIDs);
                removeT.setRecords (null);

                Service.send (removeT);
            }

                
            if (addT != null) {
                addT.setDBName (mName);
                addT.setDBVersion (mVersion);
                addT.setCommand ((short) 0); // add
                addT.setUIDs (addUIDs);
                addT.setRecords (addRecords);

                Service.send (addT);
            }

                
            if (updateT != null) {
                updateT.setDBName (mName);
                updateT.setDBVersion (mVersion);
                updateT.setCommand ((short) 2); // update
                updateT.setUIDs (updateUIDs);
                updateT.setRecords (updateRecords);

                Service.send (updateT);
            }

        } catch (Exception e) {
        }

        // Returns true even when a send threw, since the return only reports whether the store was
        // blocked.
        return true;
    }


    /**
     * handle the response, dispatching it to the appropriate DS.
     */
    public static final void processBackingStoreResponse (
        BackingStoreTransaction     bst
    )
    {
        // used as a prefix for output messages.
        String                  name;

        try {
            DataStore               dest;


            // find the data store which sent this response.
            String                  dbName = bst.getDBName ();
            name = "ds \"" + dbName + "\": ";
            // Responses for an empty name or for a store no longer on the list are ignored.
            if (StringUtils.isEmpty (dbName) || 
            (dest = _findDataStore (dbName)) == null)
                return;

            switch (bst.getCommand ()) {
                case 0: // add
                case 2: // update
                    DEBUG.p (name + "got ack for ADD/UPDATE");
                    dest.processBackingStoreAddOrUpdateResponse (bst);
                    break;

                case 1: // delete
                    DEBUG.p (name + "got ack for DELETE");
                    dest.processBackingStoreRemoveResponse (bst);
                    break;

                // Unknown command codes are ignored.
                default:
                    break;
            }
        } catch (Exception e) {
            DEBUG.p ("DataStore.processBackingStoreResponse: caught " + e);
            e.printStackTrace ();
            return;
        }
    }


    /**
     * handle a dispatched response from the backing store service.
     */
    final void processBackingStoreAddOrUpdateResponse (
        BackingStoreTransaction     bst
    )
    {
        synchronized (this) {

            int         i;
            int[]       uids = bst.getUIDs ();

            // For each acked UID, the first record whose UID magnitude matches is confirmed and
            // given the positive UID. Cost is records times UIDs.
            for (i = 0; i < uids.length; i++) {
                int     newUID = uids[i];

                // store the confirmed (positive) UID and clear the
                // "waiting for confirmation" flag.
                int         j;
                for (j = 0; j < mRecordCount; j++) {
                    int     curUID = getRecordUID (j);

                    // Math.abs matches both an unconfirmed local record (-n) and an already
                    // confirmed one (n) sending an update.
                    if (newUID == Math.abs (curUID)) {
                        setRecordUID (j, newUID);
                        autoSyncWaitForConfirm (j, false);
                        break;
                    }
                }
            }//for (all uids from BackingStoreTransaction)
        }//synchronized
    }


    /**
     * handle a dispatched response from the backing store service.
     */
    final void processBackingStoreRemoveResponse (
        BackingStoreTransaction     bst
    )
    {
        synchronized (this) {

            int         i;
            int[]       uids = bst.getUIDs ();

            for (i = 0; i < uids.length; i++) {
                int     j, rid = uids[i];

                // find this thing in the deleted UIDs and clear it.
                for (j = 0; j < mDeletedCount; j++)
                    if (rid == mDeletedUIDs[j]) {
                        mDeletedUIDs[j] = 0;
                        break;
                    }
            }//for (all uids from BackingStoreTransaction)


            // get rid of any cleared entries.
            updateDeleteList ();
        }//synchronized
    }

    public final int getRecordCount ()
    {
        return mRecordCount;
    }


    /**
     * Returns the date/time when this data store was last modified.
     *
     * @return a UNIX()-style time stamp.
     */
    public final int getLastModified ()
    {
        return mLastModified;
    }


    /**
     * Returns the date/time when this data store was last synced.
     *
     * @return a UNIX()-style time stamp.
     */
    public final int getLastSynced ()
    {
        return mLastSynced;
    }


    public final String getFullName ()
    {
        return mName;
    }


    /**
     * Marks the database as modified right now.
     */
    public final void updateLastModified ()
    {
        mLastModified = Hardware.getDate ();
    }


    /*
     * mark that the real last sync date was right now.
     */
    public final void updateLastSynced ()
    {
        mLastSynced = Hardware.getDate ();
    }


    /**
     * mark whether this data store's existence should
     * not be preserved during reboot.
     *
     * by default, data stores are preserved.
     */
    public final void discardOnReboot (boolean newState)
    {
        synchronized (this) {
            if (newState)
                mDBFlags |= DO_NOT_PRESERVE;
            else
                mDBFlags &= ~DO_NOT_PRESERVE;
        }
    }


    /**
     * returns true if this database will be
     * deleted on reboot.
     */
    public final boolean discardOnReboot ()
    {
        return ((mDBFlags & DO_NOT_PRESERVE) != 0);
    }


    /*
     * return true if auto-sync is enabled.
     */
    public final boolean autoSync ()
    {
        return ((mDBFlags & AUTO_SYNC) != 0);
    }


    /**
     * enable or disable auto-sync.
     */
    protected final void autoSync (boolean value)
    {
        synchronized (this) {
            if (value)
                mDBFlags |= AUTO_SYNC;
            else
                mDBFlags &= ~AUTO_SYNC;
        }
    }


    /**
     * indicates that the data store has local modifications that
     * have not yet been sent to the service.
     */
    final boolean pendingAutoSync ()
    {
        return ((mDBFlags & PENDING_AUTO_SYNC) != 0);
    }


    /**
     * set whether we have pending auto-sync transactions or not.
     */
    final void pendingAutoSync (boolean value)
    {
        synchronized (this) {
            if (value)
                mDBFlags |= PENDING_AUTO_SYNC;
            else
                mDBFlags &= ~PENDING_AUTO_SYNC;
        }
    }


    // ===========================================
    // synchronization support.


    final boolean isBusy ()
    {
        return ((mDBFlags & BUSY) != 0);
    }


    final void setBusy (boolean newBusy)
    {
        synchronized (this) {
            if (newBusy)
                mDBFlags |= BUSY;
            else
                mDBFlags &= ~BUSY;
        }
    }


    protected final void requestAutoSync ()
    {
        // mark the data store as requiring autosync before asking
        // the system for an auto-sync pass.
        pendingAutoSync (true);

        SysApp.needAutoSync ();
    }


    // ===========================================
    // record list accessors


    /**
     * Appends a record to the list, as defined by
     * {@link #addRecord(byte[], int, int)} with no flags.
     */
    public final int addRecord (byte[] record)
    {
        return addRecord (record, 0);
    }


    /**
     * Appends a record to the list, as defined by
     * {@link #addRecord(byte[], int, int)} with
     * an ID of 0, or the next auto-sync UID if auto-sync is enabled.
     */
    public final int addRecord (byte[] record, int flags)
    {
        synchronized (this) {
            int     uid;

            if (autoSync ())
                uid = mAutoSyncNextUID--;
            else
                uid = 0;


            return addRecord (record, flags, uid);
        }
    }


    /**
     * Appends a record to the list.
     *
     * @param record the byte array representing the record.  this method
     *              does not copy the array, only a reference to it.
     *
     * @param flags the record's flags.
     *
     * @param uid a unique identifier associated with the record.
     *
     * @return the index of the record in the list.
     */
    public final int addRecord (byte[] record, int flags, int uid)
    {
        int     rc;

        synchronized (this) {
            setBusy (true);
            rc = _addRecord (record, flags, uid);
            updateLastModified ();
            setBusy (false);
        }

        // Only new local (negative) UIDs make a record an add; a non-negative uid passed in
        // explicitly never triggers a sync request.
        if (autoSync () && uid < 0)
            requestAutoSync ();

        return rc;
    }


    private final int _addRecord (byte[] record, int flags, int uid)
    {
        // Growth is about 1.5x plus 10, then rounded by idealIntArrayLength; from 4 slots that
        // asks for 16.
        if (mRecords.length == mRecordCount) {
            int         length = mRecords.length;
            length = (length * 3 / 2) + 10;
            length = ArrayUtils.idealIntArrayLength (length);

            byte[][]    newRecords = new byte[length][];
            int[]       newFlags = new int[length];
            int[]       newIDs = new int[length];

            System.arraycopy (mRecords, 0, newRecords, 0, mRecordCount);
            System.arraycopy (mFlags, 0, newFlags, 0, mRecordCount);
            System.arraycopy (mUIDs, 0, newIDs, 0, mRecordCount);

            mRecords = newRecords;
            mFlags = newFlags;
            mUIDs = newIDs;
        }

        int         r = mRecordCount++;

        mRecords[r] = record;
        // Because setRecordFlags keeps the masked bits of the slot, the slot must be clean here.
        // Removal and new arrays zero slots, so a new record starts with no sync bits.
        setRecordFlags (r, flags);

        mUIDs[r] = uid;

        return r;
    }


    /**
     * insert a record into the list.  treating the record list as a
     * linked list, this method corresponds to any of the insertAfter
     * or insertBefore methods.
     *
     * @param record the record to insert.
     * @param index where you'd like the record inserted.
     * @return the index of the inserted record
     *
     * @exception ArrayIndexOutOfBoundsException if <tt>index</tt> was
     *              greater than the record count or less than
     *              zero.
     */
    public final int insertRecord (
        byte[]  record, 
        int     index
    )
    throws ArrayIndexOutOfBoundsException
    {
        return insertRecord (record, index, 0);
    }


    /**
     * insert a record into the list.  treating the record list as a
     * linked list, this method corresponds to any of the insertAfter
     * or insertBefore methods.
     *
     * @param record the record to insert.
     * @param index where you'd like the record inserted.
     * @param flags the flags for the new record
     * @return the index of the inserted record
     *
     * @exception ArrayIndexOutOfBoundsException if <tt>index</tt> was
     *              greater than the record count or less than
     *              zero.
     */
    public final int insertRecord (
        byte[]  record, 
        int     index,
        int     flags
    )
    throws ArrayIndexOutOfBoundsException
    {
        int     uid, r;
        boolean requestAutoSync;

        synchronized (this) {
            // check the arguments.
            if (index < 0 || index > mRecordCount)
                throw new ArrayIndexOutOfBoundsException ();


            setBusy (true);
            requestAutoSync = autoSync ();
            // The UID is read before the insert and only used up when auto-sync is on; with
            // auto-sync off the record still gets mAutoSyncNextUID, which is 0 for non-auto-sync
            // stores.
            uid = mAutoSyncNextUID;
            r = _insertRecord (record, index, flags, uid);

            if (requestAutoSync)
                mAutoSyncNextUID--;

            updateLastModified ();
            setBusy (false);
        }

        // The sync request is made outside the store lock, so SysApp.needAutoSync never runs while
        // this store is held.
        if (requestAutoSync)
            requestAutoSync ();

        return r;
    }


    private final int _insertRecord (
        byte[]  newRecord, 
        int     index,
        int     flags,
        int     uid
    )
    {
        byte[][]    oldRecords = mRecords;
        int[]       oldFlags = mFlags;
        int[]       oldUIDs = mUIDs;

        byte[][]    newRecords = oldRecords;
        int[]       newFlags = oldFlags;
        int[]       newUIDs = oldUIDs;

        // When the arrays are full, only the prefix before index is copied here; the tail is
        // shifted into the new arrays by the copies below.
        if (mRecords.length == mRecordCount) {
            int         length = mRecords.length;
            length = (length * 3 / 2) + 10;
            length = ArrayUtils.idealIntArrayLength (length);

            newRecords = new byte[length][];
            newFlags = new int[length];
            newUIDs = new int[length];

            System.arraycopy (mRecords, 0, newRecords, 0, index);
            System.arraycopy (mFlags, 0, newFlags, 0, index);
            System.arraycopy (mUIDs, 0, newUIDs, 0, index);
        }

        // When no growth happened, source and destination are the same array; System.arraycopy
        // handles overlapping ranges as if through a temporary copy, so shifting right is safe.
        System.arraycopy (mRecords, index, 
            newRecords, index + 1, mRecordCount - index);
        System.arraycopy (mFlags, index, 
            newFlags, index + 1, mRecordCount - index);
        System.arraycopy (mUIDs, index, 
            newUIDs, index + 1, mRecordCount - index);


        mRecords = newRecords;
        mFlags = newFlags;
        mUIDs = newUIDs;

        mRecordCount++;


        // fill in the new element itself.
        mRecords[index] = newRecord;
        // The mask rule in setRecordFlags carries the low bits of whatever is in this slot, which
        // after the shift is a copy of the old occupant. So the slot is cleared first, and a new
        // record starts with no sync bits.
        mFlags[index] = 0;
        setRecordFlags (index, flags);

        mUIDs[index] = uid;

        return index;
    }


    /**
     * remove a record from the list.
     *
     * @param index the index of the record to remove.
     */
    public final void removeRecord (int index)
    {
        boolean     requestAutoSync = false;

        synchronized (this) {
            if (index < 0 || index >= mRecordCount)
                return;

            setBusy (true);
            if (autoSync ()) {
                int     uid = getRecordUID (index);

                // A record needs a delete sent only if the service knows it: either confirmed
                // (positive UID) or already sent and awaiting its ack. Unsent local records vanish
                // without network traffic.
                if (uid > 0 || autoSyncWaitForConfirm (index)) {
                    // Math.abs turns a pending local UID into the magnitude the add transaction
                    // sent, since adds send -recordUID.
                    addToDeletedList (Math.abs (uid));
                    requestAutoSync = true;
                }
            }

            _removeRecord (index);
            updateLastModified ();
            setBusy (false);
        }


        if (requestAutoSync)
            requestAutoSync ();
    }


    public final void removeRecordWithoutAutoSync (int index)
    {
        synchronized (this) {
            if (index < 0 || index >= mRecordCount)
                return;

            setBusy (true);
            _removeRecord (index);
            updateLastModified ();
            setBusy (false);
        }
    }


    public final void removeRecordByUID (int uid)
    {
        synchronized (this) {
            int     i;
            for (i = 0; i < mRecordCount; i++)
                if (mUIDs[i] == uid) {
                    // removeRecord re-enters this store's monitor, which Java allows; the loop
                    // stops at once because indices shift after the removal.
                    removeRecord (i);
                    break;
                }
        }
    }


    private final void _removeRecord (int index)
    {
        // shift things around.
        int     lastIndex = mRecordCount - 1;

        // Removing the last element needs no shift.
        if (index < lastIndex) {
            System.arraycopy (mRecords, index + 1, mRecords, index,
                lastIndex - index);
            System.arraycopy (mFlags, index + 1, mFlags, index,
                lastIndex - index);
            System.arraycopy (mUIDs, index + 1, mUIDs, index,
                lastIndex - index);
        }


        // erase the empty space at the end, which helps
        // the garbage collector know what we are trying to do.
        mRecords[lastIndex] = null;
        mFlags[lastIndex] = 0;
        mUIDs[lastIndex] = 0;

        mRecordCount--;


        // if we are using four times the space we need (a lot of records),
        // then shrink the array.
        if (mRecords.length >= (mRecordCount * 4) && mRecords.length > 100) {
            int         length = mRecordCount;
            length = ArrayUtils.idealIntArrayLength (length);

            byte[][]    newRecords = new byte[length][];
            int[]       newFlags = new int[length];
            int[]       newIDs = new int[length];

            System.arraycopy (mRecords, 0, newRecords, 0, mRecordCount);
            System.arraycopy (mFlags, 0, newFlags, 0, mRecordCount);
            System.arraycopy (mUIDs, 0, newIDs, 0, mRecordCount);

            mRecords = newRecords;
            mFlags = newFlags;
            mUIDs = newIDs;
        }
    }


    /*
     * remove all records.
     */
    public final void removeAllRecords ()
    {
        boolean     req = false;

        synchronized (this) {
            setBusy (true);

            if (autoSync ()) {
                for (int i = 0; i < mRecordCount; i++) {
                    int     uid = getRecordUID (i);


                    if (uid > 0 || autoSyncWaitForConfirm (i)) {
                        addToDeletedList (Math.abs (uid));
                        req = true;
                    }
                }//for (all records)
            }


            _removeAllRecords ();
            updateLastModified ();
            setBusy (false);
        }


        if (req)
            requestAutoSync ();
    }


    private final void _removeAllRecords ()
    {
        // An empty store keeps its current arrays rather than reallocating.
        if (mRecordCount == 0)
            return;


        mRecordCount = 0;
        mRecords = new byte[INITIAL_ARRAY_LENGTH][];
        mFlags = new int[INITIAL_ARRAY_LENGTH];
        mUIDs = new int[INITIAL_ARRAY_LENGTH];
    }


    /**
     * Each UID goes into two lists: mDeletedUIDs is kept until the service acks the delete (and is
     * flattened), while mPendingUIDsForDelete is the queue for the next outgoing transaction and
     * is emptied when sent.
     */
    private final void addToDeletedList (int uid)
    {
        // update the permanent delete list.
        if (mDeletedUIDs == null) {
            mDeletedUIDs = new int[INITIAL_ARRAY_LENGTH];
            mDeletedCount = 0;
        }

        if (mDeletedUIDs.length == mDeletedCount) {
            int     length = ArrayUtils.idealIntArrayLength (
                                mDeletedCount * 3 / 2 + 10);
            int[]   allocated = new int[length];

            System.arraycopy (mDeletedUIDs, 0, allocated, 0, mDeletedCount);
            mDeletedUIDs = allocated;
        }


        // Duplicates are not checked; the same UID can be queued more than once.
        mDeletedUIDs[mDeletedCount++] = uid;


        // put this record in the pending delete queue.
        if (mPendingUIDsForDelete == null) {
            mPendingUIDsForDelete = new int[INITIAL_ARRAY_LENGTH];
            mPendingUIDsForDeleteCount = 0;
        }

        if (mPendingUIDsForDelete.length == mPendingUIDsForDeleteCount) {
            int     length = ArrayUtils.idealIntArrayLength (
                                mPendingUIDsForDeleteCount * 3 / 2 + 10);
            int[]   allocated = new int[length];

            System.arraycopy (mPendingUIDsForDelete, 0, 
                allocated, 0, mPendingUIDsForDeleteCount);
            mPendingUIDsForDelete = allocated;
        }

        mPendingUIDsForDelete[mPendingUIDsForDeleteCount++] = uid;
    }


    /**
     * Compacts mDeletedUIDs after acks have zeroed entries. If every entry is cleared the list
     * becomes null with count 0, which flatten writes as a zero-length list.
     */
    private final void updateDeleteList ()
    {
        if (mDeletedCount == 0)
            return;

        // iterate through the deleted UIDs, getting counts.
        int         validCount = 0;
        int[]       newDeleteList = null;
        int         i, n = mDeletedCount;
        for (i = 0; i < n; i++)
            if (mDeletedUIDs[i] != 0)
                validCount++;

        // anything to do?
        if (validCount == mDeletedCount)
            return;


        // generate the new list.
        if (validCount > 0) {
            newDeleteList = new int[validCount];
            validCount = 0;
            for (i = 0; i < n; i++) {
                if (mDeletedUIDs[i] != 0)
                    newDeleteList[validCount++] = mDeletedUIDs[i];
            }
        }


        // install the new list.
        mDeletedUIDs = newDeleteList;
        mDeletedCount = validCount;
    }


    /**
     * Rebuilds the outgoing delete queue from the persisted delete list after recovery, so
     * unacknowledged deletes are sent again.
     */
    private final void updatePendingDeleteList ()
    {
        if (mDeletedUIDs == null) {
            mPendingUIDsForDeleteCount = mDeletedCount = 0;
            mPendingUIDsForDelete = null;
            return;
        }


        // scan backwards through the array, looking for !0.
        int         i;
        // The count is taken as the position of the last nonzero entry plus one; a zero entry
        // before it is kept in the count and copied into the queue.
        for (i = mDeletedUIDs.length - 1; i >= 0; i--)
            if (mDeletedUIDs[i] != 0)
                break;

        // When every entry is zero, i is -1 and the count becomes 0.
        mDeletedCount = i + 1;
        if (mDeletedCount > 0) {
            mPendingUIDsForDeleteCount = mDeletedCount;
            mPendingUIDsForDelete = new int[mPendingUIDsForDeleteCount];
            System.arraycopy ( 
                mDeletedUIDs, 
                0, 
                mPendingUIDsForDelete, 
                0, 
                mPendingUIDsForDeleteCount);

            pendingAutoSync (true);
        }
    }


    /*
     * clear the "waiting for confirmation" flag on all records.
     * records that already have a positive UID are marked dirty,
     * so they are resent as updates.
     */
    private final void autoSyncClearUnconfirmedFlags ()
    {
        boolean         newState = false;
        int             i, n;

        synchronized (this) {

            for (i = 0, n = mRecordCount; i < n; i++) {

                int     flag = mFlags[i];
                if ((flag & AUTO_SYNC_WAIT_FOR_CONFIRM) != 0) {
                    flag &= ~AUTO_SYNC_WAIT_FOR_CONFIRM;

                    // records known to the service get resent as updates.
                    if (mUIDs[i] > 0)
                        flag |= RECORD_MODIFIED;


                    mFlags[i] = flag;
                    newState = true;
                }
            }


            // anything unconfirmed needs to be resent.
            if (newState)
                pendingAutoSync (true);
        }
    }


    /**
     * Run after recovery: anything sent before the restart but never acknowledged is queued again.
     * Failures are only logged, so recovery of the remaining stores goes on.
     */
    final void autoSyncPrepareForResend ()
    {
        try {
            updatePendingDeleteList ();
            autoSyncClearUnconfirmedFlags ();
        } catch (Exception e) {
            DEBUG.p ("DataStore.autoSyncPrepareForResend: caught " + e);
        }
    }


    /**
     * Returns a new array holding references to the records
     * in the list.  The record data itself is not copied.
     */
    public final byte[][] getRecords ()
    {
        synchronized (this) {
            byte[][]    newRecords = new byte[mRecordCount][];
            System.arraycopy (mRecords, 0, newRecords, 0, mRecordCount);

            return newRecords;
        }
    }


    /**
     * get the data of a record at a particular index.
     *
     * @param index which index.
     * @return the record's data
     */
    public final byte[] getRecordData (int index)
    {
        synchronized (this) {
            if (index < 0 || index >= mRecordCount)
                return null;

            return mRecords[index];
        }
    }


    /**
     * get index of a record by its UID.
     *
     * return the index of the record, or
     *  -1 if there is no record with the given ID.
     */
    public final int getRecordIndexByUID (int uid)
    {
        synchronized (this) {
            int     i;

            for (i = 0; i < mRecordCount; i++)
                if (mUIDs[i] == uid)
                    return i;
        }

        return -1;
    }


    /**
     * get record with a given UID.
     *
     * return the byte array representing the data of the record, or
     *  null if there is no record with the given ID.
     */
    public final byte[] getRecordDataByUID (int uid)
    {
        synchronized (this) {
            int     i;

            for (i = 0; i < mRecordCount; i++)
                if (mUIDs[i] == uid)
                    return mRecords[i];
        }

        return null;
    }


    /**
     * returns the flags associated with a given record.
     *
     * @param index which record.
     */
    public final int getRecordFlags (int index)
    {
        synchronized (this) {
            if (index < 0 || index >= mRecordCount)
                return 0;

            return mFlags[index];
        }
    }


    /**
     * returns true if the record has been modified
     */
    public final boolean isRecordDirty (int index)
    {
        synchronized (this) {
            if (index < 0 || index >= mRecordCount)
                return false;

            return ((mFlags[index] & RECORD_MODIFIED) != 0);
        }
    }


    /*
     * returns true if the record has been sent to the backing store
     * and is waiting for confirmation.
     */
    final boolean autoSyncWaitForConfirm (int index)
    {
        synchronized (this) {
            if (index < 0 || index >= mRecordCount)
                return false;

            return ((mFlags[index] & AUTO_SYNC_WAIT_FOR_CONFIRM) != 0);
        }
    }


    /**
     * any business information associated with the record.
     */
    public final int getRecordUID (int index)
    {
        synchronized (this) {
            if (index < 0 || index >= mRecordCount)
                return 0;

            return mUIDs[index];
        }
    }


    /**
     * replaces an existing record in the list, marking it
     * as modified.
     *
     * @param index the index of the record to replace.
     * @param record the new contents of the record.
     */
    public final void setRecordData (int index, byte[] record)
    {
        synchronized (this) {
            setRecordData (index, record, true);
        }
    }


    /**
     * replaces an existing record in the list.
     *
     * @param index the index of the record to replace.
     * @param record the new contents of the record.
     * @param modified mark the record as dirty.
     */
    public final void setRecordData (int index, byte[] record, boolean modified)
    {
        synchronized (this) {
            if (index < 0 || index >= mRecordCount)
                return;

            mRecords[index] = record;

            // Passing false replaces the data without marking it dirty or touching the modified
            // time, as when applying data from the service.
            if (modified) {
                setRecordDirty (index, true);
                updateLastModified ();
            }
        }
    }


    public final void setRecordDataByUID (int uid, byte[] record)
    {
        setRecordDataByUID (uid, record, true);
    }


    public final void setRecordDataByUID (
        int     uid, 
        byte[]  record, 
        boolean setDirty
    )
    {
        synchronized (this) {
            int     index;
            for (index = 0; index < mRecordCount; index++)
                if (mUIDs[index] == uid) {
                    mRecords[index] = record; 
                    break;
                }


            // index equals mRecordCount when no record matched, so nothing is marked.
            if (setDirty && index < mRecordCount) {
                setRecordDirty (index, true);
                updateLastModified ();
            }
        }
    }


    /**
     * sets the flags associated with an existing record.
     *
     * Note that this call will never change the bits in
     * {@link DataStore#RECORD_FLAG_MASK}.
     *
     * @param index which index to set the flags.
     * @param flags the flags to set.
     */
    public final void setRecordFlags (int index, int flags)
    {
        synchronized (this) {
            if (index < 0 || index >= mRecordCount)
                return;

            setBusy (true);

            // The low four bits (RECORD_MODIFIED, AUTO_SYNC_WAIT_FOR_CONFIRM and two spare) belong
            // to the store; callers can only change bits outside RECORD_FLAG_MASK.
            mFlags[index] = (flags & ~RECORD_FLAG_MASK) |
                            (mFlags[index] & RECORD_FLAG_MASK);

            updateLastModified ();
            setBusy (false);
        }
    }


    public final void setRecordFlagsByUID (int uid, int flags)
    {
        synchronized (this) {
            setBusy (true);

            int     i;
            for (i = 0; i < mRecordCount; i++) {
                if (uid == mUIDs[i]) {
                    mFlags[i] = (flags & ~RECORD_FLAG_MASK) |
                                (mFlags[i] & RECORD_FLAG_MASK);
                    updateLastModified ();
                    break;
                }
            }

            setBusy (false);
        }
    }


    public final void setRecordDirty (int index, boolean newState)
    {
        synchronized (this) {
            if (index < 0 || index >= mRecordCount)
                return;

            setBusy (true);
            _setRecordDirty (index, newState);
            setBusy (false);
        }

        // Marking a record dirty asks for a sync, but only after the store lock is released.
        if (newState && autoSync ())
            requestAutoSync ();
    }


    private final void _setRecordDirty (int index, boolean newState)
    {
        if (newState)
            mFlags[index] |= RECORD_MODIFIED;
        else
            mFlags[index] &= ~RECORD_MODIFIED;
    }


    /**
     * sets or clears the record's "waiting for confirmation" flag.
     */
    protected final void autoSyncWaitForConfirm (
        int     index, 
        boolean waitForConfirm)
    {
        // No bounds check: an invalid index throws rather than being ignored like the other
        // accessors.
        synchronized (this) {
            if (waitForConfirm)
                mFlags[index] |= AUTO_SYNC_WAIT_FOR_CONFIRM;
            else
                mFlags[index] &= ~AUTO_SYNC_WAIT_FOR_CONFIRM;
        }
    }


    /**
     * changes a record's business information.
     */
    public final void setRecordUID (int index, int id)
    {
        try {
            synchronized (this) {

                if (index < 0 || index >= mRecordCount)
                    return;

                mUIDs[index] = id;
            }//synchronized (this)
        } catch (Exception e) {
            return;
        }
    }


    // ======================================================
    // sorting algorithms

    /**
     * sorts the list, according to the criteria mandated by the
     * Comparator.
     */
    public final void sort (Comparator cmp)
    {
        synchronized (this) {

            int     i, j;

            // XXX better algoithms...this one sucks!

            // get the first element in the right place.
            for (i = 1; i < mRecordCount; i++)
                if (cmp.compare (mRecords[0], mRecords[i]) > 0)
                    swapRecords (0, i);


            for (i = 2; i < mRecordCount; i++) {
                byte[]  tmpRec = mRecords[i];
                int     tmpFlags = mFlags[i];
                int     tmpUID = mUIDs[i];
                j = i;
                // A comparator that is not consistent could walk j down to 0 and index -1.
                while (cmp.compare (tmpRec, mRecords[j - 1]) < 0) {
                    mRecords[j] = mRecords[j - 1];
                    mFlags[j] = mFlags[j - 1];
                    mUIDs[j] = mUIDs[j - 1];
                    j--;
                }

                mRecords[j] = tmpRec;
                mFlags[j] = tmpFlags;
                mUIDs[j] = tmpUID;
            }
        }
    }


    /**
     * sorts the list by the record's UID/business information.
     */
    public final void sortByUID ()
    {
        synchronized (this) {

            int     i, j;

            // XXX better algoithms...this one sucks!

            // get the first element in the right place.
            for (i = 1; i < mRecordCount; i++)
                if ((mUIDs[i] - mUIDs[0]) < 0)
                    swapRecords (0, i);


            for (i = 2; i < mRecordCount; i++) {
                byte[]  tmpRec = mRecords[i];
                int     tmpFlags = mFlags[i];
                int     tmpUID = mUIDs[i];
                j = i;
                while ((mUIDs[j - 1] - tmpUID) > 0) {
                    mRecords[j] = mRecords[j - 1];
                    mFlags[j] = mFlags[j - 1];
                    mUIDs[j] = mUIDs[j - 1];
                    j--;
                }

                mRecords[j] = tmpRec;
                mFlags[j] = tmpFlags;
                mUIDs[j] = tmpUID;
            }
        }
    }


    /**
     * insert a record into the list but ensure that it remains
     * sorted.  this is almost certainly more efficient than
     * getRecords() followed by a manual insert followed by setRecords()
     *      <p>
     * if no records exist, the new record is inserted at 0, any
     * subsequent record is inserted while keeping the list
     * sorted.
     *
     * @param cmp compare two records.
     * @param newRecord the record to insert.
     * @return the index of the record inserted
     */
    public final int insertRecordSorted (
        Comparator      cmp, 
        byte[]          newRecord)
    {
        synchronized (this) {

            int         i;

            i = binarySearchFaster (cmp, newRecord);
            i++;

            // insertRecord uses the auto-sync UID, which the second overload replaces with the
            // given UID afterwards.
            insertRecord (newRecord, i);

            return i;
        }
    }


    /**
     * insert a record into the list but ensure that it remains
     * sorted according to the new record's UID.  this is
     * almost certainly more efficient than
     * getRecords() followed by a manual insert followed by setRecords()
     *      <p>
     * if no records exist, the new record is inserted at 0,
     * and any subsequent record is inserted while keeping the list
     * sorted.
     *
     * @param newUID the UID of the new record.
     * @param newRecord the record to insert.
     * @return the index of the record inserted
     */
    public final int insertRecordSorted (
        int             newUID,
        byte[]          newRecord)
    {
        synchronized (this) {

            int         i;

            i = binarySearchFaster (newUID);
            i++;

            insertRecord (newRecord, i);
            setRecordUID (i, newUID);

            return i;
        }
    }


    /**
     * finds a record in the list using a binary search.  only
     * works for lists sorted by UID.
     *
     * @param key the UID to search for
     * @return the index of the record matching key, if it was found.
     *  returns -1 if the record wasn't found
     */
    public final int binarySearch (int key)
    {
        int         low = 0;
        int         high = mRecordCount - 1;

        int         mid;
        int         midUID;

        while (low <= high) {
            // Midpoint by shift; record counts stay far below the point where low + high could
            // overflow.
            mid = (low + high) >> 1;
            midUID = mUIDs[mid];

            // Subtraction compare, with the same overflow limit as sortByUID; the list must be
            // sorted by that same ordering.
            if ((midUID - key) > 0)
                high = mid - 1;
            else if ((midUID - key) < 0)
                low = mid + 1;
            else
                return mid;
        }

        return -1;
    }


    public final int binarySearch (Comparator cmp, byte[] key)
    {
        int         low = 0;
        int         high = mRecordCount - 1;

        int         mid;
        int         compareValue;

        while (low <= high) {
            mid = (low + high) >> 1;
            compareValue = cmp.compare (key, mRecords[mid]);

            if (compareValue < 0)
                high = mid - 1;
            else if (compareValue > 0)
                low = mid + 1;
            else
                return mid;
        }

        return -1;
    }


    protected final int binarySearchFaster (Comparator cmp, byte[] key)
    {
        int         mid;
        int         lo = -1;
        int         hi = mRecordCount;
        // Returns the last index whose record compares <= key, or -1. Insertion at that index plus
        // one keeps equal records in insertion order.
        while (lo + 1 != hi)
            if (cmp.compare (key, mRecords[(mid = (lo + hi) >> 1)]) >= 0)
                lo = mid;
            else
                hi = mid;
        return lo;
    }


    protected final int binarySearchFaster (int key)
    {
    	int	            mid;
        int             lo = -1;
        int             hi = mRecordCount;

        // Returns the last index with UID strictly below key, so a new record goes before any
        // existing equal UIDs.
        while (lo + 1 != hi)
            if (mUIDs[(mid = (lo + hi) >> 1)] < key)
                lo = mid;
            else
                hi = mid;
        return lo;
    }


    // ======================================================
    // record swapping

    /**
     * swaps two records' position in the list.  you
     * really shouldn't be calling this unless you are explicitly
     * sorting the list.
     */
    public final void swapRecords (int index1, int index2)
    {
        synchronized (this) {
            byte[]  tmpRec;
            int     tmpFlags;
            int     tmpUID;

            if (index1 < 0 || index1 >= mRecordCount)
                return;

            if (index2 < 0 || index2 >= mRecordCount)
                return;


            setBusy (true);


            // save the second record.
            tmpRec = mRecords[index2];
            tmpFlags = mFlags[index2];
            tmpUID = mUIDs[index2];


            // overwrite the second with the first.
            mRecords[index2] = mRecords[index1];
            mFlags[index2] = mFlags[index1];


            // put the saved record back in first position.
            mRecords[index1] = tmpRec;
            mFlags[index1] = tmpFlags;


            // swap the IDs of the two records.
            mUIDs[index2] = mUIDs[index1];
            mUIDs[index1] = tmpUID;


            updateLastModified ();
            setBusy (false);
        }
    }


    /*
     * called when an auto-sync from the service is done.  this method
     * sends the application's auto-sync notification.
     */
    public final void autoSyncFromServiceDone ()
    {
        Bundle      bundle;
        Event       ev;
        String      cookie;
        int         pos;


        if (! autoSync ())
            return;


        // While this flag is set, backingStoreToService sends nothing for this store until
        // doneResolvingConflict clears it.
        synchronized (this) {
            // prevent auto-sync-out while we resolve the conflict.
            mBlockAutoSyncToService = true;
        }



        // default case: to be handled by the system.
        bundle = null;
        cookie = null;

        // The prefix before the first colon picks the owning bundle, as in the "class:name" form
        // made by constructFullName. "shared:" and "system:" names normally find no bundle and
        // fall back to the system app.
        pos = mName.indexOf (':');
        if (pos != -1) {
            String  className = mName.substring (0, pos);
            cookie = mName.substring (pos + 1);
            bundle = Bundle.findByClassName (className);
        }


        if (bundle == null)
            bundle = Registrar.getSysAppBundle ();


        // you have to send off something; a null listener works!
        if (bundle != null) {

            // with no notifyee, resolve the conflict right away.
            if (mAutoSyncNotifyee == null)
                doneResolvingConflict ();



            // The cookie is the store name after the prefix, or null when the name has no colon.
            ev = new Event (mAutoSyncNotifyee, Event.EVENT_DATASTORE_RESTORED, 
                0, 0, cookie);
            bundle.sysSendEvent (ev);

        } else 
            doneResolvingConflict ();
    }


    /*
     * resolve local UIDs and allow auto-sync to the service again.
     */
    public final void doneResolvingConflict ()
    {
        synchronized (this) {
            try {
                // Any error during renumbering is swallowed so the block flag below is always
                // cleared.
                autoSyncResolveUIDs ();
            } catch (Exception e) {
            }
            mBlockAutoSyncToService = false;
        }
    }


    /*
     * search through the DS's records, looking for local IDs that need
     * renumbering.  the basic algorithm is
     *
     *  [find max +UID] = max.
     *  if no -UID has a magnitude below max
     *      # no need to renumber...
     *  else
     *      r = -max
     *      all -UID += r
     */
    final void autoSyncResolveUIDs ()
    {
        // search through all of the records, looking for a conflict.
        int         max, r;

        // Renumbering shifts every local UID below the largest confirmed UID. With max 10 and
        // local UIDs -3 and -4, r = -10 makes them -13 and -14, and the next UID is moved below
        // them.
        int         i, recordUID;

        //XXX find a faster way to do this.
        // determine our maximum existing, valid UID.
        r = AUTO_SYNC_BASE_UID;
        for (i = 0, max = 0; i < mRecordCount; i++) {
            recordUID = getRecordUID (i);
            if (recordUID > 0 && recordUID > max)
                max = recordUID;
        }



        // check to see if we have a conflicting ID: if any outgoing
        // record has a UID magnitude less than our max, we have to
        // renumber all of these records.
        if (max > 0) {

            // see if we need to renumber ourselves.
            for (i = 0; i < mRecordCount; i++) {
                recordUID = getRecordUID (i);
                // Only local UIDs with magnitude under max set off renumbering; equal to max is
                // left alone.
                if (recordUID < 0 && (-recordUID) < max) {
                    r = -max;
                    break;
                }
            }


            // if we're renumbering, go ahead and set _all_ of the references..
            if (r < AUTO_SYNC_BASE_UID) {

                for (i = 0; i < mRecordCount; i++) {

                    // must be negative.
                    recordUID = getRecordUID (i);
                    if (recordUID < 0) {
                        recordUID += r; // r is negative.
                        setRecordUID (i, recordUID);
                        if (recordUID <= mAutoSyncNextUID)
                            mAutoSyncNextUID = recordUID - 1;
                    }
                }

            } else 

                // no renumbering, just set the next allowable UID field.
                mAutoSyncNextUID = autoSyncGetNextUID ();
        }
    }


    public final void setAutoSyncNotifyee (Listener notifyee)
    {
        mAutoSyncNotifyee = notifyee;
    }


    /*
     * set the value of sAllowAutoSyncToService, synchronized in sList.
     */
    public static final void allowAutoSyncToService (boolean allow)
    {
        synchronized (sList) {
            sAllowAutoSyncToService = allow;
        }
    }


    /**
     * calculate the size taken up by records.  if "ideal" is true
     * then calculate the sum of all ideal allocated array lengths.
     */
    final int calculateSize (boolean ideal)
    {
        byte[][]    records;
        int         i, size;

        size = 0;

        // Reads without the lock, so a concurrent change can make the walk fail; the partial sum
        // is returned then.
        try {
            records = mRecords;
            for (i = 0; i < mRecordCount; i++) {
                if (records[i] != null) {
                    if (ideal)
                        size += (ArrayUtils.idealByteArrayLength (
                            records[i].length));
                    else
                        size += records[i].length;
                }
            }
        } catch (Throwable t) {
        }

        return size;
    }


    /**
     * get the number of bytes allocated for the records,
     * including per-record overhead.
     */
    public final int getByteSize ()
    {
        // Each record adds 12 bytes for its array reference, flags and UID slot.
        return (calculateSize (true) + mRecordCount * 12);
    }


    /**
     * get the number of bytes taken up by actual records.
     */
    public final int getBytesUsed ()
    {
        return calculateSize (false);
    }


    /*
     * register a listener for auto-sync completion.
     */
    public static final void registerListenerForAutoSyncDone (Listener l)
    {
        int         i, n;

        if (l == null)
            return;

        synchronized (mAutoSyncListeners) {

            n = mAutoSyncListeners.size ();
            for (i = 0; i < n; i++)
                if ((Listener) mAutoSyncListeners.elementAt (i) == l)
                    break;

            // The loop ends with i equal to n only when l was not found, so a listener is never
            // registered twice.
            if (i == n)
                mAutoSyncListeners.addElement (l);
        }
    }


    /*
     * deregister a listener for auto-sync completion.
     */
    public static final void deregisterListenerForAutoSyncDone (Listener l)
    {
        int         i, n;

        synchronized (mAutoSyncListeners) {

            n = mAutoSyncListeners.size ();
            for (i = 0; i < n; i++)
                if ((Listener) mAutoSyncListeners.elementAt (i) == l)
                    break;

            if (i < n)
                mAutoSyncListeners.removeElementAt (i);
        }
    }


    /*
     * broadcast an auto-sync-done event to all registered listeners.
     */
    public static final void broadcastAutoSyncDone ()
    {
        int         i, n;

        synchronized (mAutoSyncListeners) {
            Listener    l;
            Event       ev;

            n = mAutoSyncListeners.size ();
            System.err.println ("### DataStore.broadcastAutoSyncDone: broadcast to " + 
                n + " listeners");
            for (i = 0; i < n; i++) {
                l = (Listener) mAutoSyncListeners.elementAt (i);
                // Events go out while the listener vector is locked, so sendEvent must not
                // register or deregister listeners on another thread that this one waits on.
                ev = new Event (l, Event.EVENT_AUTO_SYNC_DONE);
                l.sendEvent (ev);
            }
        }
    }
}
