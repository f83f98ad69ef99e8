/*
 * Routes incoming network objects and streams to the Application and Listener registered for their
 * integer class ID, and builds objects from an ID by mapping it to a fully qualified class name
 * whose loaded Class is then cached. Handlers, per-ID flag words and loaded classes sit in three
 * static arrays indexed by class ID and sized TYPE_MAX, so valid IDs run from 0 to TYPE_MAX-1, and
 * the methods here catch the exception an out-of-range ID raises. A separate listener list,
 * guarded by its own lock, receives broadcast objects. Funnel transactions take another path: they
 * are routed by app class name to a Bundle, and a table of appIDs can block them. An object whose
 * ID has no registered handler is dropped with a message, so registerHandler must run before
 * matching objects arrive.
 */
package danger.io;

import danger.app.Application;
import danger.app.Bundle;
import danger.app.Event;
import danger.app.Listener;
import danger.net.FunnelTransaction;
import danger.net.HTTPTransaction;
import danger.net.HiptopTransaction;
import danger.util.DEBUG;
import danger.util.NETDEBUG;

import java.util.Hashtable;
import java.util.Vector;

public class NetworkObject
{

    /**
     * Creates the slot's dispatcher on first use and then overwrites its app and listener, so a
     * second registration for the same classID replaces the first pair. An out-of-range classID
     * throws ArrayIndexOutOfBoundsException, which is caught and only logged.
     */
    public static void registerHandler(int classID, Application app, Listener l)
    {
        try {
            if (sHandlers[classID] == null)
                sHandlers[classID] = new ObjectDispatcher();
            sHandlers[classID].mApp = app;
            sHandlers[classID].mListener = l;
            // registerListener skips duplicates, so a listener registered for several class IDs
            // still joins the broadcast list once.
            registerListener(l);
        }
        catch (Exception e) {
            DEBUG.p("NetworkObject.RegisterHandler: exception:" + e);
        }
    }
    
    /**
     * Clears every handler slot whose Application is app, compared by reference. The listeners
     * stay in the broadcast list, and sFlags and sClasses are left as they are; deregisterListener
     * removes a listener separately.
     */
    public static void unregister(Application app)
    {
        for (int i = 0, l = sHandlers.length; i < l; i++) {
            if (sHandlers[i] != null && sHandlers[i].mApp == app)
                sHandlers[i] = null;
        }
    }
    
    /**
     * Returns 0, meaning no flags, both for an out-of-range classID and for any ID whose flags
     * were never set, since a new int array holds zeros.
     */
    public static int getFlags(int classID)
    {
        try {
            return sFlags[classID];
        }
        catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Replaces the whole flag word instead of setting one bit; to add a bit, combine it with the
     * old value, for example setFlags(id, getFlags(id) | FLAG_STREAMABLE).
     */
    public static void setFlags(int classID, int flags)
    {
        try {
            sFlags[classID] = flags;
        }
        catch (Exception e) {
            DEBUG.p("NetworkObject.setFlags: exception:" + e);
        }
    }
    
    /**
     * Tests bit 0x01 of a word taken from getFlags: flags 0x03 give true here and in
     * getIsStreamable, while flags 0x02 give false here and true there.
     */
    public static boolean getDispatchStream(int flags)
    {
        return ((flags & FLAG_DISPATCH_STREAM) != 0) ? true : false;
    }
    
    /**
     * Tests bit 0x02 only, independent of FLAG_DISPATCH_STREAM.
     */
    public static boolean getIsStreamable(int flags)
    {
        return ((flags & FLAG_STREAMABLE) != 0) ? true : false;
    }
    
    /**
     * Finds the handler for the object's class ID and posts an EVENT_APP_NETWORK event that
     * carries the object and targets the handler's Listener. The event goes through the handler's
     * Application.sendEvent rather than a direct call to the listener. A missing handler, an
     * out-of-range ID or a failure while building or sending the event is reported on System.err,
     * and the object is not delivered.
     */
    public static void dispatch(Storable o)
    {
        // Set before the try so the catch block can print it; it stays TYPE_NONE if the failure
        // came before the ID was read.
        int dispatchID = NetworkObject.TYPE_NONE;
        try {
            // If it's a response, then we use the ID of the original request object
            // to know who to dispatch the response to.
            if (o instanceof danger.io.Response)
                dispatchID = ((danger.io.Response)o).mRequest.getClassID();
            else
                dispatchID = o.getClassID();

            // For a Response the slot comes from its request: a Response to a
            // TYPE_MAIL_TRANSACTION request (4) goes to slot 4, not to slot 18 (TYPE_RESPONSE).
            ObjectDispatcher dispatcher = sHandlers[dispatchID];
            if (dispatcher == null) {
                System.err.println("No handler for '" + o.getClass().getName() + "', dropping");
                return;
            }

            // Dispatch to the handler's Listener through its Application.
	        Event event = new Event( dispatcher.mListener, Event.EVENT_APP_NETWORK, 0, 0, o);
	        // The listener receives the object as the event argument; no return value or delivery
	        // status reaches this method.
	        dispatcher.mApp.sendEvent(event);
        } catch ( Exception e ) {
            System.err.println("NetworkObject.Dispatch caught " + e.getClass().getName() + "('" + e.getMessage() + "')");
            System.err.println("attemping to dispatch '" + o.getClass().getName() + "' Class ID "
                                + dispatchID + " version " + o.getClassVersion());
            e.printStackTrace();
	    }
    }
    
    /**
     * Uses the same routing as dispatch(Storable), keyed by the stream's data type, with the
     * stream itself as the event payload. A null stream returns at once. getName is used only for
     * the log text, so a type with no name mapping prints as null.
     */
    public static void dispatch( ProgressiveInputStream pis ) {
        int dispatchID = TYPE_NONE;
        if ( pis == null )
            return;
        try {
            // The stream's data type picks the handler slot directly, with no Response-style
            // redirection.
            dispatchID = pis.getDataType();
            ObjectDispatcher dispatcher = sHandlers[dispatchID];
            if (dispatcher == null) {
                System.err.println("No handler for '" + getName(dispatchID) + "', dropping");
                return;
            }
            
            Event event = new Event(dispatcher.mListener, Event.EVENT_APP_NETWORK, 0, 0, pis);
            dispatcher.mApp.sendEvent(event);
        } catch ( Exception e ) {
            System.err.println("NetworkObject.Dispatch caught " + e + "('" + e.getMessage() + "')");
            System.err.println("attemping to dispatch classId " + dispatchID + ", version " + pis.getDataVersion() + ", '" + getName(dispatchID) +'\'');
            e.printStackTrace();
	    }
    }
    
    /**
     * Casts the argument to FunnelTransaction and acts on its command code. Commands -801 to -803
     * wrap it in an HTTPTransaction and -804 and -807 wrap it in a HiptopTransaction; each wrapper
     * goes in an event to the Bundle named by the app class name. Command -805 adds the appID to
     * the disabled table and -808 removes it, and any other code does nothing. A failed cast or
     * any other exception is caught and logged.
     */
    public static void dispatchFunnelTransaction(danger.io.Storable transaction)
    {
        try {
            FunnelTransaction tranny = (FunnelTransaction)transaction;
    		int action = tranny.getCommand();
    		String appClassName = tranny.getAppClassName();
    		String appID = tranny.getAppID();
    		// Returns when both identifiers are missing. The HTTP and socket commands need
    		// appClassName, while -805 and -808 work on appID.
    		if (appClassName == null && appID == null)
    		    return;

    		// check to make sure we're not blocking any messages
    		// to an application (-808 re-enables it)
            if (appID != null && isFunnelUserDisabled(appID) && action != -808) {
    			// Once an appID is disabled, every command except -808 stops here, so -808 is the
    			// only way to lift the block; a transaction without an appID is never blocked.
    			return;
    		}
    		switch (action) {
            // HTTP commands
            case -803 :
            case -802 :
            case -801 :
            {
                // Unlike dispatch, this event names no target listener, and the Bundle lookup
                // alone decides where it goes; any exception from the lookup or the send falls to
                // the outer catch.
                HTTPTransaction httpTX = new HTTPTransaction();
    			httpTX.setFunnelTransaction(tranny);
                Event event = new Event(Event.EVENT_APP_NETWORK, 0, 0, httpTX);
                Bundle target = Bundle.findByClassName(appClassName);
                target.sendNetworkEvent(event);
    			break;
            }
            // socket commands
            case -807 :
    		case -804 :
    		{
    			// Socket commands follow the same pattern as the HTTP case, but wrap the
    			// transaction in a HiptopTransaction.
    			HiptopTransaction sockTX = new HiptopTransaction();
    			sockTX.setFunnelTransaction(tranny);
    			Event event = new Event(Event.EVENT_APP_NETWORK, 0, 0, sockTX);
    			Bundle target = Bundle.findByClassName(appClassName);
                target.sendNetworkEvent(event);
    			break;
    		}
    		// disable user
    		case -805:
            {
    			// The table is created lazily and stores appID as both key and value, so a
    			// non-null get means disabled and disabling twice changes nothing. A -805 with a
    			// null appID makes Hashtable throw NullPointerException, which the outer catch
    			// logs.
    			if (mDisabledFunnelUsers == null)
    				mDisabledFunnelUsers = new java.util.Hashtable();

    			if (mDisabledFunnelUsers.get(appID) == null)
    				mDisabledFunnelUsers.put(appID, appID);
    			
    			break;
    		}
    		// enable user
    		case -808:
    		{
    			// The table is set back to null once it is empty, so isFunnelUserDisabled can
    			// answer false from its null check without a lookup.
    			if (mDisabledFunnelUsers != null) {
    				mDisabledFunnelUsers.remove(appID);
    				if (mDisabledFunnelUsers.size() == 0)
    					mDisabledFunnelUsers = null;
    			}
    			break;
    		}
            }
        }
        catch (Exception e) {
            System.err.println("DispatchHTTPTransaction caught: " + e);
        }
    }
    
    /**
     * Returns true only when the table exists and holds appID; Hashtable.get(null) would throw,
     * and the caller here checks appID for null first.
     */
    public static boolean isFunnelUserDisabled(String appID)
    {
        if (mDisabledFunnelUsers != null && mDisabledFunnelUsers.get(appID) != null)
            return true;
        return false;
    }
    
    /**
     * Scans by reference while holding the list's lock and appends only when the loop ran to the
     * end without a match (idx == count), so each listener appears at most once; null is ignored.
     */
    public static void registerListener(Listener listener)
    {
		if (listener == null)
			return;

		synchronized (mListeners) {
			int idx,count;
			Listener l;
			count = mListeners.size();			
			for (idx = 0; idx < count; idx++ ) {
				l = (Listener)mListeners.elementAt(idx);
				if ( l == listener )
					break;
			}
			if (idx == count)
				mListeners.addElement(listener);
		}
	}

	/**
	 * Removes the first entry identical to the listener; a listener not in the list, including
	 * null, leaves the list unchanged.
	 */
	public static void deregisterListener(Listener listener)
    {
		int idx,count;
		Listener l;
		synchronized (mListeners) {
			count = mListeners.size();			
			for ( idx = 0; idx < count; idx++ ) {
				l = (Listener)mListeners.elementAt(idx);
				if ( l == listener )
					break;
			}
			if ( idx < count )
				mListeners.removeElementAt(idx);
		}
	}

	/**
	 * Sends every registered listener its own event, in registration order, aimed at that listener
	 * and carrying the same object. The lock is held for the whole loop. Any exception ends the
	 * loop silently, so listeners after the failing one get nothing.
	 */
	public static void broadcast(danger.io.Storable object)
    {
		synchronized (mListeners) {
			int idx,count;
			Listener l;
			try {
				count = mListeners.size();
				for (idx=0; idx < count; idx++) {
					l = (Listener)mListeners.elementAt(idx);
					Event e = new Event(l, Event.EVENT_APP_NETWORK, 0, 0, object);
					l.sendEvent(e);
				}
			} catch (Exception e) {}
		}
	}
	
    /**
     * Each call returns a new instance of the class named by getName for classID. The Class is
     * loaded with Class.forName on first use and cached in sClasses. The result is null for an ID
     * with no name (TYPE_NONE or an unmapped ID), an out-of-range ID, a class that cannot be
     * loaded or instantiated, or one that is not a Storable; all but the unmapped case are logged
     * with a stack trace.
     */
    public static Storable makeObject(int classID)
    {
        try {
            if (sClasses[classID] == null) {
	            String n = getName(classID);
	            // if we didn't get back a class name back, get out
	            if (n == null) {
	               return (Storable)null; 
	            }
	            // The cached Class stays in place until clearCache, so later calls skip getName
	            // and the class lookup.
	            sClasses[classID] = Class.forName(n);
	        }
            // newInstance needs an accessible no-argument constructor; without one it throws, and
            // the catch turns this into a null result.
            return (Storable)(sClasses[classID].newInstance());
        }
        catch (Exception e) {
            DEBUG.p("NetworkObject.MakeObject: exception:" + e);
			e.printStackTrace();
		}
        return null;
    }

    /**
     * Maps a class ID to the fully qualified name that makeObject loads. Several IDs share a name:
     * the four IM types (6, 53, 54, 61) all give IMTransaction. IDs that have constants but no
     * case here, such as TYPE_SERVICE_LOGIN (43) or TYPE_IDENTITY_CHECK (45), fall to default and
     * return null, so makeObject cannot build them. A new type needs both a constant below
     * TYPE_MAX and a case here.
     */
    public static String getName(int classID)
    {
        switch (classID) {
            case TYPE_NONE:
                return null;
            case TYPE_MAIL_TRANSACTION:
                return "apps.email.MailTransaction";
            case TYPE_GENERAL_MAIL_INFO:
                return "apps.email.GeneralMailInfo";
            case TYPE_MAIL_PROFILE_TRANSACTION:
                return "apps.email.ProfileTransaction";
            case TYPE_RESPONSE:
                return "danger.io.Response";
            case TYPE_CONNECTION_STATUS:
                return "danger.io.ConnectionStatus";
            case TYPE_SERVICE_TIME:
                return "danger.util.ServiceTime";
            case TYPE_DEVICE_INFO:
                return "danger.system.DeviceInfo";
            case TYPE_ACK_OBJECT:
                return "danger.io.ServiceObjects.Ack";
            case TYPE_PING_REQUEST:
                return "danger.io.ServiceObjects.Ping";
            case TYPE_PING_REPLY:
                return "danger.io.ServiceObjects.Pong";
            case TYPE_CONTACTS_TRANSACTION:
                return "apps.contacts.ContactsTransaction";
            case TYPE_CONTACTS_RECORD:
                return "apps.contacts.ContactCacheItem";
            case TYPE_CALENDAR_TRANSACTION:
                return "apps.calendar.CalendarTransaction";
            case TYPE_CALENDAR_EVENT:
                return "apps.calendar.EventRecord";
            case TYPE_BACKINGSTORE_TRANSACTION:
                return "danger.io.BackingStoreTransaction";
            case TYPE_UID:
                return "danger.io.UniqueID";
            case TYPE_NOTES_TRANSACTION:
                return "apps.notes.NotesTransaction";
            case TYPE_NOTES_RECORD:
                return "apps.notes.NoteRecord";
            case TYPE_TODO_TRANSACTION:
                return "apps.todo.TodoTransaction";
            case TYPE_TODO_RECORD:
                return "apps.todo.TodoRecord";
            case TYPE_SYSTEM_VERSION_INFO:
                return "danger.io.SystemVersionInfo";
            case TYPE_SYSTEM_UPGRADE:
                return "danger.io.SystemUpgrade";
            case TYPE_MAIL_PROFILE:
                return "danger.email.MailProfile";
            case TYPE_RINGTONE_OBJECT:
                return "danger.audio.RingToneObject";
            case TYPE_SERVICE_INFO:
                return "danger.system.ServiceInfo";
            case TYPE_SERVICE_LOGIN_RESULT:
                return "danger.io.ServiceObjects.ServiceLoginResult";
            case TYPE_IDENTITY_CHECK_RESULT:
                return "danger.io.ServiceObjects.IdentityCheckResult";
            case TYPE_DROP_BOX_INFO:
                return "danger.io.ServiceObjects.DropBoxInfo";
            case TYPE_CREATE_ACCOUNT_RESULT:
                return "danger.io.ServiceObjects.CreateAccountResult";
            case TYPE_ACCOUNT_DETAILS_RESULT:
                return "danger.io.ServiceObjects.AccountDetailsResult";
            case TYPE_FUNNEL_TRANSACTION:
                return "danger.net.FunnelTransaction";
            case TYPE_IM_YAHOO:
            case TYPE_IM_AIM:
            case TYPE_IM_SAY2:
            case TYPE_IM_JABBER:
                return "apps.im.IMTransaction";
            case TYPE_CRASH_LOG:
                return "danger.io.ServiceObjects.CrashLog";
            case TYPE_GENERIC_APP_RESPONSE:
                return "danger.io.GenericAppResponse";
            case TYPE_PHOTO_RECORD_TRANSACTION:
                return "danger.app.PhotoRecordTransaction";
            case TYPE_PHOTO_RECORD:
                return "danger.app.PhotoRecord";
            case TYPE_BROWSER_INFO:
                return "apps.browser.BrowserInfo";
            case TYPE_CUSTOMER_CARE_TOOLS:
                return "danger.system.CustomerCareTools";
            case TYPE_DOGZ_TRANSACTION:
                return "apps.dogz.DogzTransaction";
            case TYPE_SESSION_LOCATION_CHECK:
                return "danger.io.ServiceObjects.SessionLocationCheck";
            case TYPE_SESSION_LOCATION_RESULT:
                return "danger.io.ServiceObjects.SessionLocationResult";
            case TYPE_SERVICE_TIME_SETTINGS:
    	        return "danger.io.ServiceObjects.ServiceTimeSettings";
            case TYPE_CELL_UPDATE:
    	        return "danger.io.ServiceObjects.CellUpdate";
            case TYPE_CELL_LOCATION:
    	        return "danger.io.ServiceObjects.CellLocation";
            case TYPE_PDM_TRANSACTION:
                return "apps.gallery.PDMTransaction";
            case TYPE_SYSTEM_DIALOG_FROM_NETWORK:
    	        return "danger.system.SystemDialogFromNetwork";
            case TYPE_AOLMAIL_TRANSACTION:
      	        return "com.danger.aolmail.MailTransaction";
            case TYPE_PLOG_TRANSACTION:
                return "apps.plog.PLogTransaction";
            case TYPE_BROWSER_FETCH_REQUEST:
                return "apps.makapp.message.FetchRequestMessage";
            case TYPE_BROWSER_KIMBA_DOC:
                return "apps.makapp.message.KimbaDocMessage";
            case TYPE_BROWSER_IMAGE:
                return "apps.makapp.message.ImageMessage";
            case TYPE_BROWSER_CACHE_ADD:
                return "apps.makapp.message.CacheAddMessage";
            case TYPE_BROWSER_CACHE_UPDATE:
                return "apps.makapp.message.CacheUpdateMessage";
            case TYPE_BROWSER_AUTHENTICATION:
                return "apps.makapp.message.AuthenticationMessage";
            case TYPE_BROWSER_IMAGE_REQUEST:
                return "apps.makapp.message.ImageRequestMessage";
            case TYPE_BROWSER_DOC_BEGIN:
                return "apps.makapp.message.DocBeginMessage";
            case TYPE_BROWSER_DOC_END:
                return "apps.makapp.message.DocEndMessage";
            case TYPE_BROWSER_ERROR:
                return "apps.makapp.message.ErrorMessage";
            case TYPE_WAP_APP_INFO:
         	    return "apps.wap.BrowserInfo";
            default:
                // Reached for any unmapped ID, including negative values and values of TYPE_MAX or
                // more, since no range check comes before the switch.
                NETDEBUG.p(">>>>>>>>>> NetworkObject.Name - unknown class ID: " + classID + " <<<<<<<<<<", 1);
                return null;
        }
    }
    
    /**
     * Drops only the cached Class objects, so the next makeObject for each ID reloads it through
     * Class.forName; handlers, flags and listeners are left as they are.
     */
    public static void clearCache()
    {
        int max = NetworkObject.TYPE_MAX;
        for( int i = 0; i < max; i++ )
            sClasses[i] = null;
    }
    
    /**
     * Holds one dispatcher per class ID; a null slot means objects of that ID are dropped by both
     * dispatch overloads.
     */
    public static ObjectDispatcher [] sHandlers = new ObjectDispatcher[NetworkObject.TYPE_MAX];
    
    /**
     * Filled lazily by makeObject and emptied by clearCache.
     */
    private static Class [] sClasses = new Class[NetworkObject.TYPE_MAX];
    /**
     * Holds one flag word per class ID, all zero until setFlags writes one.
     */
    private static int [] sFlags = new int[NetworkObject.TYPE_MAX];
    
    /**
     * Guarded by synchronizing on the Vector itself in registerListener, deregisterListener and
     * broadcast.
     */
    private static Vector mListeners = new Vector();
    
    /**
     * Null whenever no appID is disabled; created by command -805 and reset to null when -808
     * empties it.
     */
    private static Hashtable mDisabledFunnelUsers;
    
    /**
     * getName maps this ID to null, so makeObject returns null for it, and both dispatch overloads
     * start from this value before the real ID is read.
     */
    public final static int TYPE_NONE = 0;
    public final static int TYPE_GENERAL_MAIL_INFO = 1;
    // 3 is unused
    public final static int TYPE_UNUSED2 = 3;
    public final static int TYPE_MAIL_TRANSACTION = 4;
    public final static int TYPE_IM_YAHOO = 6;
    public final static int TYPE_CONTACTS_TRANSACTION = 7;
    // 8 is unused
    public final static int TYPE_UNUSED3 = 8;
    public final static int TYPE_MAIL_PROFILE_TRANSACTION = 9;
    public final static int TYPE_UNUSED4 = 10;
    public final static int TYPE_BACKINGSTORE_TRANSACTION = 11;
    // 12 is unused
    public final static int TYPE_UNUSED5 = 12;
    public final static int TYPE_UNUSED6 = 13;
    public final static int TYPE_ACK_OBJECT = 14;
    public final static int TYPE_PING_REQUEST = 15;
    public final static int TYPE_PING_REPLY = 16;
    // 17 is unused
    public final static int TYPE_UNUSED7 = 17;
    public final static int TYPE_RESPONSE = 18;
    // 19 is unused
    public final static int TYPE_UNUSED8 = 19;
    public final static int TYPE_CONNECTION_STATUS = 20;
    public final static int TYPE_CONTACTS_RECORD = 21;
    // 22-26 are unused
    public final static int TYPE_SERVICE_TIME = 27;
    // 28 is unused
    public final static int TYPE_DEVICE_INFO = 29;
    public final static int TYPE_CALENDAR_TRANSACTION = 30;
    public final static int TYPE_CALENDAR_EVENT = 31;
    public final static int TYPE_NOTES_TRANSACTION = 32;
    public final static int TYPE_NOTES_RECORD = 33;
    public final static int TYPE_TODO_TRANSACTION = 34;
    public final static int TYPE_TODO_RECORD = 35;
    public final static int TYPE_UID = 36;
    public final static int TYPE_SYSTEM_UPGRADE = 37;
    public final static int TYPE_SYSTEM_VERSION_INFO = 38;
    public final static int TYPE_MAIL_PROFILE = 39;
    // 40 is unused.
    public final static int TYPE_UNUSED9 = 40;
    public final static int TYPE_RINGTONE_OBJECT = 41;
    public final static int TYPE_SERVICE_INFO = 42;

    public final static int TYPE_SERVICE_LOGIN = 43;
    public final static int TYPE_SERVICE_LOGIN_RESULT = 44;

    public final static int TYPE_IDENTITY_CHECK = 45;
    public final static int TYPE_IDENTITY_CHECK_RESULT = 46;

    public final static int TYPE_DROP_BOX_INFO = 47;
    public final static int TYPE_CREATE_ACCOUNT_INFO = 48;
    public final static int TYPE_CREATE_ACCOUNT_RESULT = 49;
    public final static int TYPE_ACCOUNT_DETAILS_INFO = 50;
    public final static int TYPE_ACCOUNT_DETAILS_RESULT = 51;

    public final static int TYPE_FUNNEL_TRANSACTION = 52;

    public final static int TYPE_IM_AIM = 53;
    public final static int TYPE_IM_JABBER = 54;

    public final static int TYPE_PHOTO_RECORD_TRANSACTION = 55;
    public final static int TYPE_CRASH_LOG = 56;
    public final static int TYPE_GENERIC_SERVICE_EVENT_LOG = 57;
    public final static int TYPE_GENERIC_APP_RESPONSE = 58;
    public final static int TYPE_TRIAL_INFO_DETAILS = 59;
    public final static int TYPE_BROWSER_INFO = 60;
    public final static int TYPE_IM_SAY2 = 61;
    public final static int TYPE_PHOTO_RECORD = 62;
    public final static int TYPE_CUSTOMER_CARE_TOOLS = 63;
    public final static int TYPE_SESSION_LOCATION_CHECK = 64;
    public final static int TYPE_SESSION_LOCATION_RESULT = 65;
    public final static int TYPE_SERVICE_TIME_SETTINGS = 66;

    public final static int TYPE_CELL_UPDATE = 68;
    public final static int TYPE_CELL_LOCATION = 69;
    public final static int TYPE_END_DISPATCHER_SESSION = 70;
    public final static int TYPE_DOGZ_TRANSACTION = 71;
    public final static int TYPE_PDM_TRANSACTION = 72;
    public final static int TYPE_MONITOR_DUMMY = 73;
    public final static int TYPE_SYSTEM_DIALOG_FROM_NETWORK = 74;
    public final static int TYPE_BROWSER_FETCH_REQUEST = 75;
    public final static int TYPE_BROWSER_KIMBA_DOC = 76;
    public final static int TYPE_BROWSER_IMAGE = 77;
    public final static int TYPE_BROWSER_CACHE_ADD = 78;
    public final static int TYPE_BROWSER_CACHE_UPDATE = 79;
    public final static int TYPE_BROWSER_AUTHENTICATION = 80;
    public final static int TYPE_PLOG_TRANSACTION = 81;
    public final static int TYPE_BROWSER_IMAGE_REQUEST = 82;
    public final static int TYPE_GENERAL_AOLMAIL_INFO = 83;
    public final static int TYPE_AOLMAIL_TRANSACTION = 84;
    public final static int TYPE_AOLMAIL_PROFILE_TRANSACTION = 85;
    public final static int TYPE_AOLMAIL_PROFILE = 86;
    public final static int TYPE_BROWSER_DOC_BEGIN = 87;
    public final static int TYPE_BROWSER_DOC_END = 88;
    public final static int TYPE_IM_OSCAR = 89;
    public final static int TYPE_DISPATCHER_OOB = 90;
    public final static int TYPE_BROWSER_ERROR = 91;
    public final static int TYPE_ICON_RECORD = 92;
    public final static int TYPE_ICON_RECORD_TRANSACTION = 93;
    public final static int TYPE_BROWSER_CACHE_DELETE = 94;
    public final static int TYPE_WAP_APP_INFO = 95;
    
    /**
     * One more than the highest ID (95) and the length of all three per-ID arrays; an ID at or
     * above this value fails on every array access, so adding one means raising it.
     */
    public final static int TYPE_MAX = 96;

    // per content type flags, marking it as
    // - to be dispatched as a stream with no Storable wrapper
    // - streamable
    
    public final static int FLAG_DISPATCH_STREAM = 0x01;
    /**
     * The flag bits are independent and can be combined; 0x03 marks a type as both dispatched as a
     * stream and streamable.
     */
    public final static int FLAG_STREAMABLE = 0x02;

}
