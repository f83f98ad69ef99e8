/*
 * Keeps the device's network connection as one ordered integer state, from SUSPENDED up to
 * CONNECTED_TO_SERVER, and reports it to registered listeners. Events reach receiveEvent, which
 * hands them to update methods; these query Hardware, GSMSecurity and Service, recompute the state
 * and usually broadcast only when the value changes. Because states are ordered by progress, many
 * checks use < or >= to mean "not yet reached" or "at least reached". Separate fields hold signal
 * strength, roaming, data roaming, phone activity, whether an IP address is held, and a deferred
 * server connect. One instance is made by initialize and fetched through instance().
 */
package danger.system;

import danger.app.Event;
import danger.app.Listener;
import danger.audio.Meta;
import danger.io.Service;
import danger.util.NETDEBUG;

import java.util.Vector;

public class NetworkStatus extends Listener
{
    /**
     * Ordered by connection progress so range comparisons work; each value is also the index into
     * STATE_NAMES.
     */
    public static final int SUSPENDED               = 0;
    public static final int RADIO_OFF               = 1;
    public static final int INVALID_SIM             = 2;
    public static final int RADIO_NOT_REGISTERED    = 3;
    public static final int RADIO_REGISTERED        = 4;
    public static final int GPRSATTACHED            = 5;
    public static final int OBTAINED_IPADDR         = 6;
    public static final int CONNECTING_TO_SERVER    = 7;
    public static final int LOGIN_TO_SERVER         = 8;
    public static final int CONNECTED_TO_SERVER     = 9;
    
    /**
     * Indexed by state value for debug output, so its order must match the state constants above.
     */
    private static final String[] STATE_NAMES = new String[] {
	    "SUSPENDED",
	    "RADIO_OFF",
	    "INVALID_SIM",
	    "RADIO_NOT_REGISTERED",
	    "RADIO_REGISTERED",
	    "GPRSATTACHED",
	    "OBTAINED_IPADDR",
	    "CONNECTING_TO_SERVER",
	    "LOGIN_TO_SERVER",
	    "CONNECTED_TO_SERVER"
    };
    
    /**
     * Item selectors that the debug getters pass through _getValue to the native getValue.
     */
    private static final int NET_DEBUG_STATUS = 0;
    private static final int NET_DEBUG_IP_ADDRESS = 1;
    private static final int NET_DEBUG_PACKETS_TRANSMITTED = 2;
    private static final int NET_DEBUG_PACKETS_RECEIVED = 3;
    private static final int NET_DEBUG_PACKETS_DROPPED = 4;
    private static final int NET_DEBUG_PACKETS_RETRANSMITTED = 5;
    private static final int NET_DEBUG_BYTES_TRANSMITTED = 6;
    private static final int NET_DEBUG_BYTES_RECEIVED = 7;
    private static final int NET_DEBUG_CONNECT_TIME = 8;
    private static final int NET_DEBUG_RADIO_RESETS = 9;

    
    /**
     * Event type codes handled by receiveEvent; the event's data field carries a per-type value
     * such as signal strength, a roaming flag or an IP address.
     */
    public static final int EVENT_RADIO_ON_OFF         = 100;
    public static final int EVENT_SIMSTATUS            = 200;
    public static final int EVENT_RADIO_REGISTRATION   = 300;
    public static final int EVENT_UPDATE_GPRS          = 400;
    public static final int EVENT_UPDATE_IPADDR        = 500;
    public static final int EVENT_CONNECTION_IDLE      = 600;
    public static final int EVENT_CONNECTING_TO_SERVER = 700;
    public static final int EVENT_LOGIN_TO_SERVER      = 800;
    public static final int EVENT_CONNECTED_TO_SERVER  = 900;
    public static final int EVENT_SIGNAL_STRENGTH      = 1000;
    public static final int EVENT_ROAMING_STATUS       = 1100;
    public static final int EVENT_PHONE_ACTIVE         = 1200;
    public static final int EVENT_NETWORK_ACTIVITY     = 1300;

    private static Object sLock     = new Object();
    private static NetworkStatus  sInstance = null;

    /**
     * Lazily creates the single instance, and later calls keep the first one; instance() returns
     * null until this has run.
     */
    static void initialize()
    {
        if (sInstance == null) sInstance = new NetworkStatus();
    }

    public static NetworkStatus instance() { return sInstance; }
    
    // events

    public boolean receiveEvent(Event event)
    {
        // Each handled type returns true; any other type goes to the Listener superclass.
        switch (event.type) {
        case EVENT_RADIO_ON_OFF:
            _debug("update radio on/off");
            updateRadioOnOff();
            return true;
        
        case EVENT_SIMSTATUS:
            _debug("update SIM");
            updateSIMStatus();
            return true;

        case EVENT_RADIO_REGISTRATION:
            // With USB networking enabled, registration and GPRS events are consumed without
            // touching the state.
            if (Settings.isUSBNetworkingEnabled()) return true;
            _debug("update radio reg: " + event.data);
            updateRadioRegistration();
            return true;

        case EVENT_UPDATE_GPRS:
            if (Settings.isUSBNetworkingEnabled()) return true;
            _debug("update gprs: " + event.data);
            updateGPRSStatus();
            return true;

        case EVENT_UPDATE_IPADDR:
            _debug("update IP addr = " + event.data);
            updateIPAddr(event.data);
            return true;

        case EVENT_CONNECTION_IDLE:
            _debug("update connect idle");
            updateConnectionIdle();
            return true;
            
        case EVENT_CONNECTING_TO_SERVER:
            if (Settings.isUSBNetworkingEnabled()) {
            	_debug("connecting to server");
            	mState = CONNECTING_TO_SERVER;
            	broadcastNetworkStatus(); 
            }
            
            // Below OBTAINED_IPADDR, or while already connecting, the request is only remembered
            // in mPendingConnect, and updateIPAddr later turns it into CONNECTING_TO_SERVER; for
            // example, at GPRSATTACHED (5), which is below 6, the connect waits.
            if (mState < OBTAINED_IPADDR || mState == CONNECTING_TO_SERVER) {
                _debug("pending connect to server");
                mPendingConnect = true;
                return true;
            }
            _debug("connecting to server");
            mState = CONNECTING_TO_SERVER;
            broadcastNetworkStatus(); 
            return true;
            
        case EVENT_LOGIN_TO_SERVER:
            // Repeats of the current state are ignored, so listeners see one broadcast per
            // transition.
            if (mState == LOGIN_TO_SERVER) return true;
            _debug("logging in...");
            mState = LOGIN_TO_SERVER;
            broadcastNetworkStatus();
            return true;
            
        case EVENT_CONNECTED_TO_SERVER:
            if (mState == CONNECTED_TO_SERVER) return true;
            _debug("connected!");
            mState = CONNECTED_TO_SERVER;
            broadcastNetworkStatus();
            return true;

        case EVENT_SIGNAL_STRENGTH:
            // Every report is broadcast, and it also serves as a poll point: while the state is
            // exactly RADIO_REGISTERED, each report checks again for GPRS attach.
            mSignalStrength = event.data;
            broadcastSignalStrength();
            if (mState == RADIO_REGISTERED) {
                _debug("poll for gprs status");
                updateGPRSStatus();
            }
            return true;
            
        case EVENT_ROAMING_STATUS:
            // Any nonzero data counts as roaming.
            boolean roaming = (event.data == 0) ? false : true;
            boolean roam_data = Hardware.isRadioDataEnabled();
            _debug("update roam, status = " + event.data
                    + ", roam_data = " + (roam_data ? 1 : 0));
            
            // don't want to be in roam state if radio is off
            if (roaming && !Hardware.isRadioEnabled()) roaming = false;
            
            // Listeners hear only when roaming or data roaming changed; both values travel in one
            // event.
            if (roaming != mRoaming || roam_data != mRoamData) {
                mRoaming = roaming;
                mRoamData = roam_data;
                broadcastRoamStatus();
            }
            return true;
            
        case EVENT_PHONE_ACTIVE:
            // Positive data means active; zero or negative means inactive.
            boolean active = (event.data > 0) ? true : false;
            _debug("update active phone status");
            
            if (active != mPhoneActive) {
                mPhoneActive = active;
                broadcastPhoneStatus();
            }
            return true;

        case EVENT_NETWORK_ACTIVITY:
            broadcastNetworkActivity();
            return true;
        }
        return super.receiveEvent(event);
    }

    // listener
        
    Vector mListeners   = new Vector();

    /**
     * Adds l at most once, comparing by identity; null is ignored. The scan and add run under the
     * list lock.
     */
    public void registerListener(Listener l)
    {
        if (l == null) return;
        synchronized (mListeners) {
            int n = mListeners.size();
            int i = 0;
            while (i < n && (Listener)mListeners.elementAt(i) != l) i++;
        
            // add it if we don't have it
            if (i == n) mListeners.addElement(l);
        }
    }
    
    /**
     * Removes the first identical entry; an unregistered listener is a no-op.
     */
    public void deregisterListener(Listener l)
    {
        synchronized (mListeners) {
            int n = mListeners.size();
            int i = 0;
            while (i < n && (Listener)mListeners.elementAt(i) != l) i++;
        
            // remove if found
            if (i < n) mListeners.removeElementAt(i);
        }
    }

    /**
     * Each listener gets its own Event addressed to it, carrying mSignalStrength; the list lock is
     * held while sending, so register and deregister wait until the loop ends.
     */
    void broadcastSignalStrength()
    {
        synchronized (mListeners) {
            int n = mListeners.size();
            for (int i = 0; i < n; i++) {
                Listener l = (Listener)mListeners.elementAt(i);
                Event e = new Event(l, Event.EVENT_SIGNAL_STRENGTH, 0,
                                mSignalStrength);
                l.sendEvent(e);
            }
        }
    }
    
    /**
     * Sends mState to every listener, then, if the network audio feedback setting is on, plays a
     * sound picked by state: none for SUSPENDED or RADIO_OFF, a shared one for INVALID_SIM and
     * RADIO_NOT_REGISTERED, and a shared one for OBTAINED_IPADDR and CONNECTING_TO_SERVER.
     */
    void broadcastNetworkStatus()
    {
        synchronized (mListeners) {
            int n = mListeners.size();
            for (int i = 0; i < n; i++) {
                Listener l = (Listener)mListeners.elementAt(i);
                Event e = new Event(l, Event.EVENT_NETWORK_STATUS, 0, mState);
                l.sendEvent(e);
            }
        }
	
	if ( Settings.getNetworkAudioFeedback() )
	{
	    switch (mState)
	    {
	    case SUSPENDED:
		break;
	    case RADIO_OFF:
		break;
	    case INVALID_SIM:
	    {
		Meta.play( 1879048292 );
		break;
	    }
	    case RADIO_NOT_REGISTERED:
	    {
		Meta.play( 1879048292 );
		break;
	    }
	    case RADIO_REGISTERED:
	    {
		Meta.play( 1879048293 );
		break;
	    }	
	    case GPRSATTACHED:
	    {
		Meta.play( 1879048294 );
		break;
	    }
	    case OBTAINED_IPADDR:
	    case CONNECTING_TO_SERVER:
	    {
		Meta.play( 1879048295 );
		break;
	    }
	    case LOGIN_TO_SERVER:
	    {
		Meta.play( 1879048296 );
		break;
	    }
	    case CONNECTED_TO_SERVER:
	    {
		Meta.play( 1879048297 );
		break;
	    }
	    }
	}
    }

    void broadcastPhoneStatus()
    {
        synchronized (mListeners) {
            // Phone activity goes out as 1 or 0 in the event data.
            int active = mPhoneActive ? 1 : 0;
            int n = mListeners.size();
            for (int i = 0; i < n; i++) {
                Listener l = (Listener)mListeners.elementAt(i);
                Event e
                    = new Event(l, Event.EVENT_IN_PHONE_STATUS, 0, active);
                l.sendEvent(e);
            }
        }
    }
    
    void broadcastRoamStatus()
    {
        synchronized (mListeners) {
            int roaming = mRoaming ? 1 : 0;
            int roam_data = mRoamData ? 1 : 0;
            int n = mListeners.size();
            for (int i = 0; i < n; i++) {
                Listener l = (Listener)mListeners.elementAt(i);
                // Data roaming fills the first int slot and roaming the second.
                Event e = new Event(l, Event.EVENT_ROAM_STATUS,
                                roam_data, roaming);
                l.sendEvent(e);
            }
        }
    }
    
    void broadcastNetworkActivity()
    {
        synchronized (mListeners) {
            int n = mListeners.size();
            for (int i = 0; i < n; i++) {
                Listener l = (Listener)mListeners.elementAt(i);
                Event e
                    = new Event(l, Event.EVENT_NETWORK_ACTIVITY);
                l.sendEvent(e);
            }
        }
    }

    public int getState() { return mState; }

    /**
     * With the radio on, it clears error type 2 and rebuilds state through updateSIMStatus only
     * from SUSPENDED or RADIO_OFF, so any higher state is kept. With the radio off, it refreshes
     * data readiness, closes the connection and clears roaming, then sets RADIO_OFF, or
     * INVALID_SIM when no SIM is present.
     */
    void updateRadioOnOff()
    {
        int state = RADIO_OFF;
        
        if (Hardware.isRadioEnabled()) {
            // If we turned on radio, remove any outstanding radio off
            // errors
            Service.clearConnectionErrorOfType(2, true);
            // If we're not radio off or suspended, then we're fine 
            if (mState > RADIO_OFF) return;
            updateSIMStatus();
            return;
        } 
        else {
            // close any connection if radio is turned off
            Service.updateDataConnectionReady();
            Service.closeConnection();
            
            // clear whatever roam feedback
            clearRoamingStatus();
        }
        // If the SIM is missing, we want to go to INVALID_SIM
        if (state == RADIO_OFF && !Hardware.isSIMPresent())
            state = INVALID_SIM;
        if (state == mState) return;
        mState = state;
        broadcastNetworkStatus();
    }
    
    /**
     * A SIM status other than 1 forces INVALID_SIM. With status 1 from INVALID_SIM or lower, the
     * state is reset to SUSPENDED and rebuilt by updateRadioRegistration, which broadcasts itself;
     * for example, RADIO_OFF (1) becomes SUSPENDED and then goes to the registration check.
     */
    void updateSIMStatus()
    {
        int state = INVALID_SIM;
        
        if (GSMSecurity.getSIMStatus() != 1) {
            // SIM is not usable, just jam the state.
        }
        else {
            // If we had a SIM error, remove any outstanding SIM errors
            Service.clearConnectionErrorOfType(8,
                                               true);
            // Set us to SUSPENDED, and poll device for rest of connection
            if (mState <= INVALID_SIM) {
                mState = SUSPENDED;
                _debug("UpdateSIMStatus: force mState to " + mState);
                updateRadioRegistration();
                return;
            }
            // Copying the current state makes the check below return without a broadcast.
            state = mState;
        }
        if (state == mState) return;
        mState = state;
        broadcastNetworkStatus();
    }

    /**
     * Starts at 0, SUSPENDED, through the field default.
     */
    int mState;
    /**
     * Does nothing in INVALID_SIM, so a SIM update must move the state out of it first. When
     * registered, it rises to RADIO_REGISTERED only from a lower state and never lowers GPRS or
     * server states; when not registered, it picks RADIO_NOT_REGISTERED (clearing roaming) or
     * RADIO_OFF by radio power, from any state.
     */
    void updateRadioRegistration()
    {
        if (mState == INVALID_SIM) {
            _debug("UpdateRadioReg: bail 1, mState = " + mState);
            return;
        }
        int state;
        if (Hardware.getPhoneInterface().isRegisteredToNetwork()) {
            // Clear any outstanding radio errors
            Service.clearConnectionErrorOfType(9, true);

            state = RADIO_REGISTERED;
            if (mState >= RADIO_REGISTERED) return;
        }
        else {
            if (Hardware.isRadioEnabled()) {
                state = RADIO_NOT_REGISTERED;
                clearRoamingStatus();
            }
            else
                state = RADIO_OFF;
        }
        if (state != mState) {
            mState = state;
            _debug("UpdateReg: set mState to " + mState + ", " + STATE_NAMES[mState]);
            broadcastNetworkStatus();
        }
    }
    
    void updateGPRSStatus()
    {
        // Our default state value is either radio off, unregistered, or
        // registered.  We don't assume to know anything about the current
        // state of the user interface, and just compute a status number
        // which we compare against the current status number to see if a
        // change is needed.
        boolean isRegistered
                = Hardware.getPhoneInterface().isRegisteredToNetwork();
        // Gives 3 (RADIO_NOT_REGISTERED) when unregistered or 4 (RADIO_REGISTERED) when
        // registered, as the fallback result.
        int newState = RADIO_NOT_REGISTERED + (isRegistered ? 1 : 0);

        if (isRegistered) {
            if (Hardware.getPhoneInterface().isGPRSAttached()) {
                // If we're GPRSATTACHED, make sure we're not in state lower
                // than that, and if so, notify listeners
                Service.clearConnectionErrorOfType(10, true);
                // Above GPRSATTACHED the state is kept as it is, and only data readiness is
                // refreshed.
                if (mState > GPRSATTACHED) {
                    _debug("UpdateGPRSStatus: mState is already "
                            + STATE_NAMES[mState] + ", abort");
                    Service.updateDataConnectionReady();
                    return;
                }
                // With an IP address, Service's login progress decides, checked in order: logged
                // in, logging in, reconnecting, else OBTAINED_IPADDR.
                if (mHasIPAddr) {
                    if (Service.isLoggedIn()) {
                        newState = CONNECTED_TO_SERVER;
                        _debug("UpdateGPRSStatus: we are actually logged in.");
                    }
                    else if (Service.isLoggingIn()) {
                        newState = LOGIN_TO_SERVER;
                        _debug("UpdateGPRSStatus: set newState to 'LOGIN_TO_SERVER'.");
                    }
                    else if (Service.isReconnecting()) {
                        newState = CONNECTING_TO_SERVER;
                        _debug("UpdateGPRSStatus: set newState to 'CONNECTING_TO_SERVER'.");
                    }
                    else {
                        newState = OBTAINED_IPADDR;
                        _debug("UpdateGPRSStatus: set newState to 'OBTAINED_IPADDR'.");
                    }
                }
                else
                    newState = GPRSATTACHED;
            }
            else {
                // newState stays RADIO_REGISTERED here.
                _debug("UpdateGPRSStatus: not attached, newState = " + newState 
                        + ", mState = " + mState);
                // If we're not attached to GPRS and we've registered, 
                // clear errors, but don't bother notifying anyone
                Service.clearConnectionErrorOfType(9,
                                                   true);
            }
        }
        else {
            _debug("UpdateGPRSStatus: not registered, newState = "
                    + newState + ", mState = " + mState);
            // We're neither registered nor attached, do nothing.
        }
        // Any difference, drops included, is broadcast and data readiness refreshed.
        if (newState != mState) {
            mState = newState;
            _debug("UpdateGPRSStatus: set mState to " + mState + ", " + STATE_NAMES[mState]);
            broadcastNetworkStatus();
            Service.updateDataConnectionReady();
        }
    }
    
    /**
     * Set by updateIPAddr and read by updateGPRSStatus to choose states above GPRSATTACHED.
     */
    boolean mHasIPAddr;
    /**
     * Set when a server connect arrives before an address is held; cleared once updateIPAddr uses
     * it.
     */
    boolean mPendingConnect;
    /**
     * An address of 0 clears mHasIPAddr, and from OBTAINED_IPADDR or higher resets to SUSPENDED so
     * updateGPRSStatus recomputes; since its result is at least 3, that always broadcasts. A
     * nonzero address, unless the state is already OBTAINED_IPADDR, moves to CONNECTING_TO_SERVER
     * when a connect is pending (clearing the flag) or else to OBTAINED_IPADDR, then broadcasts.
     */
    void updateIPAddr(int addr)
    {
        if (addr == 0) {
            mHasIPAddr = false;
            // if we have an IP addr or more and then lose it,
            // we will want to go back to the state before the IP addr,
            // so recompute the state from the beginning.
            if (mState >= OBTAINED_IPADDR) {
                mState = SUSPENDED;
                updateGPRSStatus();
            }
        }
        else {
            mHasIPAddr = true;
            if (mState != OBTAINED_IPADDR) {
                // clear pending connect flag - if set then change state;
                // otherwise, change state to OBTAINED_IPADDR
                if (mPendingConnect == true) {
                    mState = CONNECTING_TO_SERVER;
                    mPendingConnect = false;
                } else {
                    mState = OBTAINED_IPADDR;
                }
                broadcastNetworkStatus();
            }
        }
    }
    
    /**
     * Server-side states fall back to OBTAINED_IPADDR; lower states are left alone.
     */
    void updateConnectionIdle()
    {
        if (mState >= CONNECTING_TO_SERVER) {
            mState = OBTAINED_IPADDR;
            broadcastNetworkStatus();
        }
    }

    /**
     * Always true on the simulator; otherwise every state from RADIO_REGISTERED up counts.
     */
    public boolean isRadioRegistered()
    {
        if (Config.SIMULATOR()) return true;
        return (mState >= RADIO_REGISTERED);
    }
    
    /**
     * Always true on the simulator; otherwise every state from GPRSATTACHED up counts.
     */
    public boolean isGPRSAttached()
    {
        if (Config.SIMULATOR()) return true;
        return (mState >= GPRSATTACHED);
    }

    int mSignalStrength;
    public int getSignalStrength()
    {
        return mSignalStrength;
    }
    
    // roaming

    boolean mRoaming;
    boolean mRoamData;
    public boolean isRoaming()
    {
        return mRoaming;
    }

    public boolean isRoamingData()
    {
        return mRoamData;
    }
    
    /**
     * Broadcasts only if roaming was set; mRoamData is left unchanged.
     */
    private final void clearRoamingStatus()
    {
        if (mRoaming) {
            mRoaming = false;
            broadcastRoamStatus();
        }
    }
    
    boolean mPhoneActive;
    public boolean isPhoneActive()
    {
        return mPhoneActive;
    }
    
    // maintenance
    
    public void dumpStates()
    {
        NETDEBUG.p("+-----  NetworkStatus states  -----+");
        NETDEBUG.p("mState = " + mState + ", " + STATE_NAMES[mState]);
        NETDEBUG.p("mRoaming = " + (mRoaming ? 1 : 0));
        NETDEBUG.p("mRoamData = " + (mRoamData ? 1 : 0));
        NETDEBUG.p("mPhoneActive = " + (mPhoneActive ? 1 : 0));
        NETDEBUG.p("mPendingConnect = " + (mPendingConnect ? 1 : 0));
        NETDEBUG.p("");
    }
    
    private static final boolean _DEBUG = true;
    
    // debugging data
    
    public String getNetworkStatus()
    {
        return _getValue(NET_DEBUG_STATUS);
    }
    
    public String getIPAddress()
    {
        return _getValue(NET_DEBUG_IP_ADDRESS);
    }
    
    public String getPacketsTransmitted()
    {
        return _getValue(NET_DEBUG_PACKETS_TRANSMITTED);
    }
    
    public String getPacketsReceived()
    {
        return _getValue(NET_DEBUG_PACKETS_RECEIVED);
    }
    
    public String getPacketsDropped()
    {
        return _getValue(NET_DEBUG_PACKETS_DROPPED);
    }
    
    public String getPacketsRetransmitted()
    {
        return _getValue(NET_DEBUG_PACKETS_RETRANSMITTED);
    }
    
    public String getBytesTransmitted()
    {
        return _getValue(NET_DEBUG_BYTES_TRANSMITTED);
    }
    
    public String getBytesReceived()
    {
        return _getValue(NET_DEBUG_BYTES_RECEIVED);
    }
    
    public String getConnectTime()
    {
        return _getValue(NET_DEBUG_CONNECT_TIME);
    }
    
    public String getRadioResets()
    {
        return _getValue(NET_DEBUG_RADIO_RESETS);
    }
    
    /**
     * Native lookup of a debug counter by selector, returned as text.
     */
    public static native String getValue(int item);
    
    /**
     * On the simulator it returns the literal "Simulator" instead of calling the native method.
     */
    private static final String _getValue(int item)
    {
        if (!Config.SIMULATOR())
            return getValue(item);
        return "Simulator";
    }
    
    void _debug(String msg)
    {
        if (_DEBUG) NETDEBUG.p("NetStat: " + msg);
    }
    
    /**
     * Private, so instances come only from initialize; mRoamData starts from the data roaming
     * setting and the other fields from their defaults.
     */
    private NetworkStatus()
    {
        // If data roaming is enabled, then it doesn't really matter what our
        // radio connection is when at roam, so show data roam
        mRoamData = Settings.isDataRoamingEnabled();
    }
}
