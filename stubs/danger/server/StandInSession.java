package danger.server;

import danger.io.NetworkObject;
import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;
import danger.io.ServiceObjects.Ack;
import danger.io.ServiceObjects.CreateAccountResult;
import danger.io.ServiceObjects.DropBoxInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * One device connection to the service stand-in's service port. The device opens it with its
 * protocol version and locale, then checks its identity or logs in (answered with the results
 * it waits for, one request at a time), and after a login exchanges DropBoxInfo to agree on
 * sequence numbers. From then on its sequenced objects are handled and acked, the account's
 * time settings are sent, and the device is pinged every ping interval; a ping left unanswered
 * for a whole interval ends the connection.
 */
class StandInSession implements Runnable
{
    private static final int PING_PAYLOAD = 16;

    private final ServiceStandIn mServer;
    private final Socket mSocket;
    private StandInInputStream mIn;
    private ObjectOutputStream mOut;

    private StandInDevice mDevice;
    private boolean mLoggedIn;
    private boolean mSynced;
    private volatile boolean mClosed;

    /** given to the device in its ServiceInfo once logged in */
    private final String mCookie = Long.toHexString(new java.security.SecureRandom().nextLong());

    private int mPings;
    private long mPingSentAt;
    private boolean mPongPending;

    StandInSession(ServiceStandIn server, Socket socket) {
        mServer = server;
        mSocket = socket;
    }

    public void run() {
        String peer = mSocket.getRemoteSocketAddress().toString();
        try {
            mSocket.setTcpNoDelay(true);
            mIn = new StandInInputStream(new BufferedInputStream(mSocket.getInputStream()));
            mIn.setSanityCheckStream(true);
            mOut = new ObjectOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));

            short protocol = mIn.readShort();
            String locale = mIn.readString();
            ServiceStandIn.log("connection from " + peer + ", protocol " + protocol + ", locale " + locale);

            while (!mClosed)
                handle((StandInObject) mIn.readObject());
        }
        catch (IOException e) {
            if (!mClosed)
                ServiceStandIn.log("connection from " + peer + (mDevice != null ? " (" + mDevice.mKey + ')' : "")
                        + " ended: " + e.getMessage());
        }
        finally {
            close();
        }
    }

    void close() {
        mClosed = true;
        if (mDevice != null)
            mDevice.offline(this);
        mServer.ended(this);
        try {
            mSocket.close();
        }
        catch (IOException e) {
        }
    }

    StandInDevice getDevice() {
        return mDevice;
    }

    /** the session cookie, given to the device once it is logged in */
    String getCookie() {
        return mCookie;
    }

    synchronized void send(Storable object) throws IOException {
        mOut.writeObject(object);
        mOut.flush();
    }

    synchronized void sendSequenced(Storable object, short sequence) throws IOException {
        mOut.writeSequencedObject(object, sequence);
        mOut.flush();
    }

    private void handle(StandInObject o) throws IOException {
        ObjectInputStream in = o.body();
        switch (o.mClassID) {
            case NetworkObject.TYPE_IDENTITY_CHECK:
                identityCheck(in);
                break;

            case NetworkObject.TYPE_SERVICE_LOGIN:
                login(in);
                break;

            case NetworkObject.TYPE_CREATE_ACCOUNT_INFO:
                createAccount(in);
                break;

            case NetworkObject.TYPE_CRASH_LOG:
                crashLog(in);
                break;

            case NetworkObject.TYPE_SYSTEM_VERSION_INFO:
                versionInfo(in);
                break;

            case NetworkObject.TYPE_DROP_BOX_INFO:
                dropBoxInfo(in);
                break;

            case NetworkObject.TYPE_ACK_OBJECT:
                if (mSynced)
                    mDevice.ack(in.readShort());
                break;

            case NetworkObject.TYPE_PING_REQUEST: { // from the device: a Pong with the same payload
                final int size = o.mBody.length > 0 ? in.readBinary().length : 0;
                send(new StandInObject(NetworkObject.TYPE_PING_REPLY, 2, out -> out.writeBinary(new byte[size])));
                break;
            }

            case NetworkObject.TYPE_PING_REPLY:
                pong(in.readBinary().length);
                break;

            case NetworkObject.TYPE_CONNECTION_STATUS:
                ServiceStandIn.log(who() + " says its connection is " + (in.readInt() == 1 ? "up" : "going down"));
                break;

            default:
                if (o.mSequenced && mSynced) {
                    if (mDevice.take(o.mSequence)) {
                        try {
                            mDevice.receive(o);
                        }
                        catch (IOException e) {
                            // a body shorter than its fields; a broken connection shows at the ack
                            ServiceStandIn.log(mDevice.mKey + ": " + ServiceStandIn.name(o.mClassID)
                                    + " not read: " + e.getMessage());
                        }
                    }
                    send(new Ack(o.mSequence));
                }
                else
                    ServiceStandIn.log(who() + ": " + ServiceStandIn.name(o.mClassID) + " ignored"
                            + (o.mSequenced ? " before login" : ""));
        }
    }

    /**
     * The device's identity (SIM ID, device ID type and ID, partner): answered with a normal
     * login for the account of the device, which the device then asks the user's password for.
     */
    private void identityCheck(ObjectInputStream in) throws IOException {
        String simID = in.readString();
        String idType = in.readString();
        String id = in.readString();
        int partner = in.readInt();
        mDevice = mServer.device(idType, id);
        final ServiceStandIn.Account account = mServer.accountFor(mDevice);
        ServiceStandIn.log(mDevice.mKey + ": identity check (SIM " + simID + ", partner " + partner
                + "): account " + account.mName);
        send(new StandInObject(NetworkObject.TYPE_IDENTITY_CHECK_RESULT, 2, out -> {
            out.writeShort((short) 0); // normal login
            out.writeString(account.mName);
        }));
    }

    private void login(ObjectInputStream in) throws IOException {
        short type = in.readShort();
        String name = type == 1 ? in.readString() : null;
        String password = in.readString();
        in.readString(); // SIM ID
        String idType = in.readString();
        String id = in.readString();
        byte[] oldKey = in.readBinary();
        in.readInt(); // partner
        mDevice = mServer.device(idType, id);

        final ServiceStandIn.Login login = mServer.login(mDevice, type, name, password, oldKey);
        send(new StandInObject(NetworkObject.TYPE_SERVICE_LOGIN_RESULT, 2, out -> {
            out.writeShort(login.mResult);
            out.writeString(login.mExplanation);
            if (login.mResult == 0)
                out.writeBinary(login.mLocationKey);
        }));
        if (login.mResult == 0) {
            mLoggedIn = true;
            mDevice.mLogins++;
            ServiceStandIn.log(mDevice.mKey + ": login accepted (type " + type + "): " + login.mExplanation);
        }
        else
            ServiceStandIn.log(mDevice.mKey + ": login refused (type " + type + ", result " + login.mResult
                    + "): " + login.mExplanation);
    }

    private void createAccount(ObjectInputStream in) throws IOException {
        in.readShort(); // the class version again
        String firstName = in.readString();
        String lastName = in.readString();
        String userName = in.readString();
        String password = in.readString();
        in.readString(); // SIM ID
        String id = in.readString();
        String idType = in.readString();
        in.readString(); // secret question
        in.readString(); // secret answer
        in.readInt(); // partner
        String phone = in.readString();
        in.readString(); // IP address
        int timeZone = in.readInt();
        mDevice = mServer.device(idType, id);

        CreateAccountResult result = new CreateAccountResult();
        result.SetResult(mServer.createAccount(mDevice, userName, password, firstName, lastName, timeZone));
        ServiceStandIn.log(mDevice.mKey + ": create account " + userName + " (" + firstName + ' ' + lastName
                + ", phone " + phone + ", zone " + timeZone + "): result " + result.GetResult());
        send(result);
    }

    private void crashLog(ObjectInputStream in) throws IOException {
        String idType = in.readString();
        String id = in.readString();
        short reason = in.readShort();
        byte[] log = in.readBinary();
        StandInObject versions = (StandInObject) in.readObject();
        StandInDevice device = mServer.device(idType, id);
        ServiceStandIn.log(device.mKey + ": crash log, reason " + reason + ", " + log.length + " bytes"
                + (versions != null ? " (with " + ServiceStandIn.name(versions.mClassID) + ')' : ""));
    }

    private void versionInfo(ObjectInputStream in) throws IOException {
        in.readShort(); // flags
        int count = in.readShort();
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < count; i++) {
            String name = in.readString();
            in.readInt(); // flags
            int partner = in.readInt();
            int major = in.readInt();
            int minor = in.readInt();
            list.append(i > 0 ? ", " : "").append(name).append(' ').append(major).append('.').append(minor)
                    .append(" (partner ").append(partner).append(')');
        }
        ServiceStandIn.log(who() + ": versions " + list);
    }

    /**
     * The device's DropBoxInfo after a login: answered with the service's, then the device gets
     * what it has not had yet, the account's time settings and a first ping.
     */
    private void dropBoxInfo(ObjectInputStream in) throws IOException {
        if (!mLoggedIn) {
            ServiceStandIn.log(who() + ": DropBoxInfo before login ignored");
            return;
        }
        boolean hasSequenceInfo = in.readShort() != 0;
        short lastSent = 0;
        short lastReceived = 0;
        if (hasSequenceInfo) {
            lastSent = in.readShort();
            lastReceived = in.readShort();
        }
        DropBoxInfo answer = mDevice.resync(hasSequenceInfo, lastSent, lastReceived);
        send(answer);
        // the first new object the device sends: after its resends, or after the last sequence
        // number taken when it starts over
        mIn.setServiceDropBoxLastSeqSent((short) ((hasSequenceInfo ? lastSent : answer.GetLastSequenceReceived()) + 1));
        mSynced = true;
        mServer.online(this);
        mDevice.online(this);
        mDevice.sendTimeSettings();
        // the repeater for the device's proxy sockets, and the cookie they show it
        mDevice.post(new StandInObject(NetworkObject.TYPE_SERVICE_INFO, 1, out -> {
            out.writeShort((short) 2);
            out.writeString("session_cookie");
            out.writeString(mCookie);
            out.writeString("repeater_host");
            out.writeString("127.0.0.1:" + mServer.getRepeaterPort());
        }));

        ServiceStandIn.thread(this::pingLoop, "StandIn ping " + mDevice.mKey);
    }

    private void pingLoop() {
        try {
            while (!mClosed) {
                synchronized (this) {
                    if (mPongPending) {
                        ServiceStandIn.log(mDevice.mKey + ": ping " + mPings + " not answered, closing");
                        break;
                    }
                    mPongPending = true;
                    mPings++;
                    mPingSentAt = System.currentTimeMillis();
                    send(new StandInObject(NetworkObject.TYPE_PING_REQUEST, 2, out -> out.writeBinary(new byte[PING_PAYLOAD])));
                }
                ServiceStandIn.log(mDevice.mKey + ": ping " + mPings + " sent");
                Thread.sleep(mServer.getPingInterval() * 1000L);
            }
        }
        catch (IOException e) {
        }
        catch (InterruptedException e) {
        }
        if (!mClosed)
            close();
    }

    private synchronized void pong(int size) {
        if (!mPongPending) {
            ServiceStandIn.log(who() + ": pong without a ping");
            return;
        }
        mPongPending = false;
        mDevice.mPongs++;
        ServiceStandIn.log(mDevice.mKey + ": ping " + mPings + " answered in "
                + (System.currentTimeMillis() - mPingSentAt) + " ms"
                + (size == PING_PAYLOAD ? "" : " (payload " + size + " bytes, sent " + PING_PAYLOAD + ')'));
    }

    private String who() {
        return mDevice != null ? mDevice.mKey : mSocket.getRemoteSocketAddress().toString();
    }
}
