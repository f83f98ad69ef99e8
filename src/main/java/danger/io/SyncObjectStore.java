package danger.io;

import danger.app.Event;
import danger.app.Listener;
import danger.util.Adler32;
import danger.util.Collections;
import danger.util.VectorUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Vector;

/**
 * A collection of convenience routines to synchronize app data
 * with the archive service.
 * This class maintains a list of all known application objects,
 * and holds their state.
 * It notifies its event listener of changes to the object list
 * via the Listener interface.
 * It uses SyncObjectTransaction objects to keep the object state
 * in sync with the server.
 * 
 * Primary entry points for app objects to modify the list:
 * 
 *     {@link #addObject}
 *     {@link #removeObject}
 *     {@link #updateObject}
 * 
 * At some point when the app is ready to accept state from the server
 * the method {@link #sendUpdateAll} is called.  This method tells
 * the server to send all of its object data down to the local application.
 */

public class SyncObjectStore
{
    /**
     * Version 1 of the sync protocol.
     */
    public static final int SYNC_PROTOCOL_VERSION_1 = 1;

    /**
     * Version 2 of the sync protocol.
     */
    public static final int SYNC_PROTOCOL_VERSION_2 = 2;

    /**
     * Event IDs returned to the user in Events.
     */
    public static final int EVENT_SYNCOBJECT_BASE = -1000;
    public static final int EVENT_SYNCOBJECT_VERSION_PREF = EVENT_SYNCOBJECT_BASE;
    public static final int EVENT_SYNCOBJECT_UPDATE = EVENT_SYNCOBJECT_BASE - 1;
    public static final int EVENT_SYNCOBJECT_UPDATE_ALL = EVENT_SYNCOBJECT_BASE - 2;
    public static final int EVENT_SYNCOBJECT_DELETE = EVENT_SYNCOBJECT_BASE - 3;
    public static final int EVENT_SYNCOBJECT_DELETE_ALL = EVENT_SYNCOBJECT_BASE - 4;
    public static final int EVENT_SYNCOBJECT_NEW_ENTRY_ACK = EVENT_SYNCOBJECT_BASE - 5;
    public static final int EVENT_SYNCOBJECT_ADD = EVENT_SYNCOBJECT_BASE - 6;
    public static final int EVENT_SYNCOBJECT_SET_TRASH = EVENT_SYNCOBJECT_BASE - 7;
    public static final int EVENT_SYNCOBJECT_OBJECT_LIST = EVENT_SYNCOBJECT_BASE - 8;
    public static final int EVENT_SYNCOBJECT_NEW_OBJECTS = EVENT_SYNCOBJECT_BASE - 9;
    public static final int EVENT_SYNCOBJECT_SYNC_COMPLETE = EVENT_SYNCOBJECT_BASE - 10;

    /**
     * Holds the objects which are managed by this store instance.
     */
    protected Vector mObjects;

    /**
     * Used to determine correct object placement in the vector of objects.
     */
    protected UIDComparator mComparator;

    /**
     * Our transaction prototype used to create new instances with which
     * to communicate with the server.
     */
    protected SyncObjectTransaction mTransactionProto;

    /**
     * Our event listener.
     */
    protected Listener mListener;

    /**
     * The protocol version currently in use, one of
     * 
     *   SYNC_PROTOCOL_VERSION_1
     *   SYNC_PROTOCOL_VERSION_2
     * 
     * Initially the value given to the constructor.
     */
    protected int mProtocolVersion;

    /**
     * Disabled.  (not implemented)
     * 
     * Whether or not to immediately send an UPDATE_ALL after the
     * connection to the archive has been established.
     */
    protected boolean mSendUpdateOnConnection;

    /**
     * Debug label.
     */
    protected String mDebugAppName;

    //*********************************************************************
    // Public API
    //*********************************************************************

    public SyncObject objectAt(int i) {
        return (SyncObject)mObjects.elementAt(i);
    }

    public int objectCount() {
        return mObjects.size();
    }

    /**
     * Sends our current application version number to the server.
     */
    public void start(int appVersion)
    {
        sendAppVersionPref(appVersion);
    }

    public void setProtocolVersion(int protocolVersion)
    {
        switch (protocolVersion) {
            case SYNC_PROTOCOL_VERSION_1:
            case SYNC_PROTOCOL_VERSION_2:
                mProtocolVersion = protocolVersion;
                break;
            default:
                throw new IllegalArgumentException("invalid version = " + protocolVersion);
        }
    }

    public void addObject(SyncObject obj)
    {
        VectorUtils.insertSorted(mObjects, obj, mComparator);
    }

    public void setObjects(Vector obj)
    {
        synchronized (this)
        {
            // When the store is empty, the caller's vector is adopted directly instead of being
            // copied. Later changes to the store affect that vector too.
            if (mObjects.size() == 0)
            {
                mObjects = obj;
            }
            else
            {
                VectorUtils.addAll(mObjects, obj);
            }

            // Sorting restores the UID order that findObjectByID requires after the bulk add.
            Collections.sort(mObjects, mComparator);
        }
    }

    /**
     * Add/update/move-trash/etc a single object within the
     * application's data model.
     */

    public void addAndUpdateObject(SyncObject obj)
    {
        VectorUtils.insertSorted(mObjects, obj, mComparator);
        sendUpdateObject(obj, true);
    }

    public void removeObject(SyncObject obj)
    {
        // The object is located by UID, not by identity. The delete is sent to the service even if
        // it was not found locally.
        int i = findObjectByID(obj.mUID);
        if (i != -1) {
            mObjects.removeElementAt(i);
        }
        sendDeleteObject(obj);
    }

    public void removeObjects(Vector obj)
    {
        int count = obj.size();
        // An empty batch sends nothing to the service.
        if (count == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            SyncObject o = (SyncObject)obj.elementAt(i);
            int idx = findObjectByID(o.mUID);
            if (idx != -1) {
                mObjects.removeElementAt(idx);
            }
        }
        sendDeleteObjects(obj);
    }

    public void updateObject(SyncObject obj)
    {
        sendUpdateObject(obj, true);
    }

    public void moveToTrash(SyncObject obj) {
        sendSetTrash(obj, 1/*true*/);
    }
    public void retrieveFromTrash(SyncObject obj) {
        sendSetTrash(obj, 0/*false*/);
    }

    /**
     * Attempt to find an object in the local collection with an SID of
     * <i>sid</i>.  Returns an index >= 0 if the object is found, returns
     * -1 if not found.
     */
    public int findObjectByID(int sid)
    {
        Vector objs = mObjects;
        int lo = 0;
        int hi = objs.size()-1;
    
        while (lo <= hi)
        {
            // Binary search relies on mObjects staying sorted by ascending mUID. Every insert goes
            // through insertSorted with mComparator, and any mUID change must be followed by a
            // reposition. For example, with UIDs [-3, -1, 5, 9] and sid 5: lo=0, hi=3, mid=1 (-1 <
            // 5), so lo=2; then mid=2 matches and 2 is returned.
            final int mid = (lo + hi) >> 1;
            final SyncObject o = (SyncObject)objs.elementAt(mid);
    
            if (o.mUID > sid)
            {
                hi = mid - 1;
            }
            else if (o.mUID < sid)
            {
                lo = mid + 1;
            }
            else
            {
                return mid;
            }
        }
        
        return -1;
    }

    protected void deleteObjectByID(int sid)
    {
        int i = findObjectByID(sid);
        if (i != -1)
        {
            mObjects.removeElementAt(i);
        }
    }

    /**
     * Consume relevant Events from a Transaction, passing processing
     * on to subclasses if the Event is not recognized.
     * Returns true if the Event is recognized.
     */
    public boolean handleNetworkEvent(Object event)
    {
        if (event instanceof SyncObjectTransaction)
        {
            SyncObjectTransaction clientTrans = (SyncObjectTransaction)event;
            ObjectInputStream stream = null;
            int version;

            //
            // Try to create an ObjectInputStream from the
            // transaction's data.
            //

            try
            {
                if (clientTrans.mBytes != null) {
                    // A transaction without bytes leaves the stream null. Handlers that read from
                    // it will then throw, and their catch blocks log the error.
                    stream = new ObjectInputStream(new ByteArrayInputStream(clientTrans.mBytes));
                }
            }
            catch (Exception e)
            {
                dp("HandleNetworkEvent caught exception: " + e);
                e.printStackTrace();
                return false;
            }

            version = clientTrans.mVersion;
            
            switch (clientTrans.mCommand)
            {
                case EVENT_SYNCOBJECT_VERSION_PREF:
                {
                    try {
                        handleNetworkVersionPref(stream, version);
                    }
                    catch (Exception e)
                    {
                        dp("VERSION_PREF exception: " + e);
                        e.printStackTrace();
                    }

                    break;
                }
                case EVENT_SYNCOBJECT_UPDATE:
                {
                    try {
                        handleNetworkUpdateObject(stream, version);
                    }
                    catch (Exception e)
                    {
                        dp("UPDATE exception: " + e);
                        e.printStackTrace();
                    }

                    break;
                }
                case EVENT_SYNCOBJECT_UPDATE_ALL:
                {
                    try {
                        handleNetworkUpdateAll(stream, version);
                    }
                    catch (Throwable t)
                    {
                        dp("UPDATE_ALL exception: " + t);
                        t.printStackTrace();
                    }

                    break;
                }
                case EVENT_SYNCOBJECT_DELETE:
                {
                    try {
                        handleNetworkDelete(stream, version);
                    }
                    catch (Exception e)
                    {
                        dp("DELETE exception: " + e);
                        e.printStackTrace();
                    }

                    break;
                }
                case EVENT_SYNCOBJECT_DELETE_ALL:
                {
                    try {
                        handleNetworkDeleteAll();
                    }
                    catch (Exception e)
                    {
                        dp("DELETE_ALL exception: " + e);
                        e.printStackTrace();
                    }

                    break;
                }
                case EVENT_SYNCOBJECT_SET_TRASH:
                {
                    try {
                        handleNetworkSetTrash(stream, version);
                    }
                    catch (Exception e)
                    {
                        dp("MOVE_TO_TRASH exception: " + e);
                        e.printStackTrace();
                    }

                    break;
                }
                case EVENT_SYNCOBJECT_OBJECT_LIST:
                {
                    try {
                        handleNetworkObjectList(stream, version);
                    }
                    catch (Exception e)
                    {
                        dp("OBJECT_LIST exception: " + e);
                        e.printStackTrace();
                    }

                    break;
                }
                case EVENT_SYNCOBJECT_NEW_OBJECTS:
                {
                    try {
                        handleNetworkGetNewObjects(stream, version);
                    }
                    catch (Exception e)
                    {
                        dp("NEW_OBJECTS exception: " + e);
                        e.printStackTrace();
                    }

                    break;
                }
                case EVENT_SYNCOBJECT_SYNC_COMPLETE:
                {
                    try {
                        handleNetworkSyncComplete(stream, version);
                    }
                    catch (Exception e)
                    {
                        dp("SYNC_COMPLETE exception: " + e);
                        e.printStackTrace();
                    }

                    break;
                }
                default:
                {
                    // Unknown commands return false so subclasses can handle them.
                    return false;
                }
            }
            
            return true;
        }
        else if (event instanceof ConnectionStatus)
        {
            return handleConnectionStatus((ConnectionStatus)event);
        }
        else if (event instanceof Response)
        {
            return handleResponse((Response)event);
        }
        else
        {
            return false;
        }
    }

    /**
     * Override and respond as you wish.
     */
    protected boolean handleConnectionStatus(ConnectionStatus event)
    {
        return false;
    }

    protected boolean handleResponse(Response event)
    {
        // This assumes every Response passed to this store carries a SyncObjectTransaction as its
        // request; any other request type throws ClassCastException.
        SyncObjectTransaction response = (SyncObjectTransaction)event.mRequest;

        if (response.mCommand == EVENT_SYNCOBJECT_UPDATE ||
            response.mCommand == EVENT_SYNCOBJECT_SET_TRASH)
        {
            dp("received Response from UPDATE");

            SyncObject obj = response.mObject;

            // The first response slot is taken to hold the UniqueID assigned by the service. The
            // object is then renumbered from its temporary ID to that ID.
            UniqueID uid = (UniqueID)event.mResponses[0];

            int oldID = obj.mUID;
            int newID = uid.mUID;

            /* Update and send off a NEW_ENTRY_ACK. */
            obj.updateUID(newID);

            /* Move it to the correct position in the vector based on the new UID. */
            int i = VectorUtils.eqIndexOf(mObjects, obj);
            // Changing the UID breaks the sort order at the object's current slot. It is therefore
            // removed and reinserted, so findObjectByID keeps working. The lookup is by identity
            // rather than by UID, because the UID has just changed.
            if (i != -1)
            {
                mObjects.removeElementAt(i);
                VectorUtils.insertSorted(mObjects, obj, mComparator);
            }

            // The ack carries both IDs so the service can pair the temporary ID with the one it
            // issued.
            sendNewEntryAck(oldID, newID);

            return true;
        }

        return false;
    }

    protected void handleNetworkVersionPref(
        ObjectInputStream stream, int version) throws IOException
    {
        int preferredVersion = stream.readInt();
        dp("preferredProtocolVersion=" + preferredVersion);

        sendEvent(EVENT_SYNCOBJECT_VERSION_PREF, preferredVersion);

        // A full update is requested as soon as the service states its preferred version.
        sendUpdateAll();
    }

    /**
     * called by handleNetworkUpdateAll/UpdateObject to do the dirty work
     */
    protected SyncObject readObject(ObjectInputStream stream, int version)
        throws IOException
    {
        SyncObject obj = mTransactionProto.newSyncObject();
        int sid = stream.readInt();
        // A negative leading SID marks an object this device created under a temporary ID. Its
        // permanent ID follows in the next int. For example, -2 followed by 57 means local -2 is
        // now 57.
        if (sid < 0)
        {
            int oldSID;
            int i;

            /* It's a new object that was just sent back to us.  Update
             * the UID of our in-memory version and acknowledge the new ID.
             */
            oldSID = sid;
            sid = stream.readInt();

            i = findObjectByID(oldSID);
            if (i != -1)
            {
                SyncObject lo = (SyncObject)mObjects.elementAt(i);
                lo.updateUID(sid);
                mObjects.removeElementAt(i);
                VectorUtils.insertSorted(mObjects, lo, mComparator);
            }

            // The ack is sent even when no local object held the old ID.
            sendNewEntryAck(oldSID, sid);
        }

        obj.mUID = sid;

        try
        {
            obj.readFromStream(stream, version);
        }
        catch (Exception e)
        {
            dp("ReadObject caught exception: " + e);
            e.printStackTrace();

            // A null return tells the caller to stop reading the batch, because the stream
            // position is no longer trustworthy after a partial read.
            obj = null;
        }

        return obj;
    }

    protected void handleNetworkUpdateAll(ObjectInputStream stream, int version) throws IOException
    {
        int size = stream.readInt();
        dp("handling UPDATE_ALL count=" + size);

        synchronized (this)
        {
            try
            {
                Vector newList = new Vector(size+4);
                int i;

                /* First, read and insert any objects that were sent over. */
                for (i = 0; i < size; i++)
                {
                    SyncObject obj = readObject(stream, version);
                    if (obj == null) {
                        // Once an object fails to parse, the rest of the stream cannot be aligned,
                        // so the merge is abandoned and the local list is kept.
                        throw new IOException("UPDATE_ALL object could not be read");
                    }

                    int lio = findObjectByID(obj.mUID);
                    if (lio != -1)
                    {
                        SyncObject lo = (SyncObject)mObjects.elementAt(lio);
                        updateLocalObject(lo, obj);
                        // The existing local instance is kept rather than the freshly read copy,
                        // so references the app already holds stay valid.
                        obj = lo;
                    }

                    VectorUtils.insertSorted(newList, obj, mComparator);
                }

                /* Now sift through the old list and keep and resend any
                 * unconfirmed objects.
                 */
                int oldSize = mObjects.size();
                for (i = 0; i < oldSize; i++)
                {
                    SyncObject obj = (SyncObject)mObjects.elementAt(i);

                    // Objects the service has not yet confirmed would otherwise be dropped,
                    // because the server list replaces the local one. They are carried over and
                    // sent up again.
                    if (!obj.isConfirmed())
                    {
                        dp("preserving unconfirmed object (" + obj.mUID + ')');

                        VectorUtils.insertSorted(newList, obj, mComparator);

                        /* (3) resend */
                        sendUpdateObject(obj, false);
                    }
                }

                // The old list is swapped out only after both passes complete. On an exception,
                // mObjects keeps its previous contents.
                mObjects = newList;
            }
            catch (Exception e)
            {
                dp("HandleNetworkUpdateAll caught exception: " + e);
                e.printStackTrace();
            }
        }

        // The event fires even if the merge failed, and then it carries the unchanged list.
        sendEvent(EVENT_SYNCOBJECT_UPDATE_ALL, mObjects);
    }

    /**
     * Reads updated objects sent by the service and merges them into
     * the local collection.
     */
    protected void handleNetworkUpdateObject(ObjectInputStream stream, int version) throws IOException
    {
        int count = stream.readInt();

        synchronized (this)
        {
            try
            {
                for (int i = 0; i < count; i++)
                {
                    SyncObject obj = readObject(stream, version);
                    if (obj == null) {
                        break;
                    }

                    int lio = findObjectByID(obj.mUID);
                    if (lio != -1)
                    {
                        SyncObject lo = (SyncObject)mObjects.elementAt(lio);
                        updateLocalObject(lo, obj);
                    }
                    else
                    {
                        // An unknown UID is treated as a new object from the service, and the
                        // listener is told it was added.
                        VectorUtils.insertSorted(mObjects, obj, mComparator);

                        /* Must be a newly added object. */
                        sendEvent(EVENT_SYNCOBJECT_ADD, obj);
                    }
                }
            }
            catch (Exception e)
            {
                dp("HandleNetworkUpdateObject caught exception: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Test the last update times of the objects to catch collisions
     * and utilize data where possible.
     */
    protected void updateLocalObject(SyncObject lo, SyncObject obj)
    {
        // Equal device modification times count as the server winning, so a plain echo of an
        // object refreshes it rather than triggering a resend.
        if (lo.mDeviceLastMod <= obj.mDeviceLastMod)
        {
            /* New data is newer or the same, update fields
             * and notify user with Listener. */
            lo.update(obj);
            sendEvent(EVENT_SYNCOBJECT_UPDATE, lo);
        }
        else
        {
            /* Local data is newer than the received data.
             * Resend a snapshot of the local data.
             * But take a look at the service's last mod time,
             * if it is larger than ours, steal it.
             */
            dp("(3) resending object (" + lo.mUID + ' ' + lo.mDeviceLastMod + "<=" + obj.mDeviceLastMod + ')');
            // Only a larger service time is adopted. The service time never moves backwards here.
            if (lo.mServiceLastMod < obj.mServiceLastMod)
            {
                dp("(3) stealing slm (" + lo.mServiceLastMod + '<' + obj.mServiceLastMod + ')');
                lo.updateServiceLastMod(obj.mServiceLastMod);
            }

            /* (3) resend */
            sendUpdateObject(lo, false);
        }
    }

    protected void handleNetworkDelete(ObjectInputStream stream, int version) throws IOException
    {
        int count = stream.readInt();
        dp("handling DELETE count=" + count);

        for (int i = 0; i < count; i++)
        {
            int sid = stream.readInt();
            int lmod = stream.readInt();
            int idx = findObjectByID(sid);

            if (idx != -1)
            {
                SyncObject lo = (SyncObject)mObjects.elementAt(idx);
                // A delete is applied only when the device has not modified the object after the
                // service's recorded device time. Otherwise the local edit wins and is resent.
                if (lo.mDeviceLastMod <= lmod)
                {
                    mObjects.removeElementAt(idx);
                    dp("Deleting (" + lo.mUID + ')');

                    sendEvent(EVENT_SYNCOBJECT_DELETE, lo);
                }
                else
                {
                    dp("skipping DELETE, conflict!, resending object (" + lo.mUID + ')');

                    /* (3) resend */
                    sendUpdateObject(lo, false);
                }
            }
            else
            {
                /* The object to be deleted was not found in our list. */
                dp("skipping DELETE, object (" + sid + ") not found");
            }
        }
    }

    protected void handleNetworkDeleteAll()
    {
        mObjects.removeAllElements();
        sendEvent(EVENT_SYNCOBJECT_DELETE_ALL, null);
    }

    protected void handleNetworkSetTrash(ObjectInputStream stream, int version) throws IOException
    {
        // Wire order is a short trash flag, an int count, and then count triples of UID, device
        // modification time and service modification time. This matches what sendSetTrash writes.
        int trashedValue = (int)(stream.readShort());
        int count = stream.readInt();
        dp("handling SET_TRASH count=" + count);

        for (int i = 0; i < count; i++)
        {
            int sid = stream.readInt();
            int lmod = stream.readInt();
            int smod = stream.readInt();  // service last modified
            int idx = findObjectByID(sid);

            if (idx != -1)
            {
                SyncObject lo = (SyncObject)mObjects.elementAt(idx);

                /* Always take the newer service mod. */
                if (lo.mServiceLastMod < smod)
                {
                    lo.updateServiceLastMod(smod);
                }

                // As with delete, a newer device modification keeps the local state and pushes it
                // back to the service.
                if (lo.mDeviceLastMod <= lmod)
                {
                    /* Object has not been modified on the device, notify
                     * user via Listener.
                     */
                    sendEvent(EVENT_SYNCOBJECT_SET_TRASH, trashedValue, lo);
                }
                else
                {
                    /* The device has modified the object while the service
                     * was moving it to the trash.  Resend a snapshot to the
                     * service immediately.
                     */
                    dp("skipping MOVE_TO_TRASH, resending object (" + lo.mUID + ')');

                    /* (3) resend */
                    sendUpdateObject(lo, false);
                }
            }
        }
    }

    protected void handleNetworkObjectList(ObjectInputStream stream, int version) throws IOException
    {
        /* The service is asking for a list of local objects. */
        int size = mObjects.size();
        // If newTransaction fails and returns null, trans.mCommand throws NullPointerException out
        // of this handler.
        SyncObjectTransaction trans = newTransaction();
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(ba);

        trans.mCommand = EVENT_SYNCOBJECT_OBJECT_LIST;
        os.writeInt(EVENT_SYNCOBJECT_OBJECT_LIST);
        // Protocol 2 adds an extra int from the service that must be echoed before the count.
        // Version 1 sends no such field, so it is not read.
        if (mProtocolVersion >= SYNC_PROTOCOL_VERSION_2)
        {
            /* Echo back the value sent by the service. */
            os.writeInt(stream.readInt());
        }
        os.writeInt(size);

        for (int i = 0; i < size; i++)
        {
            SyncObject obj = (SyncObject)mObjects.elementAt(i);
            os.writeInt(obj.mUID);
            os.writeInt(obj.mDeviceLastMod);
            os.writeInt(obj.mServiceLastMod);
        }

        trans.mBytes = ba.toByteArray();
        dp("sending OBJECT_LIST count=" + size);
        trans.send();
    }

    protected void handleNetworkGetNewObjects(ObjectInputStream stream, int version) throws IOException
    {
        /* Send up all local new objects. */
        int size = mObjects.size();
        for (int i = 0; i < size; i++)
        {
            SyncObject obj = (SyncObject)mObjects.elementAt(i);
            if (!obj.isConfirmed())
            {
                /* (3) resend */
                sendUpdateObject(obj, false);
            }
        }
    }

    protected void handleNetworkSyncComplete(ObjectInputStream stream, int version) throws IOException
    {
        int status = stream.readInt();
        sendEvent(EVENT_SYNCOBJECT_SYNC_COMPLETE, status);
    }

    /**
     * Create a fresh new transaction instance, with which you can
     * communicate with the server.
     */
    public SyncObjectTransaction newTransaction()
    {
        try
        {
            return mTransactionProto.newSyncObjectTransaction();
        }
        catch (Exception e)
        {
            dp("NewTransaction caught exception: " + e);
            e.printStackTrace();
            return null;
        }
    }

    protected void sendAppVersionPref(int appVersion)
    {
        try
        {
            SyncObjectTransaction trans = newTransaction();
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(ba);

            os.writeInt(EVENT_SYNCOBJECT_VERSION_PREF);
            os.writeInt(appVersion);

            trans.mCommand = EVENT_SYNCOBJECT_VERSION_PREF;
            trans.mBytes = ba.toByteArray();
            trans.mVersion = appVersion;   // notify the transaction of our version

            dp("sending VERSION_PREF (" + appVersion + ')');
            trans.send();
        }
        catch (Exception e)
        {
            dp("SendAppVersionPref caught exception: " + e);
            e.printStackTrace();
        }
    }

    protected void sendUpdateObject(SyncObject obj,boolean systemModified)
    {
        try
        {
            SyncObjectTransaction trans = newTransaction();
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(ba);

            os.writeInt(EVENT_SYNCOBJECT_UPDATE);
            // The count is always 1, because the UPDATE format allows batches but this sends one
            // object.
            os.writeInt(1);  // count
            obj.writeToStream(os);

            trans.mCommand = EVENT_SYNCOBJECT_UPDATE;
            trans.mBytes = ba.toByteArray();
            trans.mObject = obj;
                
            dp("sending UPDATE (" + obj.mUID + ')');
            trans.send(systemModified);
        }
        catch (Exception e)
        {
            dp("SendUpdateObject caught exception " + e);
            e.printStackTrace();
        }
    }

    public void sendUpdateAll() {
        sendUpdateAll(0);
    }
    public void sendUpdateAll(int flag)
    {
        try
        {
            SyncObjectTransaction trans = newTransaction();
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(ba);

            // The checksum lets the service compare its data with the local list before sending
            // everything down. An empty list gives 0.
            int checksum = checksumAll();
            os.writeInt(EVENT_SYNCOBJECT_UPDATE_ALL);
            os.writeInt(checksum);
            // The flag field exists only in protocol 2. Version 1 servers expect just the command
            // and the checksum.
            if (mProtocolVersion >= SYNC_PROTOCOL_VERSION_2)
            {
                os.writeInt(flag);
            }

            trans.mCommand = EVENT_SYNCOBJECT_UPDATE_ALL;
            trans.mBytes = ba.toByteArray();

            dp("sending UPDATE_ALL checksum=" + checksum);
            trans.send();
        }
        catch (Exception e)
        {
            dp("SendUpdateAll caught exception: " + e);
            e.printStackTrace();
        }
    }

    protected void sendDeleteObject(SyncObject obj)
    {
        Vector vec = new Vector(1);
        vec.addElement(obj);
        sendDeleteObjects(vec);
    }

    protected void sendDeleteObjects(Vector obj)
    {
        try
        {
            SyncObjectTransaction trans = newTransaction();
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(ba);
            int size = obj.size();

            os.writeInt(EVENT_SYNCOBJECT_DELETE);
            os.writeInt(size);  // number of records

            for (int i = 0; i < size; i++)
            {
                SyncObject object = (SyncObject)obj.elementAt(i);

                os.writeInt(object.mUID);             // stable ID
                os.writeInt(object.mServiceLastMod);  // service last modified
            }

            trans.mCommand = EVENT_SYNCOBJECT_DELETE;
            trans.mBytes = ba.toByteArray();
            dp("sending DELETE");
            trans.send(true);
        }
        catch (Exception e)
        {
            dp("SendDeleteObject caught exception: " + e);
            e.printStackTrace();
        }
    }

    protected void sendNewEntryAck(int oldID, int newID)
    {
        try
        {
            SyncObjectTransaction trans = newTransaction();
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(ba);

            os.writeInt(EVENT_SYNCOBJECT_NEW_ENTRY_ACK);
            os.writeInt(oldID);
            os.writeInt(newID);

            trans.mCommand = EVENT_SYNCOBJECT_NEW_ENTRY_ACK;
            trans.mBytes = ba.toByteArray();

            dp("Sending NEW_ENTRY_ACK (" + oldID + " > " + newID + ')');
            trans.send();
        }
        catch (Exception e)
        {
            dp("SendNewEntryAck caught exception: " + e);
            e.printStackTrace();
        }
    }

    protected void sendSetTrash(SyncObject obj, int trashValue)
    {
        try
        {
            SyncObjectTransaction trans = newTransaction();
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(ba);

            /* This marks the object as modified on the device. */
            obj.touchDeviceMod();

            os.writeInt(EVENT_SYNCOBJECT_SET_TRASH);
            os.writeShort((short)trashValue);
            os.writeInt(1);  // number of records

            /* Write out the info data that tells the server about the object being moved. */
            os.writeInt(obj.mUID);              // stable ID
            os.writeInt(obj.mDeviceLastMod);    // device last modified time
            os.writeInt(obj.mServiceLastMod);   // service last modified time

            trans.mCommand = EVENT_SYNCOBJECT_SET_TRASH;
            trans.mBytes = ba.toByteArray();
            trans.mObject = obj;

            dp("Sending SET_TRASH (" + obj.mUID + ')');
            trans.send(true);
        }
        catch (Exception e)
        {
            dp("SendMoveToTrash caught exception: " + e);
            e.printStackTrace();
        }
    }

    /*
     * Utilities
     */

    protected void sendEvent(int objEventID, Object obj)
    {
        if (mListener != null)
        {
            // With no listener set, events are silently dropped.
            mListener.receiveEvent(new Event(objEventID, 0, 0, obj));
        }
    }

    protected void sendEvent(int objEventID, int intParam)
    {
        if (mListener != null)
        {
            mListener.receiveEvent(new Event(objEventID, 0, intParam));
        }
    }

    protected void sendEvent(int objEventID, int intParam, Object obj)
    {
        if (mListener != null)
        {
            mListener.receiveEvent(new Event(objEventID, 0, intParam, obj));
        }
    }

    protected void purgeConfirmedObjects()
    {
        int i = mObjects.size();
        // The loop runs from the end so removals do not shift the elements still to be visited.
        while (--i >= 0)
        {
            /* Cheat here for performance reasons -- an object is confirmed
             * if its UID is > -1.
             */
            if (((SyncObject)mObjects.elementAt(i)).mUID >= 0)
            {
                mObjects.removeElementAt(i);
            }
        }
    }

    protected int checksumAll()
    {
        int size = mObjects.size();
        if (size == 0)
        {
            return 0;
        }

        Adler32 checksum = new Adler32();
        int retVal = 0;

        try
        {
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(ba);

            for (int i = 0; i < size; i++)
            {
                SyncObject obj = (SyncObject)mObjects.elementAt(i);
                // All objects feed a single buffer in list order. The checksum therefore depends
                // on the sort order as well as on content.
                obj.writeChecksumData(os);
            }

            checksum.update(ba.toByteArray());
            retVal = checksum.getValue();
        }
        catch (Throwable t)
        {
            dp("ChecksumAll caught exception: " + t);
            t.printStackTrace();
        }

        // On failure this returns 0, the same value as an empty list.
        return retVal;
    }

    //*******************************************************
    // Debugging utilities
    //*******************************************************

    public final void dp(String s)
    {
        System.err.println(mDebugAppName + ": " + s);
    }

    public void debugAppName(String appName)
    {
        if (appName != null)
        {
            mDebugAppName = appName;
        }
    }

    public void debugReset()
    {
        mObjects.removeAllElements();
    }

    //*****************************************************
    // Constructors
    //*****************************************************

    private final void initialize()
    {
        mSendUpdateOnConnection = false;   // feature disabled
        mDebugAppName = "SyncObjectStore";
    }

    public SyncObjectStore(
        int version,
        Listener listener,
        SyncObjectTransaction proto
    )
    {
        initialize();

        mProtocolVersion = version;
        mListener = listener;
        mObjects = new Vector();
        mComparator = new UIDComparator();
        mTransactionProto = proto;
    }

    private static class UIDComparator implements Comparator
    {
        public int compare(Object po, Object eo)
        {
            SyncObject progressiveObj = (SyncObject)po;
            SyncObject existingObj = (SyncObject)eo;
            int progressiveUID = progressiveObj.mUID;
            int existingUID = existingObj.mUID;

            /* Sorts objects in ascending UID order. */
            if (existingUID < progressiveUID)
            {
                // This orders objects by ascending mUID, so negative (unconfirmed) UIDs sort
                // before every confirmed one. The result is 0 only for equal UIDs, and the
                // comparison never subtracts, so it cannot overflow.
                return 1;
            }
            else if (existingUID > progressiveUID)
            {
                return -1;
            }
            
            return 0;
        }
    }
}
