package danger.server;

import danger.io.NetworkObject;
import danger.io.ObjectOutputStream;
import danger.io.SyncObjectTransaction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

/**
 * The simulator's stand-in for the online service, a program of its own. It listens on
 * 127.0.0.1 on the redirector port (5001, where the device asks where its service is, and is
 * sent to this stand-in's service port) and on the service port (25025 by default), and speaks
 * the device's object stream with the project's own ObjectInputStream and ObjectOutputStream:
 * identity checks, logins, account creation, DropBoxInfo and acks, pings, time settings, device
 * info, crash logs, cell updates, and the data the device syncs (data store backing stores and
 * sync object stores), kept per account in memory while it runs. Apps' funnel transactions are
 * answered by StandInFunnel (HTTP requests made on their behalf, device data passed on), and
 * their proxy sockets relayed by StandInRepeater, on a free port the device is told.
 * <p>
 * A device it has not seen gets an account named after its device ID; the first password it
 * logs in with becomes the account's password, later logins must give the same one.
 * <pre>
 *   java -cp target/classes danger.server.ServiceStandIn [--port N] [--redirector-port N] [--ping-interval SECONDS]
 * </pre>
 */
public class ServiceStandIn
{
    public static final int DEFAULT_REDIRECTOR_PORT = 5001;
    public static final int DEFAULT_SERVICE_PORT = 25025;
    public static final int DEFAULT_PING_INTERVAL = 60;

    /** an account of the service */
    static class Account
    {
        final String mName;
        final int mUserID;
        String mPassword;
        String mFirstName = "";
        String mLastName = "";
        int mTimeZone;
        int mMailQuota;
        int mSessions;
        /** what its devices sync, kept by StandInDevice */
        final TreeMap<String, StandInDevice.BackingStore> mBackingStores = new TreeMap<String, StandInDevice.BackingStore>();
        final TreeMap<Integer, StandInDevice.SyncStore> mSyncStores = new TreeMap<Integer, StandInDevice.SyncStore>();

        Account(String name, int userID) {
            mName = name;
            mUserID = userID;
        }
    }

    /** the answer to a ServiceLogin */
    static class Login
    {
        short mResult;
        String mExplanation;
        byte[] mLocationKey;
    }

    private final int mRedirectorPort;
    private final int mServicePort;
    private final int mPingInterval;

    private ServerSocket mRedirector;
    private ServerSocket mService;
    private Thread mRedirectorAcceptor;
    private Thread mServiceAcceptor;
    private final StandInRepeater mRepeater = new StandInRepeater(this);
    private final ArrayList<StandInSession> mSessions = new ArrayList<StandInSession>();
    private final CountDownLatch mStopped = new CountDownLatch(1);

    private final HashMap<String, Account> mAccounts = new HashMap<String, Account>();
    private final HashMap<String, StandInDevice> mDevices = new HashMap<String, StandInDevice>();
    private final HashMap<Integer, Boolean> mSyncClasses = new HashMap<Integer, Boolean>();
    private int mNextUserID = 1001;

    public static void main(String[] args) throws Exception {
        int redirectorPort = DEFAULT_REDIRECTOR_PORT;
        int servicePort = DEFAULT_SERVICE_PORT;
        int pingInterval = DEFAULT_PING_INTERVAL;
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("--port"))
                    servicePort = Integer.parseInt(args[++i]);
                else if (args[i].equals("--redirector-port"))
                    redirectorPort = Integer.parseInt(args[++i]);
                else if (args[i].equals("--ping-interval"))
                    pingInterval = Integer.parseInt(args[++i]);
                else
                    throw new IllegalArgumentException(args[i]);
            }
        }
        catch (RuntimeException e) {
            System.err.println("usage: ServiceStandIn [--port N] [--redirector-port N] [--ping-interval SECONDS]");
            System.exit(2);
        }
        ServiceStandIn standIn = new ServiceStandIn(redirectorPort, servicePort, pingInterval);
        try {
            standIn.start();
        }
        catch (IOException e) {
            log("cannot listen on 127.0.0.1 port " + redirectorPort + " and " + servicePort + ": " + e.getMessage());
            System.exit(1);
        }
        standIn.mStopped.await();
    }

    /**
     * The service port is sent to the device as a 16-bit field, so it must be below 32768.
     */
    public ServiceStandIn(int redirectorPort, int servicePort, int pingIntervalSeconds) {
        if (servicePort <= 0 || servicePort > Short.MAX_VALUE)
            throw new IllegalArgumentException("service port must be 1.." + Short.MAX_VALUE + ": " + servicePort);
        if (pingIntervalSeconds <= 0)
            throw new IllegalArgumentException("ping interval: " + pingIntervalSeconds);
        mRedirectorPort = redirectorPort;
        mServicePort = servicePort;
        mPingInterval = pingIntervalSeconds;
    }

    /**
     * Opens both ports on 127.0.0.1 and starts taking connections.
     */
    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mService = new ServerSocket(mServicePort, 50, loopback);
        try {
            mRedirector = new ServerSocket(mRedirectorPort, 50, loopback);
        }
        catch (IOException e) {
            mService.close();
            throw e;
        }
        mRepeater.start();
        mRedirectorAcceptor = accept(mRedirector, true);
        mServiceAcceptor = accept(mService, false);
        log("listening on 127.0.0.1, redirector port " + mRedirectorPort + ", service port " + mServicePort
                + ", repeater port " + mRepeater.getPort() + ", ping every " + mPingInterval + " s");
    }

    /**
     * Closes the ports and every connection; what was kept is dropped with the stand-in.
     */
    public void stop() {
        try {
            if (mRedirector != null)
                mRedirector.close();
            if (mService != null)
                mService.close();
        }
        catch (IOException e) {
        }
        try {
            // a closed port is free once the thread blocked in its accept has left it
            if (mRedirectorAcceptor != null)
                mRedirectorAcceptor.join();
            if (mServiceAcceptor != null)
                mServiceAcceptor.join();
        }
        catch (InterruptedException e) {
        }
        mRepeater.stop();
        StandInSession[] sessions;
        synchronized (mSessions) {
            sessions = mSessions.toArray(new StandInSession[mSessions.size()]);
        }
        for (StandInSession s : sessions)
            s.close();
        log("stopped");
        mStopped.countDown();
    }

    int getPingInterval() {
        return mPingInterval;
    }

    int getRepeaterPort() {
        return mRepeater.getPort();
    }

    /**
     * Whether a device is logged in with the session cookie, which its proxy sockets show the
     * repeater.
     */
    boolean isSessionCookie(String cookie) {
        synchronized (mSessions) {
            for (StandInSession s : mSessions) {
                if (s.getCookie().equals(cookie))
                    return true;
            }
        }
        return false;
    }

    private Thread accept(final ServerSocket listener, final boolean redirector) {
        return thread(() -> {
            while (!listener.isClosed()) {
                try {
                    final Socket socket = listener.accept();
                    Runnable job;
                    if (redirector)
                        job = () -> redirect(socket);
                    else {
                        StandInSession session = new StandInSession(this, socket);
                        synchronized (mSessions) {
                            mSessions.add(session);
                        }
                        job = session;
                    }
                    thread(job, redirector ? "StandIn redirect" : "StandIn session");
                }
                catch (IOException e) {
                    if (!listener.isClosed())
                        log("accept failed: " + e);
                }
            }
        }, redirector ? "StandIn redirector" : "StandIn service");
    }

    /**
     * The redirector: the device sends a SessionLocationCheck (SIM ID, device ID type and ID)
     * and is told, in a SessionLocationResult, the address it reached the redirector on and the
     * service port, with a plain (unencrypted) link. The device then closes the connection.
     */
    private void redirect(Socket socket) {
        try {
            socket.setSoTimeout(60 * 1000);
            StandInInputStream in = new StandInInputStream(new BufferedInputStream(socket.getInputStream()));
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            StandInObject check = (StandInObject) in.readObject();
            if (check.mClassID != NetworkObject.TYPE_SESSION_LOCATION_CHECK) {
                log("redirector: " + name(check.mClassID) + " instead of a session location check");
                return;
            }
            danger.io.ObjectInputStream body = check.body();
            String simID = body.readString();
            String idType = body.readString();
            String id = body.readString();
            final String host = socket.getLocalAddress().getHostAddress();
            out.writeObject(new StandInObject(NetworkObject.TYPE_SESSION_LOCATION_RESULT, 1, o -> {
                o.writeShort((short) 1);
                o.writeString(host);
                o.writeShort((short) mServicePort);
                o.writeShort((short) 3); // retries
                o.writeShort((short) 0); // no encryption
            }));
            out.flush();
            log("redirector: " + idType + ':' + id + " (SIM " + simID + ") sent to " + host + ':' + mServicePort);
            // the device closes once it has the answer
            InputStream raw = socket.getInputStream();
            while (raw.read() >= 0)
                ;
        }
        catch (IOException e) {
        }
        finally {
            try {
                socket.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * A session has exchanged DropBoxInfo for its device: an older session of the same device
     * is closed.
     */
    void online(StandInSession session) {
        StandInSession[] sessions;
        synchronized (mSessions) {
            sessions = mSessions.toArray(new StandInSession[mSessions.size()]);
        }
        for (StandInSession s : sessions) {
            if (s != session && s.getDevice() == session.getDevice()) {
                log(session.getDevice().mKey + ": older connection closed");
                s.close();
            }
        }
    }

    void ended(StandInSession session) {
        synchronized (mSessions) {
            mSessions.remove(session);
        }
    }

    // -------------------------------------------------------------------------------------
    // Devices and accounts
    // -------------------------------------------------------------------------------------

    /**
     * The device with the given ID, kept from its first contact on.
     */
    synchronized StandInDevice device(String idType, String id) {
        String key = idType + ':' + id;
        StandInDevice device = mDevices.get(key);
        if (device == null) {
            device = new StandInDevice(this, idType, id);
            mDevices.put(key, device);
        }
        return device;
    }

    /**
     * The devices of the named account, the account they last logged in to.
     */
    synchronized ArrayList<StandInDevice> devicesOf(String accountName) {
        ArrayList<StandInDevice> devices = new ArrayList<StandInDevice>();
        for (StandInDevice device : mDevices.values()) {
            if (device.mAccount != null && device.mAccount.mName.equals(accountName))
                devices.add(device);
        }
        return devices;
    }

    /**
     * The account the device logs in to; a device without one gets an account named after its
     * device ID, with no password yet.
     */
    synchronized Account accountFor(StandInDevice device) {
        if (device.mAccount == null) {
            String name = "user" + device.mID;
            for (int i = 2; mAccounts.containsKey(name); i++)
                name = "user" + device.mID + '-' + i;
            Account account = new Account(name, mNextUserID++);
            mAccounts.put(name, account);
            device.mAccount = account;
            log(device.mKey + ": new account " + name + ", user " + account.mUserID);
        }
        return device.mAccount;
    }

    /**
     * Checks a login. A login with an existing account (type 1) names the account and moves the
     * device to it; the others log in to the device's account. An account without a password
     * takes the one given; otherwise it must match. On success the answer carries a new location
     * key (user ID and session count), which the device sends back at its next login.
     */
    synchronized Login login(StandInDevice device, short type, String name, String password, byte[] oldKey) {
        Login login = new Login();
        Account account = type == 1 ? mAccounts.get(name) : accountFor(device);
        if (account == null) {
            login.mResult = -1;
            login.mExplanation = "There is no account named " + name + '.';
            return login;
        }
        if (password == null || password.length() == 0) {
            login.mResult = -2;
            login.mExplanation = "A password is needed for " + account.mName + '.';
            return login;
        }
        if (account.mPassword == null)
            account.mPassword = password;
        else if (!account.mPassword.equals(password)) {
            login.mResult = -2;
            login.mExplanation = "Wrong password for " + account.mName + '.';
            return login;
        }
        device.mAccount = account;

        boolean resumed = oldKey != null && Arrays.equals(oldKey, locationKey(account, account.mSessions));
        account.mSessions++;
        login.mLocationKey = locationKey(account, account.mSessions);
        login.mResult = 0;
        login.mExplanation = "logged in as " + account.mName + ", user " + account.mUserID
                + ", session " + account.mSessions + (resumed ? " (resumed)" : "");
        return login;
    }

    /**
     * Creates an account for the device from its CreateAccountInfo: 0 when created, -1 when the
     * name is taken, -2 when the name or password is empty.
     */
    synchronized short createAccount(StandInDevice device, String name, String password,
            String firstName, String lastName, int timeZone) {
        if (name.length() == 0 || password.length() == 0)
            return -2;
        if (mAccounts.containsKey(name))
            return -1;
        Account account = new Account(name, mNextUserID++);
        account.mPassword = password;
        account.mFirstName = firstName;
        account.mLastName = lastName;
        account.mTimeZone = timeZone;
        mAccounts.put(name, account);
        device.mAccount = account;
        return 0;
    }

    private static byte[] locationKey(Account account, int session) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeInt(account.mUserID);
            out.writeInt(session);
        }
        catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    // -------------------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------------------

    /**
     * Whether objects of the class ID are sync object store transactions: the class that
     * NetworkObject names for it extends SyncObjectTransaction.
     */
    synchronized boolean isSyncTransaction(int classID) {
        Boolean known = mSyncClasses.get(classID);
        if (known == null) {
            boolean sync = false;
            try {
                String name = NetworkObject.getName(classID);
                if (name != null)
                    sync = SyncObjectTransaction.class.isAssignableFrom(
                            Class.forName(name, false, ServiceStandIn.class.getClassLoader()));
            }
            catch (Throwable t) {
            }
            known = Boolean.valueOf(sync);
            mSyncClasses.put(classID, known);
        }
        return known.booleanValue();
    }

    static String name(int classID) {
        String name = NetworkObject.getName(classID);
        return name != null ? name.substring(name.lastIndexOf('.') + 1) : "class " + classID;
    }

    static void log(String message) {
        System.out.println("StandIn: " + message);
    }

    /** runs the job on a daemon thread of the given name */
    static Thread thread(Runnable job, String name) {
        Thread t = new Thread(job, name);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
