package danger.server;

import danger.io.BackingStoreTransaction;
import danger.io.GenericAppResponse;
import danger.io.NetworkObject;
import danger.io.ObjectInputStream;
import danger.io.Storable;
import danger.io.SyncObjectStore;
import danger.io.UniqueID;
import danger.io.ServiceObjects.DropBoxInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the service stand-in keeps for one device, in memory: the sequence numbers agreed with
 * it, the objects queued for it (the service's drop box, kept until the device acks them) and
 * the account it logs in to, which keeps what the device syncs: the backing stores of its
 * auto-synced data stores and the objects of its sync object stores, sent back when a device of
 * the account asks for them.
 */
class StandInDevice
{
    /** one object queued for the device, with its sequence number */
    private static class Entry
    {
        final short mSequence;
        final Storable mObject;

        Entry(short sequence, Storable object) {
            mSequence = sequence;
            mObject = object;
        }
    }

    /** the records of one data store, by UID */
    static class BackingStore
    {
        int mVersion;
        final TreeMap<Integer, byte[]> mRecords = new TreeMap<Integer, byte[]>();
    }

    /** the objects of one sync object store, by UID: the flattened object after its UID */
    static class SyncStore
    {
        int mNextUID = 1;
        final TreeMap<Integer, byte[]> mObjects = new TreeMap<Integer, byte[]>();
    }

    final String mKey;
    final String mID;
    ServiceStandIn.Account mAccount;

    /** counts, for the log and for tests */
    volatile int mLogins;
    volatile int mPongs;

    private final ServiceStandIn mServer;

    /** set once sequence numbers have been agreed with the device */
    private boolean mSynchronized;
    private short mLastReceived;
    private short mLastSent;
    private final LinkedList<Entry> mOutbox = new LinkedList<Entry>();
    private StandInSession mSession;

    StandInDevice(ServiceStandIn server, String idType, String id) {
        mServer = server;
        mID = id;
        mKey = idType + ':' + id;
    }

    // -------------------------------------------------------------------------------------
    // Sequence numbers and the drop boxes
    // -------------------------------------------------------------------------------------

    /**
     * Takes the device's DropBoxInfo after a login and returns the answer: the last sequence
     * number given to an object for the device and the last one taken from it. A DropBoxInfo
     * without sequence numbers means the device starts over (it has booted): what was queued
     * for it is dropped and numbering starts again. With them, what the device says it has had
     * counts as acked; a stand-in that has not seen the device before carries on from the
     * device's count.
     */
    synchronized DropBoxInfo resync(boolean hasSequenceInfo, short deviceLastSent, short deviceLastReceived) {
        if (!hasSequenceInfo) {
            if (!mOutbox.isEmpty())
                ServiceStandIn.log(mKey + ": device starts over, " + mOutbox.size() + " queued objects dropped");
            mOutbox.clear();
            mLastSent = 0;
        } else {
            if (!mSynchronized)
                mLastSent = deviceLastReceived;
            ack(deviceLastReceived);
        }
        mSynchronized = true;
        ServiceStandIn.log(mKey + ": drop boxes " + (hasSequenceInfo ? "resynced (device sent up to "
                + deviceLastSent + ", had up to " + deviceLastReceived + ")" : "reset")
                + "; service sent up to " + mLastSent + ", had up to " + mLastReceived);
        return new DropBoxInfo(mLastSent, mLastReceived);
    }

    /**
     * Makes the session the one objects for the device go to, and sends it what the device has
     * not acked yet, in order.
     */
    synchronized void online(StandInSession session) throws IOException {
        mSession = session;
        for (Iterator<Entry> i = mOutbox.iterator(); i.hasNext(); ) {
            Entry entry = i.next();
            session.sendSequenced(entry.mObject, entry.mSequence);
        }
    }

    synchronized void offline(StandInSession session) {
        if (mSession == session)
            mSession = null;
    }

    /**
     * Queues an object for the device with the next sequence number and sends it now if the
     * device is online; it stays queued until the device acks it.
     */
    synchronized void post(Storable object) throws IOException {
        mLastSent++;
        mOutbox.add(new Entry(mLastSent, object));
        if (mSession != null)
            mSession.sendSequenced(object, mLastSent);
    }

    /**
     * The device has had every object up to the sequence number.
     */
    synchronized void ack(short sequence) {
        while (!mOutbox.isEmpty() && (short) (mOutbox.getFirst().mSequence - sequence) <= 0)
            mOutbox.removeFirst();
    }

    /**
     * Takes the sequence number of an object from the device: false for one already taken (the
     * device resends what it has no ack for).
     */
    synchronized boolean take(short sequence) {
        if ((short) (sequence - mLastReceived) <= 0)
            return false;
        mLastReceived = sequence;
        return true;
    }

    // -------------------------------------------------------------------------------------
    // Sequenced objects from the device
    // -------------------------------------------------------------------------------------

    /**
     * Handles one sequenced object from the logged-in device. Answers that refer to the request
     * (Responses) are queued before the session acks the request, so the device still has the
     * request when its answer comes.
     */
    synchronized void receive(StandInObject o) throws IOException {
        ObjectInputStream in = o.body();
        switch (o.mClassID) {
            case NetworkObject.TYPE_SERVICE_TIME_SETTINGS:
                timeSettings(in.readInt());
                break;

            case NetworkObject.TYPE_DEVICE_INFO: // a request
                deviceInfo();
                break;

            case NetworkObject.TYPE_CELL_UPDATE: {
                String oper = in.readString();
                String lac = in.readString();
                String cid = in.readString();
                int flags = o.mVersion >= 2 ? in.readShort() : 0;
                String cell = oper + '/' + lac + '/' + cid;
                ServiceStandIn.log(mKey + ": cell " + cell + " (reveal " + ((flags & 1) != 0)
                        + ", queries " + ((flags & 2) != 0) + ')');
                break;
            }

            case NetworkObject.TYPE_BACKINGSTORE_TRANSACTION:
                synchronized (mAccount) {
                    backingStore(o, in);
                }
                break;

            case NetworkObject.TYPE_FUNNEL_TRANSACTION:
                StandInFunnel.receive(mServer, this, o);
                break;

            default:
                if (mServer.isSyncTransaction(o.mClassID)) {
                    synchronized (mAccount) {
                        sync(o);
                    }
                }
                else
                    ServiceStandIn.log(mKey + ": no handler for " + ServiceStandIn.name(o.mClassID)
                            + " (" + o.mBody.length + " bytes), acked");
        }
    }

    /**
     * Time settings from the device: zone 0 asks for the account's zone, any other zone is the
     * device's, kept for the account. Either way the account's settings go back to the device.
     */
    void timeSettings(int zone) throws IOException {
        ServiceStandIn.Account account = mServer.accountFor(this);
        if (zone != 0) {
            account.mTimeZone = zone;
            ServiceStandIn.log(mKey + ": time zone " + zone + " kept for " + account.mName);
        }
        sendTimeSettings();
    }

    /**
     * Sends the account's time settings; a zone of 0 (none known yet) makes the device send
     * its own.
     */
    synchronized void sendTimeSettings() throws IOException {
        final int zone = mServer.accountFor(this).mTimeZone;
        post(new StandInObject(NetworkObject.TYPE_SERVICE_TIME_SETTINGS, 1, out -> out.writeInt(zone)));
        ServiceStandIn.log(mKey + ": time settings sent, zone " + zone);
    }

    private void deviceInfo() throws IOException {
        final ServiceStandIn.Account account = mServer.accountFor(this);
        post(new StandInObject(NetworkObject.TYPE_DEVICE_INFO, 1, out -> {
            out.writeInt(account.mUserID);
            out.writeString(account.mFirstName);
            out.writeString(account.mLastName);
            out.writeInt(account.mMailQuota);
        }));
        ServiceStandIn.log(mKey + ": device info sent, user " + account.mUserID + " (" + account.mName + ')');
    }

    /**
     * Keeps what a data store sends (add, update, remove) and answers with a plain
     * acknowledgement; a retrieve (command 3) gets the kept stores back, all of them for an
     * empty store name.
     */
    private void backingStore(StandInObject o, ObjectInputStream in) throws IOException {
        BackingStoreTransaction request = new BackingStoreTransaction();
        request.readFromStream(in, o.mVersion);
        String name = request.getDBName();
        int[] uids = request.getUIDs();
        byte[][] records = request.getRecords();
        int count = uids != null ? uids.length : 0;

        switch (request.getCommand()) {
            case 0: // add
            case 2: { // update
                BackingStore store = mAccount.mBackingStores.get(name);
                if (store == null) {
                    store = new BackingStore();
                    mAccount.mBackingStores.put(name, store);
                }
                store.mVersion = request.getDBVersion();
                for (int i = 0; i < count; i++)
                    store.mRecords.put(uids[i], records[i] != null ? records[i] : new byte[0]);
                ServiceStandIn.log(mKey + ": data store \"" + name + "\" " + (request.getCommand() == 0
                        ? "add " : "update ") + count + " records, " + store.mRecords.size() + " kept");
                post(response(o.mSequence, new GenericAppResponse()));
                break;
            }

            case 1: { // remove
                BackingStore store = mAccount.mBackingStores.get(name);
                for (int i = 0; store != null && i < count; i++)
                    store.mRecords.remove(uids[i]);
                ServiceStandIn.log(mKey + ": data store \"" + name + "\" remove " + count + " records");
                post(response(o.mSequence, new GenericAppResponse()));
                break;
            }

            case 3: { // retrieve
                ArrayList<Storable> stores = new ArrayList<Storable>();
                for (Map.Entry<String, BackingStore> e : mAccount.mBackingStores.entrySet()) {
                    if (name.length() != 0 && !name.equals(e.getKey()))
                        continue;
                    BackingStore store = e.getValue();
                    int[] keptUIDs = new int[store.mRecords.size()];
                    byte[][] kept = new byte[keptUIDs.length][];
                    int i = 0;
                    for (Map.Entry<Integer, byte[]> r : store.mRecords.entrySet()) {
                        keptUIDs[i] = r.getKey();
                        kept[i++] = r.getValue();
                    }
                    BackingStoreTransaction answer = new BackingStoreTransaction();
                    answer.setCommand((short) 3);
                    answer.setDBName(e.getKey());
                    answer.setDBVersion(store.mVersion);
                    answer.setUIDs(keptUIDs);
                    answer.setRecords(kept);
                    stores.add(answer);
                }
                ServiceStandIn.log(mKey + ": data stores retrieved" + (name.length() != 0 ? " (\"" + name + "\")" : "")
                        + ", " + stores.size() + " sent back");
                post(response(o.mSequence, stores.toArray(new Storable[stores.size()])));
                break;
            }

            default:
                ServiceStandIn.log(mKey + ": data store \"" + name + "\" command " + request.getCommand() + " not kept");
        }
    }

    /**
     * Keeps the objects of a sync object store (SyncObjectTransaction): a new object gets its
     * UID here, answered in a Response; an UPDATE_ALL gets every kept object back.
     */
    private void sync(StandInObject o) throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(o.mBody);
        ObjectInputStream in = new StandInInputStream(bytes);
        final int classID = o.mClassID;
        final int version = o.mVersion;
        String store = ServiceStandIn.name(classID);
        SyncStore objects = mAccount.mSyncStores.get(classID);
        if (objects == null) {
            objects = new SyncStore();
            mAccount.mSyncStores.put(classID, objects);
        }

        int command = in.readInt();
        switch (command) {
            case SyncObjectStore.EVENT_SYNCOBJECT_VERSION_PREF: {
                final int preferred = in.readInt();
                ServiceStandIn.log(mKey + ": " + store + " version " + preferred);
                post(new StandInObject(classID, version, out -> {
                    out.writeInt(SyncObjectStore.EVENT_SYNCOBJECT_VERSION_PREF);
                    out.writeInt(preferred);
                }));
                break;
            }

            case SyncObjectStore.EVENT_SYNCOBJECT_UPDATE: {
                int count = in.readInt();
                if (count != 1) {
                    ServiceStandIn.log(mKey + ": " + store + " update of " + count + " objects not kept");
                    break;
                }
                int uid = in.readInt();
                byte[] flat = new byte[bytes.available()];
                in.readBytes(flat);
                if (flat.length < 8) {
                    ServiceStandIn.log(mKey + ": " + store + " update too short, not kept");
                    break;
                }
                int kept = uid;
                if (uid < 0)
                    kept = objects.mNextUID++;
                else if (uid >= objects.mNextUID)
                    objects.mNextUID = uid + 1;
                // the service's modification time is now
                putInt(flat, 4, (int) (System.currentTimeMillis() / 1000));
                objects.mObjects.put(kept, flat);
                ServiceStandIn.log(mKey + ": " + store + " object " + uid + (kept != uid ? " -> " + kept : "")
                        + " kept (" + flat.length + " bytes), " + objects.mObjects.size() + " in store");
                UniqueID id = new UniqueID();
                id.mUID = kept;
                post(response(o.mSequence, id));
                break;
            }

            case SyncObjectStore.EVENT_SYNCOBJECT_UPDATE_ALL: {
                final TreeMap<Integer, byte[]> all = new TreeMap<Integer, byte[]>(objects.mObjects);
                ServiceStandIn.log(mKey + ": " + store + " update all (checksum " + in.readInt() + "), "
                        + all.size() + " objects sent back");
                post(new StandInObject(classID, version, out -> {
                    out.writeInt(SyncObjectStore.EVENT_SYNCOBJECT_UPDATE_ALL);
                    out.writeInt(all.size());
                    for (Map.Entry<Integer, byte[]> e : all.entrySet()) {
                        out.writeInt(e.getKey());
                        out.writeBytes(e.getValue());
                    }
                }));
                break;
            }

            case SyncObjectStore.EVENT_SYNCOBJECT_DELETE: {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    int uid = in.readInt();
                    in.readInt(); // service last modified
                    objects.mObjects.remove(uid);
                }
                ServiceStandIn.log(mKey + ": " + store + " delete " + count + ", " + objects.mObjects.size() + " in store");
                break;
            }

            case SyncObjectStore.EVENT_SYNCOBJECT_NEW_ENTRY_ACK:
                ServiceStandIn.log(mKey + ": " + store + " object " + in.readInt() + " is now " + in.readInt());
                break;

            case SyncObjectStore.EVENT_SYNCOBJECT_SET_TRASH: {
                boolean trashed = in.readShort() != 0;
                int count = in.readInt();
                int first = 0;
                for (int i = 0; i < count; i++) {
                    int uid = in.readInt();
                    in.readInt(); // device last modified
                    in.readInt(); // service last modified
                    if (i == 0)
                        first = uid;
                }
                ServiceStandIn.log(mKey + ": " + store + " trash " + trashed + " for " + count + " objects");
                UniqueID id = new UniqueID();
                id.mUID = first;
                post(response(o.mSequence, id));
                break;
            }

            case SyncObjectStore.EVENT_SYNCOBJECT_OBJECT_LIST:
                ServiceStandIn.log(mKey + ": " + store + " object list received");
                break;

            default:
                ServiceStandIn.log(mKey + ": " + store + " command " + command + " not handled");
        }
    }

    /**
     * A Response to the device's request with the given sequence number.
     */
    private static StandInObject response(final short request, final Storable... objects) throws IOException {
        return new StandInObject(NetworkObject.TYPE_RESPONSE, 1, out -> {
            out.writeShort(request);
            out.writeShort((short) objects.length);
            for (Storable o : objects)
                out.writeObject(o);
        });
    }

    private static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) (value >> 24);
        b[offset + 1] = (byte) (value >> 16);
        b[offset + 2] = (byte) (value >> 8);
        b[offset + 3] = (byte) value;
    }
}
