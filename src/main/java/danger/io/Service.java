/*
 * Keeps one client session to the service host alive and moves protocol objects over it. A reader
 * thread (serviceReader) runs the connection state machine. It waits while idle and connects,
 * optionally through a redirector. It then walks through identity check, login and drop box
 * resync, and reads and dispatches incoming objects, backing off with growing delays after
 * failures. A writer thread (serviceWriter) drains a circular write list that send and the state
 * handlers fill. Callers drive everything through static methods such as login, checkIdentity,
 * createAccount and send, which change mState under mLock and notify the waiting threads; the
 * numeric order of the state constants is relied on by range checks throughout.
 */
package danger.io;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.Listener;
import danger.app.ResourceDatabase;
import danger.app.ResourceIDs;
import danger.io.ServiceObjects.Ack;
import danger.io.ServiceObjects.CrashLog;
import danger.io.ServiceObjects.CreateAccountInfo;
import danger.io.ServiceObjects.CreateAccountResult;
import danger.io.ServiceObjects.DropBoxInfo;
import danger.io.ServiceObjects.IdentityCheck;
import danger.io.ServiceObjects.IdentityCheckResult;
import danger.io.ServiceObjects.Ping;
import danger.io.ServiceObjects.Pong;
import danger.io.ServiceObjects.ServiceLogin;
import danger.io.ServiceObjects.ServiceLoginResult;
import danger.io.ServiceObjects.SessionLocationCheck;
import danger.io.ServiceObjects.SessionLocationResult;
import danger.system.Authentication;
import danger.system.Config;
import danger.system.Hardware;
import danger.system.NetworkStatus;
import danger.system.NoServiceErrorHandler;
import danger.system.Settings;
import danger.system.SysApp;
import danger.util.NETDEBUG;

import java.io.IOException;
import java.io.OutputStream;

/**
*   The service is responsible for providing the overall framework
*   for sending and receiving Danger:Object network protocol messages.
*   There will never be a need to create more than one instance of the
*   Service; most Service methods are static.
*
*   @see Storable
*   @see Listener
*/
public class Service extends Listener implements SystemStrings, ResourceIDs
{
    /**
     * Written first on every non-redirector connection, ahead of the locale string, in connect.
     */
    public static final short PROTOCOL_VERSION = 7;

    private static final boolean _DEBUG = true;
    /**
     * Gates the System.err trace lines in enforceLockedBuild.
     */
    private static final boolean _DEBUG_LOCKED_BUILD = true;

    private static final int MIN_RECONNECT_TIMEOUT         = 1 * 1000;     // 1 second
    /**
     * Added to mReconnectDelay after each failure while the delay is still under
     * CONNECTION_DOWN_TIMEOUT; see the backoff steps in serviceReader.
     */
    private static final int CONNECTION_TIMEOUT_INC        = 8 * 1000;     // 8 seconds
    /**
     * Boundary between the linear and the doubling phase of the reconnect backoff.
     */
    private static final int CONNECTION_DOWN_TIMEOUT       = 30 * 1000;    // 30 seconds
    /**
     * Cap for mReconnectDelay, and also the fixed wait after a failed identity check or a
     * server-side login error.
     */
    private static final int MAX_RECONNECT_TIMEOUT         = 8 * 60 * 1000; // 8 minutes
    /**
     * How long serviceReader sleeps on mLock in IDLE before rechecking whether a connection is
     * allowed.
     */
    private static final int IDLE_STATE_WAIT_TIMEOUT       = 3 * 60 * 1000; // 3 minutes
    /**
     * Minimum reconnect delay forced by handleNetworkActivationError.
     */
    private static final int ACTIVATION_ERROR_BACKOFF      = 60 * 1000;     // 1 minute

    /**
     * Sentinel for both mUsername and mServer meaning none is set; the code compares against this
     * constant itself with != rather than by content, so a field must be reset to this very
     * constant to count as unset.
     */
    private static final String INVALID_USER_NAME = "";
    /**
     * Private event type that the input stream posts to sMe when the service drop box resync
     * finishes; handled in receiveEvent.
     */
    private static final int EVENT_SERVICE_DROPBOX_SYNC_FINISHED = 1000;

    // connections states
    private static final int IDLE               = 0;
    /**
     * The values index STATE_NAMES and their order matters: checks such as mState >=
     * RESYNCING_SERVICE_DROP_BOX, mState < SOCKET_OPEN and the ranges in isReconnecting or
     * isLoggingIn treat higher numbers as further along the session, so inserting or renumbering a
     * state changes all of those tests.
     */
    private static final int RECONNECTING       = 1;
    private static final int REDIRECTING        = 2;
    private static final int SOCKET_OPEN        = 3;
    private static final int CHECKING_IDENTITY  = 4;
    private static final int CREATING_ACCOUNT   = 5;
    private static final int LOGGING_IN         = 6;
    private static final int RESYNCING_DROP_BOX         = 7;
    private static final int RESYNCING_SERVICE_DROP_BOX = 8;
    private static final int LOGGED_IN          = 9;

    /**
     * Values of mConnectionStatus; NONE holds only until serviceReader starts and sets DOWN.
     */
    public static final int CONNECTION_STATUS_NONE = 0;
    public static final int CONNECTION_STATUS_UP   = 1;
    public static final int CONNECTION_STATUS_DOWN = 2;

    /**
     * Creates the single Listener instance once; repeated calls do nothing. connect passes sMe as
     * the target of the sync-finished event, so this has to run before the first connection for
     * that event to reach receiveEvent.
     */
    public static void initialize()
    {
        if ( sMe == null )
        {
            sMe = new Service();
        }
    }

    public boolean receiveEvent( Event e )
    {
        switch( e.type )
        {
            case EVENT_SERVICE_DROPBOX_SYNC_FINISHED:
                // The state is rechecked because it may have changed since the input stream posted
                // the event; if the reader has left the service resync state, the event is
                // dropped.
                if ( Service.isResyncingServiceDropBox() )
                {
                    Service.notifyServiceDropBoxSyncDone();
                }
                // The private event is consumed here; every other type goes to Listener.
                return true;

            default:
                return super.receiveEvent(e);
        }
    }

    /**
     * Reports the current connection error and then any authentication error, returning true if
     * either is set. With throwException the first one found is thrown as NoServiceException, so
     * an authentication error is only reached when no connection error applies. Otherwise, with
     * showAlert, each error found raises a priority-2 alert.
     */
    private static final boolean handleConnectionError( boolean throwException, boolean showAlert ) throws NoServiceException
    {
        boolean hasError = false;

        if ( showAlert )
        {
            // only display the alert if the phone is not active
            showAlert = !NetworkStatus.instance().isPhoneActive();
        }
        
        // A connection error counts only while the status is DOWN; a nonzero mConnectError during
        // an UP session is ignored here.
        if ( mConnectionStatus == CONNECTION_STATUS_DOWN && mConnectError != 0 )
        {
            hasError = true;
            
            if ( throwException )
            {
                throw new NoServiceException( mConnectError );
            }
            
            if ( showAlert )
            {
                NoServiceErrorHandler.priority2AlertHandleError( mConnectError );
            }
        }
        
        // now check authorization problems
        int error = Authentication.getAuthenticationError();
        // Only positive codes are treated as authentication errors; zero or negative means none.
        if ( error > 0 )
        {
            hasError = true;
            if ( throwException )
            {
                throw new NoServiceException( error );
            }
            else if ( showAlert )
            {
                NoServiceErrorHandler.priority2AlertHandleError( error );
            }
        }
        
        return hasError;
    }
    
    /**
     *  Sends the object and throws an exception if a connection error
     *  has occurred or the phone is active.
     * 
     *  @throws  danger.io.NoServiceException If the object cannot
     *  be sent.
     */
    public static void send_ThrowError( Storable object ) throws IOException
    {
        // send always stores the object in the drop box; false only means it could not go onto the
        // write list now. In that case a known connection or authentication error is thrown first.
        // Failing that, an idle reader or a missing data connection triggers a fresh
        // updateConnectionError, and a nonzero result is thrown. If none applies the method
        // returns quietly and the object waits in the drop box.
        if ( !send( object, false ) )
        {
            if ( !handleConnectionError( true, false ) )
            {
                // check the rest of the conditions
                if ( mState == IDLE || !dataConnectionReady() )
                {
                    updateConnectionError();
                    print( "send_ThrowError: update conn err = " + mConnectError, 1 );
                    
                    if ( mConnectError != 0 )
                    {
                        throw new NoServiceException( mConnectError );
                    }
                }
            }
        }

        // Checked even after a successful send: while the phone is active the caller still gets
        // NoServiceException with code 18.
        if ( NetworkStatus.instance().isPhoneActive() )
        {
            throw new NoServiceException( 18 );
        }
    }

    /**
     * Adds the object to the drop box under mLock, which gives it a sequence number. Only once the
     * session has reached RESYNCING_SERVICE_DROP_BOX or LOGGED_IN is it also queued for the writer
     * with that sequence. In earlier states it is left in the drop box, errors are reported, and
     * an identity check is requested when no error was found. Returns whether the object was
     * queued.
     */
    public static boolean send(Storable object, boolean showErrorAlert )
    {
        synchronized( mLock )
        {
            boolean sent = true;
            
            short sequence = mDropBox.add(object);
            if ( mState >= RESYNCING_SERVICE_DROP_BOX )
            {
                addObjectToWriteList( object, sequence);
            }
            else
            {
                boolean handled = false;
                try
                {
                    // Called in non-throwing mode, so handleConnectionError never throws here and
                    // the catch only satisfies the checked exception.
                    handled = handleConnectionError( false, showErrorAlert );
                }
                catch( NoServiceException nse )
                {
                    // eat it
                }
                
                // When an error was found no identity check is started, so a known radio or
                // authentication problem does not lead to another connection attempt from here.
                if ( !handled )
                {
                    Authentication.serviceIdentityCheck( showErrorAlert );
                }
                sent = false;
            }
            return sent;
        }
    }

    /**
     * Acknowledges received objects in batches: an Ack is queued only when the last received
     * sequence is more than MAX_DELAYED_ACKS ahead of the last one acknowledged. The difference is
     * taken in short arithmetic so it survives wraparound: with mLastAckSequence 32760 and last
     * -32760, (short)(-65520) is 16, which sends an Ack. With 14 acknowledged, 24 gives 10 and
     * waits, while 25 gives 11 and sends.
     */
    static void sendAckIfNecessary()
    {
        try
        {
            synchronized( mLock )
            {
                short last = mIn.getLastSequenceReceived();
                short delta = (short)(last - mLastAckSequence);
                if (delta > MAX_DELAYED_ACKS )
                {
                    // Acks go straight onto the write list without a drop box sequence.
                    addObjectToWriteList( new Ack(last) );
                    mLastAckSequence = last;
                }
            }
        }
        catch( DropBoxException e )
        {
        }
    }
    
    /**
     * Queues an object for serviceWriter without a drop box sequence (acks, logins, pongs and
     * other internal objects). The entry is chained onto mWriteObjectHead.mPrev, the last entry of
     * the circular list, and the writer waiting on the head is woken.
     */
    static void addObjectToWriteList( Storable object )
    {
        WriteObjectEntry entry = new WriteObjectEntry( object );
        synchronized( mWriteObjectHead )
        {
            entry.chain( mWriteObjectHead.mPrev );
            mWriteObjectHead.notify();
        }
    }
    
    /**
     * Sequenced variant used by send; serviceWriter writes these entries with
     * writeSequencedObject, carrying the number that Acks and Responses later refer to.
     */
    static void addObjectToWriteList( Storable object, short sequence )
    {
        WriteObjectEntry entry = new WriteObjectEntry( object, sequence );
        synchronized( mWriteObjectHead )
        {
            entry.chain( mWriteObjectHead.mPrev );
            mWriteObjectHead.notify();
        }
    }
    
    /**
     * Empties the write list by pointing the sentinel back at itself; the dropped entries are
     * never written. serviceReader calls it after a session ends, so objects queued for the old
     * socket are not sent on the next one.
     */
    private static final void flushWriteObjectList()
    {
        synchronized( mWriteObjectHead )
        {
            mWriteObjectHead.mNext = mWriteObjectHead;
            mWriteObjectHead.mPrev = mWriteObjectHead;
        }
    }

    /**
     * Sends without alerts; the result of the two-argument send is discarded.
     */
    public static void send(Storable object)
    {
        send(object, false);
    }
    
    /**
     * Forgets the current server session. The next drop box resync asks the service to flush its
     * side. The username is cleared so allowConnection no longer asks for a login. A new DropBox
     * replaces the old one with every object it held. Closing the socket ends the session the
     * reader is using, and any Throwable raised here is swallowed.
     */
    public static void switchServers()
    {
        try
        {
            synchronized( mLock )
            {
                // invalidate identity/server
                mFlushServiceDropbox = true;
                mUsername = INVALID_USER_NAME;
                mNeedsIdentityCheck = false;
                
                mDropBox = new DropBox();
                
                // kill the connection
                mSocket.close();
            }
        }
        catch( Throwable t )
        {
        }
    }

    /**
     * Drops the current connection so the reader reconnects, returning true when it did. IDLE and
     * RECONNECTING have no socket to refresh, and a connection in the middle of parsing an object
     * is left alone so that object is not cut off.
     */
    public static boolean refreshStaleConnection()
    {
        if ( mState < REDIRECTING )
        {
            return false;
        }
        
        if ( mIn != null && mIn.currentlyParsingObject() )
        {
            print( "refreshConn: bail, busy reading" );
            return false;
        }
        
        Service.closeConnection();
        return true;
    }
    
    /**
     * Closes and forgets the socket and records the last sequence received, so the next
     * DropBoxInfo and dispatchDropBoxInfo can still use it after mIn is replaced. It also wakes
     * serviceReader from a backoff wait without resetting the delay. Everything runs under mLock,
     * and any Throwable is swallowed, so callers cannot tell whether the close succeeded.
     */
    public static void closeConnection()
    {
        try
        {
            synchronized( mLock )
            {
                if ( mSocket != null )
                {
                    mSocket.close();
                    mSocket = null;
                } 
                
                if ( mIn != null )
                {
                    try
                    {
                        // A DropBoxException here leaves mLastReceiveSequence at its previous
                        // value.
                        mLastReceiveSequence = mIn.getLastSequenceReceived();
                    }
                    catch( DropBoxException e )
                    {
                    }
                }
                
                wakeupFromExpBackoff( false );
            }
        }
        catch( Throwable t )
        {
        }
    }
    
    /**
     * Requests an identity check and stores the callback. With a socket already open the check is
     * sent at once. From IDLE the reader waiting on mLock is woken to reconnect, and the check
     * runs when the new socket reaches SOCKET_OPEN. In any other state only the flag is set, and
     * setState(SOCKET_OPEN) picks it up later.
     */
    public static void checkIdentity( ServiceCallbackEvent e )
    {
        synchronized( mLock )
        {
            mIdentityCheckCallbackEvent = e;
            mNeedsIdentityCheck = true;
            
            if (mState == SOCKET_OPEN )
            {
                setState( CHECKING_IDENTITY );
            }
            else if ( mState == IDLE )
            {
                setState( RECONNECTING );
                mLock.notify();
            }
        }
    }

    /**
     * Stores the credentials and login type under mLock, then starts the login the same way
     * checkIdentity starts a check: at once when the socket is open, or by waking an idle reader.
     * In other states the stored username makes setState(SOCKET_OPEN) log in once that state is
     * reached. loginErrCallbackEvent is fired with mConnectError if the connection goes DOWN
     * before LOGGED_IN.
     */
    public static void login(     short loginType
                                , String userName
                                , String password
                                , ServiceCallbackEvent loginErrCallbackEvent
                            )
    {
        synchronized( mLock )
        {
            mLoginErrorCallbackEvent = loginErrCallbackEvent;
            mUsername                = userName;
            mPassword                = password;
            mLoginType               = loginType;
            
            try
            {
                if ( mState == SOCKET_OPEN )
                {
                    Service.setState( LOGGING_IN );
                }
                else if ( mState == IDLE )
                {
                    setState( RECONNECTING );
                    mLock.notify();
                }
            }
            catch( Throwable t )
            {
                Service.print( t );
            }
        }
    }
    
    /**
     * Closes the connection and clears the credentials and callback. Because all of this runs
     * under mLock, the reader's later setState(IDLE) sees the cleared username, and without a
     * pending identity check it does not reconnect.
     */
    public static void cancelLogin()
    {
        synchronized( mLock )
        {
            Service.closeConnection();
            mUsername             = INVALID_USER_NAME;
            mPassword             = "";
            mLoginErrorCallbackEvent = null;
        }
    }
    
    /**
     * Blocks the caller until the service answers an account creation request. It first needs an
     * open socket: from IDLE it wakes the reader, and below SOCKET_OPEN it waits on
     * mConnectionLock until serviceReader's notify after a connect attempt. It then sends info in
     * CREATING_ACCOUNT and waits on result until dispatchCreateAccountResult copies the answer in
     * or a read error stores -103. No open socket or a result of -100 or lower ends in
     * NoServiceException with the state set to IDLE.
     */
    public static void createAccount( CreateAccountInfo info, CreateAccountResult result ) throws IOException, NoServiceException
    {
        try
        {
            boolean needs_lock = false;
            // mConnectionLock is held from before the state check until the wait, so the reader's
            // notify after connect, which needs the same monitor, cannot fall between them; wait
            // releases the monitor even though it is held twice.
            synchronized( mConnectionLock )
            {
            synchronized( mLock )
            {
                if ( mState == IDLE )
                {
                    setState( RECONNECTING );
                    mLock.notify();
                }
                
                // REDIRECTING counts as not open, and the redirector connect does not notify
                // mConnectionLock, so the caller keeps waiting until the connection to the
                // assigned server.
                if ( mState < SOCKET_OPEN )
                {
                    needs_lock = true;        
                }
            }
            
            if ( needs_lock )
            {
                synchronized( mConnectionLock )
                {
                    try
                    {
                        mConnectionLock.wait();
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
            }
            }

            // Holding result's monitor from before the request is queued until wait means the
            // reader's notify on the same object cannot be missed when the answer arrives quickly.
            synchronized( result )
            {
            synchronized( mLock )
            {
                // After a failed connect, the error recorded by connect is what the caller
                // receives.
                if ( mState != SOCKET_OPEN )
                {
                    print( "createAccount: mState = " + mState + ". ERROR!", 1 );
                    throw new NoServiceException( mConnectError );
                }
                mCreateAccountResult = result;
                Service.setState( CREATING_ACCOUNT );
                Service.sendInternal( info );
            }
            synchronized( mCreateAccountResult )
            {
                try
                {
                    mCreateAccountResult.wait();
                } 
                catch( InterruptedException e )
                {
                }
            }
            }
            // Codes of -100 and below are failures, including the -103 set by serviceReader when
            // the connection breaks during account creation.
            if ( mCreateAccountResult.GetResult() <= -100 )
            {
                throw new NoServiceException( mCreateAccountResult.GetResult(), "Service.CreateAccount NoServiceException" );
            }
            // Credentials are cleared after success so the SOCKET_OPEN entry action below does not
            // start a login with them.
            mUsername = INVALID_USER_NAME;
            mPassword = "";
        }
        catch( NoServiceException e )
        {
            // setState(IDLE) may move straight on to RECONNECTING when allowConnection is true.
            setState( IDLE );
            throw e;
        }

        // Outside the try, so it runs only on success; a pending identity check then moves on to
        // CHECKING_IDENTITY.
        setState( SOCKET_OPEN );
    }

    /**
     * Closes the connection while an account is being created or the session is no further than
     * SOCKET_OPEN; CHECKING_IDENTITY, LOGGING_IN and the later states are left untouched.
     */
    public static void cancelCreateAccount()
    {
        synchronized( mLock )
        {
            if ( mState == CREATING_ACCOUNT || mState <= SOCKET_OPEN )
            {
                Service.closeConnection();
            } 
        }
    }

    /**
     * Recomputes whether mobile data can carry a connection from GPRS attachment and the radio
     * data switch. Only a change from not ready to ready notifies mDataConnReadyLock, which
     * releases serviceReader from its wait. That path also wakes the reader from any backoff and
     * resets the delay, so the next failure starts again at one second.
     */
    public static void updateDataConnectionReady()
    {
        if ( !NetworkStatus.instance().isGPRSAttached()
            || !Hardware.isRadioDataEnabled() )
        {
            synchronized( mDataConnReadyLock )
            {
                if ( mDataConnectionReady )
                {
                    mDataConnectionReady = false;
                }
            }
        }
        else
        {
            synchronized( mDataConnReadyLock )
            {
                if ( !mDataConnectionReady )
                {
                    mDataConnectionReady = true;
                    mDataConnReadyLock.notify();
                }
            }
            wakeupFromExpBackoff( true );
        }
    }

    /**
     * Raises the reconnect delay to at least one minute and flags the change. It does not wake
     * anyone: serviceReader's backoff loop sees mReconnectDelayChanged after the current wait ends
     * and waits again with the new delay, so a 9000 ms wait in progress is followed by a further
     * 60000 ms wait.
     */
    public static void handleNetworkActivationError()
    {
        synchronized( mTimeoutLock )
        {
            // if we're in the backoff stage, then we've already set it to what we need it
            if ( mReconnectDelay < ACTIVATION_ERROR_BACKOFF )
            {
                mReconnectDelay = ACTIVATION_ERROR_BACKOFF;
                mReconnectDelayChanged = true;
            }
        }
    }

    /**
     * Blocks the calling thread on mTimeoutLock for up to millis, unless a notify on that lock
     * ends it early. While waiting, mInExpBackoff and mExpBackoffWakeupTime let status queries
     * report the backoff. The wake-up time is Hardware.getAbsoluteTime() plus the whole seconds,
     * so 480000 ms adds 480. Both fields are reset when the wait ends, whether by timeout, notify
     * or interrupt.
     */
    private static final void enterExponentialBackoff(int millis)
    {
        synchronized( mTimeoutLock )
        {
            int seconds = millis/1000;
            
            // During shutdown the wait is skipped entirely so the reader can reach its loop exit.
            if ( mShuttingDown )
            {
                print( "shutting down, don't backoff!" );
                return;
            }

            print( "enter backoff, wait " + seconds );
            mInExpBackoff = true;
            mExpBackoffWakeupTime = Hardware.getAbsoluteTime() + seconds;
            try
            {
                mTimeoutLock.wait( millis );
            } catch (InterruptedException e) {}
            mInExpBackoff = false;
            mExpBackoffWakeupTime = -1;
        }
    }

    /**
     * Ends a backoff wait early by notifying mTimeoutLock. With zero the delay is also reset, so
     * the next failure starts the sequence again at 1000 ms; without it the grown delay is kept.
     */
    public static void wakeupFromExpBackoff( boolean zero )
    {
        synchronized( mTimeoutLock )
        {
            if ( zero )
            {
                mReconnectDelay = 0;
            }
            mTimeoutLock.notify();
        }
    }

    /**
     * USB networking counts as a data connection even when mobile data is not ready.
     */
    static boolean dataConnectionReady()
    {
        return mDataConnectionReady || Settings.isUSBNetworkingEnabled();
    }

    /**
     * Starts the reader and writer threads unless networking is disabled. The thread classes are
     * loaded by name and instantiated reflectively. Any failure there is swallowed, which leaves
     * the service without threads and mIsReaderRunning and mIsWriterRunning false.
     */
    public static void startup()
    {
        if ( !SocketImpl.DISABLE_NETWORK )
        {
            try
            {
                Class writerClass = Class.forName("danger.io.ServiceWriterThread");
                Class readerClass = Class.forName("danger.io.ServiceReaderThread");
                Thread readerThread = (Thread)readerClass.newInstance();
                Thread writerThread = (Thread)writerClass.newInstance();
                readerThread.start();
                writerThread.start();
            } catch( Throwable t ) { }
        }
    }

    /**
     * Shuts down and waits for both threads.
     */
    public static void Shutdown()
    {
        shutdown( false );
    }

    /**
     * Stops the reader and writer. A logged-in session first queues ConnectionStatus(2) and sleeps
     * a second, giving the writer a chance to send it before the socket closes. mShuttingDown is
     * set before each monitor the threads may wait on is notified, so woken threads can leave
     * their loops. With dontWait the call returns at once; otherwise it polls every 200 ms until
     * both running flags clear.
     */
    public static void shutdown( boolean dontWait )
    {
        try
        {
            // Returns early when neither thread has started or both have already finished.
            if ( !mIsReaderRunning && !mIsWriterRunning )
            {
                // already shut down
                return;
            }
            
            if ( mState == LOGGED_IN )
            {
                Service.sendInternal( new ConnectionStatus( 2 ) );

                try
                {
                    Thread.sleep( 1000 );
                } catch (InterruptedException e) {}
            }

            mShuttingDown = true;
            Service.closeConnection();

            synchronized( mLock )
            {
                mLock.notify();
            }

            synchronized( mDataConnReadyLock )
            {
                mDataConnReadyLock.notify();
            }

            synchronized( mWriteObjectHead )
            {
                mWriteObjectHead.notify();
            }

            if ( dontWait )
            {
                return;
            }
            
            while( mIsReaderRunning || mIsWriterRunning )
            {
                try
                {
                    Thread.sleep( 200 );
                }
                catch( InterruptedException e )
                {
                }
            }
        }
        catch( Throwable t )
        {
            // catch everything
            Service.print( t );
        }
    }

    /**
     * Diagnostic only; does nothing before the first input stream exists.
     */
    public static void dumpLastInputObject()
    {
        if ( mIn != null )
        {
            mIn.dumpLastObjectInfo();
        }
    }

    /**
     * Debug dump of the drop box and of the two sequence numbers used for acks and resync.
     */
    public static final void dumpDropBoxInfo()
    {
        NETDEBUG.p("+-----  DropBox Info  -----+");
        DropBox.dump();
        NETDEBUG.p("");
        NETDEBUG.p("last ack seq = " + mLastAckSequence );
        NETDEBUG.p("last receive seq = " + mLastReceiveSequence );
        NETDEBUG.p("");
    }

    /**
     * Writes a diagnostic snapshot to NETDEBUG. It covers the state, connection status and error,
     * and backoff. It then shows whether a connection is allowed and why not, and data readiness.
     * Last come every pending write list entry, with its sequence when it has one, the last input
     * object and the drop box. Only the list walk holds a lock, the list's own.
     */
    public static void dumpStates()
    {
        NETDEBUG.p("+-----  Service States  -----+");
        
        NETDEBUG.p("mState = " + mState + ", " + STATE_NAMES[mState] );
        
        NETDEBUG.p("mConnStatus = " + mConnectionStatus );
        NETDEBUG.p("mConnErr = " + mConnectError + " (" + NoServiceErrorHandler.getErrorString(mConnectError) + ')');
        NETDEBUG.p("in backoff = " + (mInExpBackoff ? "yes" : "no") );
        NETDEBUG.p("mReconDelay = " + (mReconnectDelay/1000) + " secs" );
        int allow = allowConnection() ? 1 : 0;
        NETDEBUG.p("allowConnect = " + allow );
        if ( allow == 0 )
        {
            NETDEBUG.p("  mNeedIDCheck = " + (mNeedsIdentityCheck?1:0) );
            NETDEBUG.p("  mUsername = " + mUsername );
            NETDEBUG.p("  Auth.missingPW = " + (Authentication.missingPassword()?1:0) );
            
        }        
        
        NETDEBUG.p("mDataConnReady = " + (mDataConnectionReady?1:0) );
        NETDEBUG.p("");
        NETDEBUG.p("+- write object list dump -+");
        synchronized( mWriteObjectHead )
        {
            // Walks the circular list from the first entry until it returns to the sentinel head.
            WriteObjectEntry entry = mWriteObjectHead.mNext;
            while( entry != mWriteObjectHead )
            {
                if ( entry.mHasSequence )
                {
                    NETDEBUG.p( "Entry " + entry.mSequence + ": " + NetworkObject.getName( entry.mObject.getClassID() ) );
                }
                else
                {
                    NETDEBUG.p( "Entry: " + NetworkObject.getName( entry.mObject.getClassID() ) );
                }
                entry = entry.mNext;
            }
        }
        NETDEBUG.p("");
        Service.dumpLastInputObject();
        Service.dumpDropBoxInfo();
    }

    /**
     * Takes entries from the front of the write list and writes them to mOut until shutdown. An
     * empty list makes it wait on the sentinel, and the continue then rechecks mShuttingDown,
     * which is how shutdown's notify ends the thread. An entry is removed under the list lock but
     * written under mOut's lock, so the direct writes in sendCrashLog and sendChargeFaultLog
     * cannot interleave with it. Any Throwable is logged and the entry is not retried.
     */
    protected static void serviceWriter()
    {
        mIsWriterRunning = true;
        while( !mShuttingDown )
        {
            try
            {
                WriteObjectEntry entry;
                synchronized( mWriteObjectHead )
                {
                    if ( mWriteObjectHead.mNext == mWriteObjectHead )
                    {
                        // nothing to do
                        mWriteObjectHead.wait();
                        continue;
                    }
                    
                    entry = mWriteObjectHead.mNext;
                    entry.remove();
                }
                
                synchronized( mOut )
                {
                    if ( entry.mHasSequence )
                    {
                        mOut.writeSequencedObject( entry.mObject, entry.mSequence );
                    }
                    else
                    {
                        mOut.writeObject( entry.mObject );
                    }
                }
            }
            catch( Throwable t )
            {
                print( "serviceWriter caught " + t, 1 );
                Service.print( t );
            }
        }
        mIsWriterRunning = false;
    }
    
    /**
     * Polls every 300 ms until the NetworkStatus singleton exists, so the reader can start before
     * it has been created.
     */
    protected static NetworkStatus getNetworkStatus()
    {
        NetworkStatus netstat = NetworkStatus.instance();
        while( netstat == null )
        {
            try
            {
                Thread.sleep(300);
            } catch (InterruptedException e) {}
            netstat = NetworkStatus.instance();
        }
        return netstat;
    }
    
    /**
     * Returns true when this build is locked to particular IMEIs and the device's IMEI is not
     * allowed, otherwise false. Until an IMEI can be read it retries every 100 ms, first turning
     * the radio on and giving it two seconds if it is off. A pass, including a build that is not
     * locked, is remembered in mIMEIisAllowed so later calls return false at once. A rejection is
     * not remembered and is checked again on the next call.
     */
    public static boolean enforceLockedBuild(boolean showErrorIfRestricted)
    {
        if (mIMEIisAllowed) // once we check the IMEI OK, we can skip this
        {
            return false;
        }
        
        if ( Config.LOCKED_TO_IMEI() )
        {
            if (_DEBUG_LOCKED_BUILD) System.err.println("LockedBuild: Checking IMEI");
            
            String imei = null;
            while (imei == null)
            {
                try {
                    if (Hardware.isRadioEnabled() == false)
                    {
                        Hardware.enableRadio(true);
                        Thread.sleep(2000);
                    }
                    
                    imei = Hardware.getPhoneInterface().getIMEI();
                } catch (Throwable t) {
                    if (_DEBUG_LOCKED_BUILD) System.err.println("LockedBuild: Couldn't get IMEI: " + t);
                }
                if (imei != null)
                {
                    if (_DEBUG_LOCKED_BUILD) System.err.println("LockedBuild: Device IMEI '" + imei + '\'');
                    if ( Config.ALLOWED_IMEI(imei) )
                    {
                        break;
                    }
                    if (showErrorIfRestricted)
                    {
                        ResourceDatabase.getSysAlert( -10063 ).show();
                        
                        if (_DEBUG_LOCKED_BUILD) 
                            System.err.println("*** RESTRICTED BUILD: NON-MATCHING IMEI ***");
                    }
                    return true;
                }
                if (_DEBUG_LOCKED_BUILD) System.err.println("LockedBuild: IMEI not available yet...");
                
                try {Thread.sleep(100);} catch (InterruptedException e) {}
            }
        }
        mIMEIisAllowed = true;
        return false;
    }
    
    /**
     * Reader and state machine loop, run on its own thread until shutdown. Each pass waits in IDLE
     * until a connection is allowed and then waits for a data connection. It connects to the
     * redirector or the service, then reads and dispatches objects until the read loop breaks,
     * after which the session is marked down. Connect failures run the backoff instead. mLock
     * guards the state, mDataConnReadyLock the readiness wait, mConnectionLock the handshake with
     * createAccount and mTimeoutLock the backoff.
     */
    protected static void serviceReader()
    {
        NetworkStatus netstat = getNetworkStatus();
        
        synchronized( mTimeoutLock )
        {
            // A fresh start has no backoff, so the first failure waits 1000 ms.
            mReconnectDelay = 0;
        }
        // Starting DOWN makes the first LOGGED_IN a real change, so the UP status is broadcast.
        setConnectionStatus( CONNECTION_STATUS_DOWN );
        mIsReaderRunning = true;
        while( !mShuttingDown )
        {
            // After the first pass the result is cached, so later iterations return false at once.
            if (Service.enforceLockedBuild(false))
            {
                // restricted build: park this thread for good
                while (true)
                {
                    try
                    {
                        while (true)
                        {
                            synchronized (mLock)
                            {
                                // A wake-up or interrupt only restarts the wait.
                                mLock.wait();
                            }
                        }
                    }
                    catch (Throwable t) { }
                }
            }
            
            try
            {
                synchronized( mLock )
                {
                    // In IDLE the reader waits up to three minutes or until login, checkIdentity,
                    // createAccount or shutdown notifies mLock. It then moves to RECONNECTING only
                    // if a username or an identity check is pending; otherwise checkLoginReady
                    // looks for mismatched login state. The continue re-enters the loop from the
                    // top either way.
                    if ( mState == IDLE )
                    {
                        print( "serviceReader: mState = IDLE, wait..." );
                        try
                        {
                            mLock.wait(IDLE_STATE_WAIT_TIMEOUT);
                        }
                        catch (InterruptedException e) {}
                        if ( mState == IDLE )
                        {
                            if ( Service.allowConnection() )
                            {
                                setState( RECONNECTING );
                            }
                            else
                            {
                                checkLoginReady();
                            }
                        }
                        continue;
                    }
                }
                
                synchronized( mDataConnReadyLock )
                {
                    // Without a data connection the current error is refreshed for callers, and
                    // the thread waits until updateDataConnectionReady reports data ready or
                    // shutdown notifies. It then goes through IDLE, so the connection decision is
                    // made again.
                    if ( !dataConnectionReady() )
                    {
                        // wait until the data connection is ready
                        updateConnectionError();
                        print( "serviceReader: gprs detached or data disabled, wait..." );

                        mDataConnReadyLock.wait();

                        setState( IDLE );
                        continue;
                    }
                }

                // With the redirector enabled and no server assigned, the first connection goes to
                // the configured host on port 5001, without encryption or the protocol header.
                // REDIRECTING sends SessionLocationCheck. dispatchSessionLocationResult stores the
                // assigned server and closes the socket. The failed read then sets RECONNECTING,
                // which keeps mServer because the old state was REDIRECTING, and the next pass
                // connects there.
                if ( Settings.getServiceReDirector()
                    && (mServer == INVALID_USER_NAME) )
                {
                    connect( 
                          Settings.getServiceHost()
                        , 5001
                        , false
                        , false
                        );
                    setState( REDIRECTING );
                    mConnectError = 0;     // clear the error
                }
                else
                {
                    // Without the redirector, or after a reset to RECONNECTING from any state
                    // other than REDIRECTING, the configured host, port and encryption are used.
                    if ( mServer == INVALID_USER_NAME )
                    {
                        mServer = Settings.getServiceHost();
                        mPort = Settings.getServicePort();
                        mUseEncryption = Settings.getServiceSecure();
                    }
                    connect( mServer, mPort, mUseEncryption, true );
                    // The SOCKET_OPEN entry action goes on at once to an identity check or a login
                    // when one is pending.
                    setState( SOCKET_OPEN );
                    
                    netstat.sendEvent(new Event(netstat, NetworkStatus.EVENT_LOGIN_TO_SERVER));
                    
                    mConnectError = 0;     // clear the error
                    
                    // Releases a createAccount call waiting for the socket.
                    synchronized( mConnectionLock )
                    {
                        mConnectionLock.notify();
                    }
                }
            
                // reset the connection timeout
                SysApp.resetConnectionTimeout();
            }
            catch ( NoServiceException e )
            {
                // A failed connect also releases createAccount, which then finds the state below
                // SOCKET_OPEN and throws with mConnectError.
                netstat.sendEvent(new Event(netstat, NetworkStatus.EVENT_CONNECTION_IDLE));
                synchronized( mConnectionLock )
                {
                    mConnectionLock.notify();
                }

                // enter exp backoff
                synchronized( mTimeoutLock )
                {
                    // The delay grows on each consecutive failure: 1000 ms first, then +8000 ms
                    // while under 30000 (9000, 17000, 25000, 33000), then doubling while under
                    // 240000 (66000, 132000, 264000), then the 480000 ms cap. A successful connect
                    // or wakeupFromExpBackoff(true) resets it to 0.
                    if ( mReconnectDelay == 0 )
                    {
                        mReconnectDelay = 1000;
                    }
                    else if ( mReconnectDelay < CONNECTION_DOWN_TIMEOUT )
                    {
                        mReconnectDelay += CONNECTION_TIMEOUT_INC;
                    }
                    else if ( mReconnectDelay < (MAX_RECONNECT_TIMEOUT / 2) )
                    {
                        mReconnectDelay *= 2;
                    }
                    else
                    {
                        mReconnectDelay = MAX_RECONNECT_TIMEOUT;
                    }
                    
                    // Waits again whenever handleNetworkActivationError changed the delay during
                    // the previous wait; the reader does nothing else until the backoff ends.
                    do
                    {
                        mReconnectDelayChanged = false;
                        enterExponentialBackoff( mReconnectDelay );
                    } while( mReconnectDelayChanged );
                }
                // setState(IDLE) may move straight to RECONNECTING when a login or identity check
                // is pending, so the next pass connects without the idle wait.
                setState( IDLE );
                continue;
            }
            catch ( Throwable t )
            {
                // Any other failure, such as an IOException from connect, goes through the same
                // steps as a NoServiceException.
                netstat.sendEvent(new Event(netstat, NetworkStatus.EVENT_CONNECTION_IDLE));
                synchronized( mConnectionLock )
                {
                    mConnectionLock.notify();
                }

                // enter exp backoff
                synchronized( mTimeoutLock )
                {
                    if ( mReconnectDelay == 0 )
                    {
                        mReconnectDelay = 1000;
                    }
                    else if ( mReconnectDelay < CONNECTION_DOWN_TIMEOUT )
                    {
                        mReconnectDelay += CONNECTION_TIMEOUT_INC;
                    }
                    else if ( mReconnectDelay < (MAX_RECONNECT_TIMEOUT / 2) )
                    {
                        mReconnectDelay *= 2;
                    }
                    else
                    {
                        mReconnectDelay = MAX_RECONNECT_TIMEOUT;
                    }
                    
                    do
                    {
                        mReconnectDelayChanged = false;
                        enterExponentialBackoff( mReconnectDelay );
                    } while( mReconnectDelayChanged );
                }
                setState( IDLE );
                continue;
            }

            // reset the delay
            synchronized( mTimeoutLock )
            {
                // The connect succeeded, so the next failure starts the backoff again at 1000 ms.
                mReconnectDelay = 0;
            }

            Storable o = null;
            // Reads objects for one connection until a break. The loop condition matters only when
            // a handler has moved the state to RECONNECTING, for example a failed identity check
            // passing through IDLE.
            while( mState != RECONNECTING )
            {
                try
                {
                    o = mIn.readObject();
                    // Every received object counts toward the ack batch and refreshes the
                    // connection timeout.
                    Service.sendAckIfNecessary();
                    SysApp.resetConnectionTimeout();
                }
                catch ( SizeMismatchException e )
                {
                    Service.print(e);
                    // Once the session has reached the service drop box resync, a malformed object
                    // is skipped and reading goes on; in earlier states the connection is dropped.
                    if ( mState >= RESYNCING_SERVICE_DROP_BOX )
                    {
                        print( "recover from " + e + ", continue..." );
                        continue;
                    }
                    break;
                }
                catch ( IOException e )
                {
                    if ( mState == REDIRECTING )
                    {
                        Service.print( "redirecting caught IOExc" );
                    }
                    else
                    {
                        Service.print(e);
                    }
                    
                    // A broken connection during account creation would leave createAccount
                    // waiting, so -103 is stored and the waiter is released; createAccount then
                    // throws because -103 is at most -100.
                    if ( mState == CREATING_ACCOUNT )
                    {
                        if ( mCreateAccountResult != null )
                        {
                            mCreateAccountResult.SetResult( (short) -103 );
                            synchronized( mCreateAccountResult )
                            {
                                mCreateAccountResult.notify();
                            }
                        }
                    }
                    break;
                }
                catch ( Throwable t )
                {
                    Service.print(t);
                    if ( mState >= RESYNCING_SERVICE_DROP_BOX )
                    {
                        print( "recover from " + t + ", continue..." );
                        continue;
                    }
                    break;
                }
                
                // Each state expects one object type, and the casts throw ClassCastException for
                // anything else.
                if ( o != null )
                {
                    try
                    {
                        switch( mState )
                        {
                            case RESYNCING_DROP_BOX:
                                Service.dispatchDropBoxInfo( (DropBoxInfo)o );
                                break;
                                
                            case REDIRECTING:
                                Service.dispatchSessionLocationResult( (SessionLocationResult)o );
                                break;
                                
                            // Only these two states hand general objects to dispatchObject; in a
                            // state with no case, such as SOCKET_OPEN, a received object is
                            // ignored.
                            case LOGGED_IN:
                            case RESYNCING_SERVICE_DROP_BOX:                            
                                Service.dispatchObject(o);
                                break;
                                
                            case CREATING_ACCOUNT:
                                Service.dispatchCreateAccountResult( (CreateAccountResult)o );
                                break;
                                
                            case LOGGING_IN:
                                Service.dispatchServiceLoginResult( (ServiceLoginResult)o );
                                break;

                                
                            case CHECKING_IDENTITY:
                                Service.dispatchIdentityCheckResult( (IdentityCheckResult)o );
                                break;                        
                        }
                    }
                    catch ( ClassCastException e )
                    {
                        // An object of the wrong type for the current state drops the connection.
                        Service.print(e);
                        print( "received object "
                                      + o.getClass().getName()
                                      + " in state "
                                      + STATE_NAMES[mState]
                                      ,1
                                      );
                        break;
                    }
                    catch ( Throwable t )
                    {
                        // Any other failure inside a handler, including the IOException from a
                        // failed identity check, is logged and the loop goes on; the loop
                        // condition then decides whether the session continues.
                        Service.print(t,o);
                    }
                }
            }
            
            // something bad happened
            mConnectError = 12;
            // The session is reported DOWN with the error just set, which also fires any pending
            // login error callback.
            setConnectionStatus( CONNECTION_STATUS_DOWN );
            // After a redirect the assigned server and the write list are kept for the next
            // connect. In every other case pending writes are discarded and the reader goes to
            // IDLE, reconnecting at once if allowConnection permits.
            if ( mState == REDIRECTING )
            {
                setState( RECONNECTING );
            }
            else
            {
                Service.flushWriteObjectList();
                setState( IDLE );
            }
        }
        print( "exiting service reader loop", 1 );
        mIsReaderRunning = false;
    }
    
    /**
     * Routes an object received in a logged-in or resyncing session by class ID. Acks are passed
     * to mDropBox.ack with their sequence, and pings are answered with a pong of the same payload
     * size. Responses are matched with the request they answer before dispatch. Version queries,
     * upgrades and funnel transactions get their own handling, and everything else goes to
     * NetworkObject.dispatch.
     */
    private static final void dispatchObject( Storable object ) throws Exception
    {
        switch( object.getClassID() )
        {
            case 14: // Ack
                synchronized( mLock )
                {
                    mDropBox.ack( ((Ack)object).GetSequence() );
                }
                break;
                
            case 15: // Ping
                Pong pong = new Pong();
                pong.SetPayloadSize( ((Ping)object).GetPayloadSize() );
                Service.sendInternal( pong );
                break;
            
            case 16: // Pong
                // dont care
                break;
                
            case 18: // Response
                Response r = (Response)object;

                synchronized( mLock )    // to protect mDropBox.find()
                {
                    // The Response carries only the request's sequence, and the request itself is
                    // looked up in the drop box under mLock.
                    r.mRequest = mDropBox.find( r.mRequestSequence );
                }
                NetworkObject.dispatch( r );
                break;
                
            case 38: // system version query
                Service.sendInternal( new SystemVersionInfo() );
                break;

            case 37: // SystemUpgrade
                ((SystemUpgrade)object).startTransfer();
                break;
                
            case 52: // funnel transaction
                NetworkObject.dispatchFunnelTransaction( object );
                break;
                
            default:
                NetworkObject.dispatch( object );
        }
    }

    /**
     * Applies the redirector's answer, using only the primary location record. Closing the socket
     * ends the redirector connection; serviceReader then moves to RECONNECTING and connects to the
     * stored server.
     */
    private static final void dispatchSessionLocationResult( SessionLocationResult result ) throws Exception
    {
        LocationRecord primaryRecord = result.GetPrimaryLocationRecord();
        mServer         = primaryRecord.mIPAddr;
        mPort           = primaryRecord.mPort;
        // the redirector may turn encryption on, but never off when the settings require it
        mUseEncryption  = primaryRecord.mUseEncryption || Settings.getServiceSecure();

        print( "redirect to " + mServer + ':' + mPort );
        // close the socket
        mSocket.close();
    }

    /**
     * Passes the result to its listeners first, then acts on it. Action -1 closes the connection,
     * marks it down and sets IDLE, then blocks the reader for the full eight-minute backoff before
     * throwing. mNeedsIdentityCheck stays set, so setState(IDLE) moves on to RECONNECTING, which
     * ends the read loop and retries the check. Any other action clears the pending check and
     * returns to SOCKET_OPEN, which starts a login if a username is set.
     */
    private static final void dispatchIdentityCheckResult( IdentityCheckResult result ) throws IOException
    {
        NetworkObject.dispatch( result );
        if ( result.GetAction() == -1 )
        {
            print( "id_check FAILED", 1 );
            Service.closeConnection();
            setConnectionStatus( CONNECTION_STATUS_DOWN );
            Service.setState( IDLE );
            Service.enterExponentialBackoff( MAX_RECONNECT_TIMEOUT );
            throw new IOException();
        }
        else
        {
            mNeedsIdentityCheck = false;
            Service.setState( SOCKET_OPEN );
        }
    }
    
    /**
     * Handles the answer to ServiceLogin after listeners have seen it. -3 closes the connection
     * and blocks the reader for the maximum backoff. 0 is success: the login type resets to 0
     * unless it was 3, the version info is sent and the drop box resync starts. Any other code
     * clears the credentials and falls back to SOCKET_OPEN, where nothing more happens unless an
     * identity check is pending.
     */
    private static final void dispatchServiceLoginResult( ServiceLoginResult result ) throws Exception
    {
        NetworkObject.dispatch( result );

        switch( result.GetResult() )
        {
            case -3:
                print( "login FAILED: server error", 1 );
                Service.closeConnection();
                setConnectionStatus( CONNECTION_STATUS_DOWN );
                Service.setState( IDLE );
                Service.enterExponentialBackoff( MAX_RECONNECT_TIMEOUT );
                break;
                
            case 0:
                if ( mLoginType != 3 )
                {
                    mLoginType    = 0;
                }
                Service.sendInternal( new SystemVersionInfo() );
                Service.setState( RESYNCING_DROP_BOX );
                break;
                
            default:
                print( "login FAILED", 1 );
                mUsername = INVALID_USER_NAME;
                mPassword = "";
                setState( SOCKET_OPEN );
        }
    }
    
    /**
     * Resynchronizes both drop boxes after login from the service's sequence numbers. The first
     * resync of this run renumbers the local drop box to start just after what the service last
     * received, so 41 gives 42, and resends. Later resyncs resend from the service's last received
     * sequence. The service's last sent sequence becomes the ack baseline and is handed to mIn.
     * The session is LOGGED_IN if the device already has that sequence, or waits in
     * RESYNCING_SERVICE_DROP_BOX for the sync-finished event.
     */
    private static final void dispatchDropBoxInfo( DropBoxInfo object ) throws Exception
    {
        print( "resync device dropbox:", 1 );
        synchronized( mLock )
        {
            if ( mSynchronizedSeqNumbers )
            {
                // just resend master drop box
                mDropBox.resend( object.GetLastSequenceReceived() );
            }
            else
            {
                mDropBox.setFirstSequence( (short)(1 + object.GetLastSequenceReceived()) );
                mDropBox.resend();
            }
            
            mLastAckSequence = object.GetLastSequenceSent();
            mIn.setServiceDropBoxLastSeqSent( mLastAckSequence );
            mSynchronizedSeqNumbers = true;
    
            // A plain short comparison: a received 35 against a service last-sent 30 or 35 counts
            // as caught up, while 30 against 35 waits for the service drop box to catch up.
            if ( mLastReceiveSequence == mLastAckSequence )
            {
                setState( LOGGED_IN );
            }
            else if ( mLastReceiveSequence > mLastAckSequence )
            {
                setState( LOGGED_IN );
            }
            else
            {
                print( " device dropbox sync done, sync service...", 1 );
                setState( RESYNCING_SERVICE_DROP_BOX );
            }
        }
    }
    
    /**
     * Copies the answer into the caller's result object and wakes createAccount; with no result
     * waiting, the answer is dropped.
     */
    private static final void dispatchCreateAccountResult( CreateAccountResult result ) throws IOException
    {
        if ( mCreateAccountResult != null )
        {
            mCreateAccountResult.CopyFrom(result);
            synchronized( mCreateAccountResult )
            {
                mCreateAccountResult.notify();
            }
        }
    }

    /**
     * Replaces any previous connection with a new socket to server:port, passing encryption as 1
     * or 0, and builds the object streams on it. The input stream gets packet tracing, sanity
     * checking and the sync-finished event aimed at sMe. With sendLocale the protocol version and
     * locale string are written. A failure sets mConnectError, from the exception's result or 12
     * for an IOException, and is rethrown to serviceReader's backoff handling.
     */
    private static final void connect( String server, int port, boolean encryption, boolean sendLocale ) throws Exception
    {
        try
        {
            Service.closeConnection();
            mIn = null;
            mOut = null;
                
            // The connection timeout is cleared for the connect; serviceReader resets it once the
            // connect succeeds.
            SysApp.clearConnectionTimeout();

            synchronized( mLock )
            {
                // Created under mLock because closeConnection and switchServers use mSocket under
                // the same lock.
                mSocket = new Socket();
            }
            NetworkStatus netstat = NetworkStatus.instance();
            netstat.sendEvent(new Event(netstat, NetworkStatus.EVENT_CONNECTING_TO_SERVER));

            print( "opening connection to " + server + ':' + port, 1 );
            mSocket.connect( server, port, (encryption ? 1 : 0) );

            OutputStream socketOut = mSocket.getOutputStream();

            mIn = new ObjectInputStream(mSocket.getInputStream());
            mIn.enablePacketTracing( Settings.getPacketTracing() );

            mIn.setSanityCheckStream( true );
            mIn.setServiceDropBoxSyncFinishedEvent( new Event( sMe, EVENT_SERVICE_DROPBOX_SYNC_FINISHED ) );

            mOut = new ObjectOutputStream(socketOut);

            if ( sendLocale )
            {
                mOut.writeShort( PROTOCOL_VERSION );
                mOut.writeString( Settings.getLocale().toString() );
            }
        }
        catch( NoServiceException e )
        {
            int err = e.getResult();
            print( "connect failed, caught NoServiceExc, err=" + err + ", "
                    + NoServiceErrorHandler.getErrorString(err), 1
                  );
            mConnectError = e.getResult();
            throw e;
        }
        catch( IOException e )
        {
            mConnectError = 12;
            print( "connect failed, caught " + e, 1 );
            throw e;
        }
    }

    /**
     * Queues a protocol object outside the drop box, with no sequence; it is not written if the
     * write list is flushed before the writer reaches it.
     */
    private static final void sendInternal( Storable object )
    {
        print( "send '" + object.getClass().getName() + '\'');
        addObjectToWriteList( object );
    }

    /**
     * Reports the last boot state once per run, written straight to mOut during LOGGING_IN before
     * the login object is queued. A boot state of 0 needs no report. An IOException leaves
     * mCrashLogSent false so the next login tries again; any other failure marks it sent so it is
     * not retried.
     */
    private static final void sendCrashLog()
    {
        try
        {
            // nothing to report for a boot state of 0
            if ( Hardware.lastBootState() == 0 )
            {
                mCrashLogSent = true;
                return;
            }
            
            print( "send crash log", 1 );
            synchronized( mOut )
            {
                mOut.writeObject( new CrashLog( Hardware.lastBootState() ) );
            }
            mCrashLogSent = true;
        }
        catch( IOException e )
        {
            print( "sendCrashLog caught " + e, 1 );
        }
        catch( Throwable t )
        {
            print( "sendCrashLog caught " + t, 1 );
            mCrashLogSent = true;
        }
    }

    /**
     * Forwards a pending charge fault record on each login. The first Hardware.serviceChargeFault
     * call returns its length, and nothing is done when that is 0 or less. The second call fills a
     * buffer of that length, and the third runs only after the CrashLog with code 201 was written.
     * An IOException leaves the record for the next login. Any other failure sets
     * mSkipChargeFaultLog, which stops further attempts for the rest of the run.
     */
    private static final void sendChargeFaultLog()
    {
        int faultLength = Hardware.serviceChargeFault( true, false, null );
        if ( faultLength <= 0 )
        {
            return;
        }
        
        if ( mSkipChargeFaultLog )
        {
            print( "not sending " + faultLength + "-byte charge fault log", 1 );
            return;
        }
        
        try
        {
            print( "read charge fault log", 1 );
            byte[] buffer = new byte[faultLength];

            int bytesReturned = Hardware.serviceChargeFault( false, false, buffer );
            if ( bytesReturned > buffer.length )
            {
                // clamp to the buffer size
                bytesReturned = buffer.length;
            }

            print( "send charge fault log (" + bytesReturned + " bytes)", 1 );
            synchronized( mOut )
            {
                mOut.writeObject( new CrashLog( 201, buffer, bytesReturned ) );
            }
            
            Hardware.serviceChargeFault( false, true, null );
        }
        catch( IOException e )
        {
            print( "sendChargeFaultLog caught " + e, 1 );
        }
        catch( Throwable t )
        {
            print( "sendChargeFaultLog caught " + t, 1 );
            mSkipChargeFaultLog = true;
        }
    }
    
    /**
     * The last recorded connection error; 0 means none.
     */
    public static int getConnectionError()
    {
        return mConnectError;
    }
    
    /**
     *  Clear a connection error of the specified type.
     *  @param errorType the error type to clear.
     */
    public static void clearConnectionErrorOfType( int errorType )
    {
        clearConnectionErrorOfType( errorType, false );
    }
    
    /**
     *  Clear any connection errors that match the specified type, or
     *  are numerically less.
     *  @param errorType the error type to clear.
     *  @param atLeast if true, clear all connection errors <i>up to</i> the specified type
     */
    public static void clearConnectionErrorOfType( int errorType, boolean atLeast )
    {
        // With atLeast, any error numerically at or below errorType is cleared: with errorType 10,
        // a current 9 becomes 0 while 17 stays.
        if ( atLeast )
        {
            if ( mConnectError <= errorType )
            {
                mConnectError = 0;
            }
        }
        else
        {
            if ( mConnectError == errorType )
            {
                mConnectError = 0;
            }
        }
    }
    
    /**
     * Derives mConnectError from radio and network state, checked in a fixed order where the first
     * failing condition wins: radio status, radio enabled, SIM error, registration, GPRS
     * attachment, then the data status. When every check passes and the data status is 0 or not
     * listed, mConnectError keeps its previous value rather than being cleared.
     */
    static void updateConnectionError()
    {
        if ( Hardware.getPhoneInterface().getRadioStatus() == 2 )
        {
            mConnectError = 1;
            return;
        }
        
        if ( !Hardware.isRadioEnabled() )
        {
            mConnectError = 2;
            return;
        }
        
        int sim_error = Authentication.getSIMError();
        if ( sim_error > 0 )
        {
            mConnectError = sim_error;
            return;
        }
        
        NetworkStatus netstat = NetworkStatus.instance();
        if ( !netstat.isRadioRegistered() )
        {
            mConnectError = 9;
            return;
        }
        
        if ( !netstat.isGPRSAttached() )
        {
            mConnectError = 10;
            return;
        }

        switch( Hardware.getPhoneInterface().getDataStatus() )
        {
            case 0:
                // everything is fine
                break;
            
            case 1:
            case 3:
                print( "updateConnErr: roaming data off", 1 );
                mConnectError = 17;
                break;
                
            case 2:
                print( "updateConnErr: invalid APN", 1 );
                mConnectError = 19;
                break;
        }
    }

    /**
     * True only while the status is DOWN; NONE, before the reader starts, counts as not down.
     */
    public static boolean isConnectionDown()
    {
        boolean down = false;
        
        if ( mConnectionStatus == CONNECTION_STATUS_DOWN )
        {
            down = true;
        }
        return down;
    }

    /**
     * Changes the status and broadcasts it only on a real change, so repeated DOWN calls do not
     * fire the login callback twice. Going DOWN sends the pending login error callback, if any,
     * with the current mConnectError, so that error has to be set before this call. Going UP
     * broadcasts ConnectionStatus(1).
     */
    private static final void setConnectionStatus( int status )
    {
        if ( mConnectionStatus == status )
        {
            return;
        }
        
        mConnectionStatus = status;
        switch( mConnectionStatus )
        {
            case CONNECTION_STATUS_UP:
                NetworkObject.broadcast( new ConnectionStatus( 1 ) );
                break;
                
            case CONNECTION_STATUS_DOWN:
                if ( mLoginErrorCallbackEvent != null )
                {
                    mLoginErrorCallbackEvent.setError( mConnectError );
                    mLoginErrorCallbackEvent.getListener().sendEvent( mLoginErrorCallbackEvent );
                }
                NetworkObject.broadcast( new ConnectionStatus( 2 ) );
                break;
        }
    }
    
    /**
     * Sets mState under mLock and runs the entry action of the new state. An action may send an
     * object or call setState again for a further state; mLock is reentrant, so these nested calls
     * do not block. Exceptions from an action are logged and the new state is kept.
     */
    private static final void setState( int state )
    {
        synchronized( mLock )
        {
            int oldState = mState;
            mState = state;
            // STATE_NAMES is indexed before the try, so a value outside the state constants throws
            // out of setState after mState was already set.
            print( "setState(" + STATE_NAMES[state] + ')', 1 );
            try
            {
                switch( state )
                {
                    case REDIRECTING:
                        sendInternal( new SessionLocationCheck() );
                        break;
                    case RECONNECTING:
                        // only reset host and port if we're not coming from the redirector
                        if ( oldState != REDIRECTING )
                        {
                            // Clearing mServer makes serviceReader choose the redirector or the
                            // configured host on the next connect.
                            mServer = INVALID_USER_NAME;
                            mPort = 0;
                        }
                        break;
                        
                    case IDLE:
                        {
                            NetworkStatus netstat = NetworkStatus.instance();
                            netstat.sendEvent(new Event(netstat, NetworkStatus.EVENT_CONNECTION_IDLE));
                            
                            if ( Service.allowConnection() )
                            {
                                Service.setState( RECONNECTING );
                            }
                        }
                        break;

                    case RESYNCING_DROP_BOX:
                        // After start or switchServers the service is asked to flush its drop box
                        // instead of getting sequence numbers; clearing the flag makes this happen
                        // once.
                        if ( mFlushServiceDropbox )
                        {
                            sendInternal( new DropBoxInfo( false ) );
                            mFlushServiceDropbox = false;
                        }
                        else
                        {
                            // Reports the device's last drop box sequence and the last sequence
                            // received before the connection closed.
                            sendInternal( new DropBoxInfo( mDropBox.getLastSequence(), mLastReceiveSequence ) );
                        }
                        break;

                    case CHECKING_IDENTITY:
                        sendInternal( new IdentityCheck() );
                        break;
                        
                    case SOCKET_OPEN:
                        // A pending identity check takes precedence over a login.
                        if ( mNeedsIdentityCheck )
                        {
                            Service.setState( CHECKING_IDENTITY );
                        }
                        else if ( mUsername != INVALID_USER_NAME )
                        {
                            // do login
                            Service.setState( LOGGING_IN );
                        }
                        break;
    
                    case LOGGING_IN:
                        // The crash log and charge fault log are written directly to mOut before
                        // the login object is queued.
                        if ( !mCrashLogSent )
                        {
                            Service.sendCrashLog();
                        }
                        
                        Service.sendChargeFaultLog();
        
                        // Without a username no login is sent and the state stays LOGGING_IN until
                        // something else changes it.
                        if ( mUsername != INVALID_USER_NAME )
                        {
                            // The stored location_key setting is sent with every login.
                            byte[] location_key = Settings.getByteValue("location_key");
                            Service.sendInternal(   new ServiceLogin(   mLoginType
                                                                    , mUsername
                                                                    , mPassword
                                                                    , location_key
                                                                    )
                                                );
                        }
                        break;
                        
                    case LOGGED_IN:
                        NetworkStatus netstat = NetworkStatus.instance();
                        netstat.sendEvent(new Event(netstat, NetworkStatus.EVENT_CONNECTED_TO_SERVER));
            
                        setConnectionStatus( CONNECTION_STATUS_UP );
                        // The login callback is dropped once logged in, so later disconnects do
                        // not report to it.
                        mLoginErrorCallbackEvent = null;
                        SysApp.sendCellInfo();
                        break;
                }
            }
            catch( Throwable t )
            {
                Service.print( t );
            }
        }
    }
    
    /**
     * A connection is worth making only for a pending identity check or a set username; this gates
     * the IDLE to RECONNECTING step in setState and serviceReader.
     */
    private static final boolean allowConnection()
    {
        if ( mNeedsIdentityCheck )
        {
            return true;
        }
        
        if ( mUsername != Service.INVALID_USER_NAME )
        {
            return true;
        }
        
        return false;
    }

    private static final void checkLoginReady()
    {
        /**
         * A connection is only attempted when an identity check is pending
         * or a username is set. If neither is the case but a password is
         * present, the login states are out of sync and the service login
         * is started again.
         */
        
        print( "sanity check login states:", 1 );

        // nothing to recover when the account is deactivated
        if ( Authentication.accountDeactivated() )
        {
            return;
        }
        
        // Called only from serviceReader's idle wait, so this recovery runs at most once per idle
        // wait.
        if ( !allowConnection() && !Authentication.missingPassword() )
        {
            print( "MISMATCH LOGIN STATES! recover.", 1 );
            Authentication.serviceLogin( false );
        }
    }
    
    /**
     * True when the reader is idle with nothing to connect for, which means no credentials and no
     * identity check request have arrived.
     */
    public static boolean waitingForLogin()
    {
        synchronized( mLock )
        {
            if ( mState == IDLE && !allowConnection() )
            {
                return true;
            }
            
            return false;
        }
    }
    
    /**
     * RECONNECTING through CREATING_ACCOUNT count as reconnecting; LOGGING_IN and later do not.
     */
    public static boolean isReconnecting()
    {
        synchronized( mLock )
        {
            if ( mState > IDLE && mState < LOGGING_IN )
            {
                return true;
            }
            
            return false;
        }
    }
    
    /**
     * Counts RECONNECTING through RESYNCING_SERVICE_DROP_BOX, but not while the reader sleeps in
     * backoff or has no data connection.
     */
    public static boolean isActivelyConnectingToService()
    {
        synchronized( mLock )
        {
            if ( mState > IDLE && mState < LOGGED_IN
                && !mInExpBackoff
                && dataConnectionReady() )
            {
                return true;
            }
            
            return false;
        }
    }
    
    /**
     * Absolute time at which the current backoff wait times out, or -1 when not backing off.
     */
    public static int getExpBackoffWakeupTime()
    {
        return mExpBackoffWakeupTime;
    }
    
    /**
     * True for LOGGING_IN and the two resync states.
     */
    public static boolean isLoggingIn()
    {
        synchronized( mLock )
        {
            boolean loggingIn = false;
            
            if (mState >= LOGGING_IN && mState < LOGGED_IN)
                loggingIn = true;
                
            return loggingIn;
        }
    }
    
    static boolean isResyncingServiceDropBox()
    {
        synchronized( mLock )
        {
            boolean resyncing = false;
            
            if (mState == RESYNCING_SERVICE_DROP_BOX)
                resyncing = true;
                
            return resyncing;
        }
    }
    
    public static boolean isLoggedIn()
    {
        synchronized( mLock )
        {
            boolean loggedIn = false;
            
            if (mState == LOGGED_IN)
                loggedIn = true;
                
            return loggedIn;
        }
    }
        
    /**
     * Completes the login once the service drop box has caught up; the guard keeps an already
     * logged-in session from entering LOGGED_IN again.
     */
    private static final void notifyServiceDropBoxSyncDone()
    {
        synchronized( mLock )
        {
            if ( mState < LOGGED_IN )
            {
                setState( LOGGED_IN );
            }
        }
    }

    /**
     * Stores the setting for later connections and applies it to the current input stream, if
     * there is one.
     */
    public static void enablePacketTracing( boolean on )
    {
        Settings.enablePacketTracing( on );

        if ( mIn != null )
        {
            mIn.enablePacketTracing( on );
        }
    }
    
    /**
     * Logging never throws: a failure while building or printing the message is swallowed.
     */
    private static final void print( Throwable t, Storable o )
    {
        try
        {
            print( "caught " + t.getClass().getName() + "('" + t.getMessage() + "')", 1 );
            t.printStackTrace();
            if ( o != null )
            {
                print( "...while reading '"
                        + o.getClass().getName() + "'"
                        + " classId " + o.getClassID()
                        + " ver " + o.getClassVersion()
                        ,1 );
            }
        }
        catch( Throwable t2 ) { }
    }

    private static final void print( Throwable t )
    {
        print( t, null );
    }
    
    private static final void print( String message )
    {
        print( message, 0 );
    }

    /**
     * Each service message is prefixed with "Srvc: " and passed to NETDEBUG with its data type.
     */
    private static final void print( String message, int dataType )
    {
        NETDEBUG.p( "Srvc: " + message, dataType );
    }

    /**
     * Guards mState, the drop box, mSocket and the login fields; serviceReader waits on it while
     * IDLE.
     */
    private static Object mLock = new Object();
    /**
     * Used only for the connect handshake: serviceReader notifies it after connect attempts, and
     * createAccount waits on it.
     */
    private static Object mConnectionLock = new Object();
    /**
     * Monitor for mDataConnectionReady; serviceReader waits on it while no data connection is
     * available.
     */
    private static Object mDataConnReadyLock = new Object();
    /**
     * Monitor for mReconnectDelay and the backoff wait.
     */
    private static Object mTimeoutLock = new Object();

    /**
     * One of the state constants, changed through setState under mLock.
     */
    private static int mState = IDLE;

    /**
     * Set by shutdown and never cleared, ending both thread loops.
     */
    private static boolean mShuttingDown = false;
    /**
     * Set by the reader and writer loops themselves, so shutdown can wait for both to finish.
     */
    private static boolean mIsReaderRunning = false;
    private static boolean mIsWriterRunning = false;
    /**
     * Set by checkIdentity and cleared by a passed identity check or switchServers; while set,
     * allowConnection is true.
     */
    private static boolean mNeedsIdentityCheck = false;

    /**
     * The caller's result object during createAccount; it holds the answer and is also the monitor
     * createAccount waits on.
     */
    private static CreateAccountResult mCreateAccountResult;
    private static ServiceCallbackEvent mIdentityCheckCallbackEvent = null;
    private static ServiceCallbackEvent mLoginErrorCallbackEvent = null;
    
    /**
     * Sent with ServiceLogin; reset to 0 after a successful login unless it is 3.
     */
    private static short mLoginType = 0;
    private static String mUsername = INVALID_USER_NAME;
    private static String mPassword = "";
    /**
     * Assigned server; INVALID_USER_NAME means the next connect picks the redirector or the
     * configured host.
     */
    private static String mServer   = INVALID_USER_NAME;
    private static int    mPort     = 0;
    private static boolean mUseEncryption = false;
    private static Socket mSocket;

    private static ObjectInputStream mIn;
    private static ObjectOutputStream mOut;

    /**
     * Outgoing objects with their sequence numbers, used for resend and looked up by Ack and
     * Response; switchServers replaces it.
     */
    private static DropBox mDropBox = new DropBox();
    /**
     * False until the first drop box resync of this run renumbers the drop box.
     */
    private static boolean mSynchronizedSeqNumbers = false;
    /**
     * Last sequence received on the previous connection, saved by closeConnection.
     */
    private static short mLastReceiveSequence;
    
    /**
     * An Ack is sent once more than this many objects arrived since the last acknowledged one.
     */
    private static final short MAX_DELAYED_ACKS = 10;
    /**
     * Last incoming sequence acknowledged, or the service's last sent sequence after a resync.
     */
    private static short mLastAckSequence;
    /**
     * Starts true, so the first resync after start asks the service to flush its drop box;
     * switchServers sets it again.
     */
    private static boolean mFlushServiceDropbox = true;

    /**
     * Mobile data readiness as last computed by updateDataConnectionReady; it starts false, so the
     * reader waits for that method to report ready unless USB networking is enabled.
     */
    private static boolean mDataConnectionReady = false;

    /**
     * Current backoff delay in ms; 0 means no failure since the last successful connect.
     */
    private static int mReconnectDelay;
    /**
     * Set by handleNetworkActivationError so the backoff loop waits again.
     */
    private static boolean mReconnectDelayChanged;
    
    /**
     * Prevents repeated crash log reports within one run.
     */
    private static boolean mCrashLogSent = false;
    private static boolean mSkipChargeFaultLog = false;

    private static boolean mInExpBackoff = false;
    private static int mExpBackoffWakeupTime = -1;
    
    /**
     * Starts NONE until serviceReader sets it to DOWN.
     */
    private static int mConnectionStatus = CONNECTION_STATUS_NONE;
    /**
     * Last connection error code; 0 means none.
     */
    private static int mConnectError = 0;

    /**
     * Indexed by the state constants, so its order must match their values 0 to 9.
     */
    private static final String[] STATE_NAMES = {
          "Idle",
          "Reconnect",
          "Redirect",
          "SocketOpen",
          "CheckID",
          "CreatAcct",
          "LogIn",
          "ResyncDropBox",
          "ResyncSrvcDropBox",
          "LoggedIn"
          };

    /**
     * The instance created by initialize; it receives the sync-finished event.
     */
    private static Service sMe;
    /**
     * Sentinel of the circular write list shared by the senders and serviceWriter; its mNext is
     * the next entry to write, and it is also the monitor the writer waits on.
     */
    private static WriteObjectEntry mWriteObjectHead = new WriteObjectEntry();

    /**
     * Caches a passed IMEI check for the rest of the run.
     */
    private static boolean mIMEIisAllowed;

    public static boolean ALLOW_NETWORK = true;

    /**
     * Runs on class load, after every field initializer above it, so the locks, the write list and
     * the drop box exist before the threads start.
     */
    static
    {
        System.err.println( "WHEE" );
        Service.startup();
    }
}
