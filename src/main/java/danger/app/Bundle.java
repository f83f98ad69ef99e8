/*
 * Describes one installable application: its names, class, icons, preview bitmap, resource
 * database, flags, and the dispatcher that carries its lifecycle events. Static state keeps the
 * known bundles in a singly linked list headed by sList and counted by sCount, both guarded by
 * sLock; checkForBundles grows the list from the AppImpl and removeBundle shrinks it. Lifecycle
 * requests such as suspend, resume and quitApp are sent as events on the dispatcher, and
 * Application.receiveEvent turns them back into hook calls. startApp hands the bundle to the new
 * Application's constructor through a per-thread map, and unload reverses the link and can swap in
 * a pending replacement.
 */
package danger.app;

import danger.io.NetworkObject;
import danger.ui.Bitmap;
import danger.ui.ImmutableBitmap;
import danger.ui.WindowManager;

import java.util.Hashtable;

public final class Bundle {
    private static Bundle sList = null;
    
    private static Object sLock = new Object();
    private static int sCount = 0;
    
    public static final int SPLASH_WIDTH = 148;
    public static final int SPLASH_HEIGHT = 136;
    
    private final static int FLAG_LAUNCH_ON_BOOT            = 0x1;
    private final static int FLAG_DONT_SHOW_IN_CHOOSER_RING = 0x2;
    private final static int FLAG_SHOW_IN_CHOOSER_MENU      = 0x4;
    private final static int FLAG_INVISIBLE_TO_USER         = 0x8;
    private final static int FLAG_IS_DEBUGGING_TOOL         = 0x10;
    
    String               mName;
    Application          mApp;
    int                  mSize;
    private String       mAppName;
    String               mClassName;
    private Bitmap       mLargeIcon;
    private ImmutableBitmap mLargeIconImmutable;
    private Bitmap       mSmallIcon;
    private ImmutableBitmap mSmallIconImmutable;
    Bitmap               mPreviewScreen;
    Bitmap               mPreviewScreenImmutable;
    private ComponentVersion mVersion;
    private int          mFlags;

    ResourceDatabase     mResources;
    
    Object               mRegistrarData;
    Dispatcher           mDispatcher;
    int                  mID;
    boolean              mRunning;
    private boolean      mDirty;

    /**
     * Hands a bundle from startApp to the Application constructor by thread; getStartupAI removes
     * the entry, so a completed construction leaves nothing behind.
     */
    private static Hashtable          sStartMap = new Hashtable();
    
    /**
     * The bundle with the latest resume request; together with mTryingToResume it lets an older
     * request find out it was overtaken.
     */
    private static Bundle             sLastResumeRequestor;
    private static Object             sLastResumeRequestLock = new Object();
    private        boolean            mTryingToResume;
    /**
     * Ensures a single LAUNCH event per run; unload resets it.
     */
    private        boolean            mLaunchCalled;
    
    /**
     * When set, unload copies display name, icons, version, resources and preview from this bundle
     * into the current one.
     */
    Bundle               mReplacement;
    
    // For adding to "sList"
    Bundle mNext = null;
    
    public final String getName() {
        return mName;
    }
    
    public final String getClassName() {
        return mClassName;
    }
    
    public final String getDisplayName() {
        return mAppName;
    }
    
    public final void setDisplayName(String name) {
        mAppName = name;
    }
    
    public final boolean launchOnBoot() {
        return (mFlags & FLAG_LAUNCH_ON_BOOT) != 0;
    }

    /**
     * Inverted sense: the ring shows the bundle unless the bit is set.
     */
    public final boolean showInChooserRing() {
        return (mFlags & FLAG_DONT_SHOW_IN_CHOOSER_RING) == 0;
    }
    
    public final boolean showInChooserMenu() {
        return (mFlags & FLAG_SHOW_IN_CHOOSER_MENU) != 0;
    }
    
    /**
     * Updates the local bit and then tells the Registrar, so the chooser menu matches the flag.
     */
    public final void setShowInChooserMenu(boolean show) {
        if (show) {
            mFlags |= FLAG_SHOW_IN_CHOOSER_MENU;
        } else {
            mFlags &= ~FLAG_SHOW_IN_CHOOSER_MENU;      
        }
        Registrar.setShowAppInChooserMenu(this, show);
    }
    
    public final boolean invisibleToUser() {
        return (mFlags & FLAG_INVISIBLE_TO_USER) != 0;
    }
    
    public final boolean isDebuggingTool() {
        return (mFlags & FLAG_IS_DEBUGGING_TOOL) != 0;
    }
    
    /**
     * Caches an immutable view on the first call; an icon that is already immutable is reused as
     * is. With no icon it returns null and checks again on the next call. unload clears the cache
     * when a replacement brings new icons.
     */
    public final ImmutableBitmap getLargeIcon() {
        if(mLargeIconImmutable == null) {
            if(mLargeIcon != null) {
                if(mLargeIcon instanceof ImmutableBitmap) {
                    mLargeIconImmutable = (ImmutableBitmap) mLargeIcon;
                } else {
                    mLargeIconImmutable = new ImmutableBitmap(mLargeIcon);
                }
            }
        }
        return mLargeIconImmutable;
    }
    
    public final ImmutableBitmap getSmallIcon() {
        if(mSmallIconImmutable == null) {
            if(mSmallIcon != null) {
                if(mSmallIcon instanceof ImmutableBitmap) {
                    mSmallIconImmutable = (ImmutableBitmap) mSmallIcon;
                } else {
                    mSmallIconImmutable = new ImmutableBitmap(mSmallIcon);
                }
            }
        }
        return mSmallIconImmutable;
    }
        
    /**
     * Any exception from sending is discarded, so without a dispatcher this returns quietly.
     */
    public final void sysSendEvent(Event event) {
        try {
            mDispatcher.sendEvent(event);
        } catch(Exception throways) {
        }
    }
    
    /**
     * Requires the calling process to hold the SYSTEM flag and throws SecurityException otherwise;
     * the event then goes to the app's network listener, which is the app itself unless one was
     * set, and send failures are discarded.
     */
    public final void sendNetworkEvent(Event event) {
        Application.requireSystemFlag();
        try {
            mApp.getNetworkListener().sendEvent(event);
        } catch(Exception throways) {
        }
    }
    
    private final void callLaunch() {
        // Only the first request of a run sends LAUNCH, so it is queued ahead of the first SUSPEND
        // or RESUME on this dispatcher.
        if (mLaunchCalled) return;
        mLaunchCalled = true;
        // launch request
        mDispatcher.sendEvent(new Event(SystemEventIds.APPLICATION_LAUNCH));
    }

    public final void suspend() {
        try {
            callLaunch();
            // suspend request
            mDispatcher.sendEvent(new Event(SystemEventIds.APPLICATION_SUSPEND));
        } catch(Exception throways) {
        }
    }
    
    public final void resume() {
        // Both locks are taken in the same order as in resumeWasPreempted and resumeCompleted, so
        // the pending flag and the shared requestor change together. While a request is pending,
        // further calls return at once. Example: A.resume and then B.resume before A's event is
        // handled make B the last requestor, so A's handler sees it was preempted and does not
        // resume.
        synchronized (this) {
            synchronized (sLastResumeRequestLock) {
                try {
                    if (mTryingToResume) return;
                    sLastResumeRequestor = this;
                    
                    callLaunch();
                    // resume request
                    mDispatcher.sendEvent(new Event(SystemEventIds.APPLICATION_RESUME,0,0,null));
                    // Set only after the send succeeds; if the send throws, the catch clears the
                    // shared state instead.
                    mTryingToResume = true;
                } catch(Exception throways) {
                    sLastResumeRequestor = null;
                    mTryingToResume = false;
                }
            }
        }
    }
    
    public final void quitApp() {
        try {
            // quit request
            mDispatcher.sendEvent(new Event(SystemEventIds.APPLICATION_QUIT));
        } catch(Exception throways) {
        }
    }

    // Make sure the user can't change the normal immutable guys.
    public final Bitmap getPreviewScreen() {
        // Unlike the icon getters this always wraps, even a bitmap that is already immutable, and
        // it returns null while there is no preview.
        if(mPreviewScreenImmutable == null) {
            if(mPreviewScreen != null) {
            	mPreviewScreenImmutable = new ImmutableBitmap(mPreviewScreen);
            }
        }
        return mPreviewScreenImmutable;
    }

    public final boolean containsApp(Application app) {
        return app == mApp;
    }
    
    /**
     * Read and clear: returns whether setDirty was called since the last check and resets the
     * flag, so two calls in a row return true and then false.
     */
    public final boolean isDirty() {
        boolean wasDirty = mDirty;
        mDirty = false;
        return wasDirty;
    }
    
    public final void setDirty() {
        mDirty = true;
    }
    
    public final ResourceDatabase getResources() {
        return mResources;
    }
    
    public final void getComponentVersion(ComponentVersion version) {
        version.set(mVersion);
    }
    
    /**
     * Pulls bundles from the AppImpl until it returns null, notifying the Registrar and pushing
     * each one at the head of the list, so the list runs from newest to oldest.
     */
    public static final void checkForBundles() {
        Bundle next;
        synchronized (sLock) {
            while ((next = Application.sAppImpl.findNextBundle()) != null) {
                Registrar.notifyAppAdded(next);
                ++sCount;
                next.mNext = sList;
                sList = next;
            }
        }
    }
    
    /**
     * Walks the list while keeping the previous node so it can unlink in place; removing the head
     * moves sList instead. A bundle not in the list leaves the list and the count unchanged.
     */
    static final void removeBundle(Bundle oldone) {
        synchronized (sLock) {
            Bundle old = null;
            Bundle self = sList;
            while (self != null) {
                if (self != oldone) {
                    old = self;
                    self = self.mNext;
                    continue;
                }
                if (self == sList) sList = self.mNext;
                else old.mNext = self.mNext;
                self.mNext = null;
                --sCount;
                break;
            }
        }
    }
    
    /**
     * Linear search from the newest bundle; returns the first match or null.
     */
    public static final Bundle findByDisplayName(String name) {
        Bundle b = null;
        synchronized (sLock) {
            b = sList;
            while (b != null) {
                if (b.mAppName.equals(name)) break;
                b = b.mNext;
            }
        }
        return b;
    }
    
    public static final Bundle findByClassName(String className) {
        Bundle b = null;
        synchronized (sLock) {
            b = sList;
            while (b != null) {
                if (b.mClassName.equals(className)) break;
                b = b.mNext;
            }
        }
        return b;
    }
    
    public static final Bundle findByName(String name) {
        Bundle b = null;
        synchronized (sLock) {
            b = sList;
            while (b != null) {
                if (b.mName.equals(name)) break;
                b = b.mNext;
            }
        }
        return b;
    }
    
    /**
     * The array is sized by sCount, which checkForBundles and removeBundle keep equal to the list
     * length under the same lock.
     */
    public static final Bundle[] getList() {
        synchronized (sLock) {
            Bundle[] vers = new Bundle[sCount];
            int i = 0;
            Bundle curr = sList;
            while (curr != null) {
                vers[i++] = curr;
                curr = curr.mNext;
            }
            return vers;
        }        
    }
    
    /**
     * True only while this bundle still has a request pending and another bundle asked to resume
     * after it.
     */
    final boolean resumeWasPreempted() {
        synchronized (this) {
            synchronized (sLastResumeRequestLock) {
                if (mTryingToResume && sLastResumeRequestor != this) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Clears this bundle's pending flag, but clears the shared requestor only when it is this
     * bundle, so a newer request from another bundle stays recorded.
     */
    final void resumeCompleted() {
        synchronized (this) {
            synchronized (sLastResumeRequestLock) {
                mTryingToResume = false;
                // If we were the one trying to resume, clear our status
                if (sLastResumeRequestor == this) {
                    sLastResumeRequestor = null;
                }                
            }
        }
    }
    
    /**
     * Stores this bundle for the current thread before instantiating, because the no-argument
     * Application constructor reads it back through getStartupAI. A failure to load or construct
     * the class is logged and returns null.
     */
    final Application startApp() {
        try {
            Application app;
            final Class appClass = Class.forName(mClassName);
            sStartMap.put(Thread.currentThread(), this);
            app = (Application)(appClass.newInstance());
            app.mBundle = this;
            return app;
        } catch (Exception err) {
            System.err.println("App Launch ("+mClassName+") Failed: " + err);
            err.printStackTrace();
            return null;
        }
    }
    
    static final Bundle getStartupAI() {
        Thread curr = Thread.currentThread();
        return (Bundle)sStartMap.remove(curr);
    }
    
    public final int getID() {
        return mID;
    }
    
    /**
     * Breaks the link between bundle and app in both directions, drops network and window
     * registrations, and marks the bundle not running so launchApp can start it again. If a
     * replacement is pending, its data is copied in and the cached immutable bitmaps are cleared
     * so the getters wrap the new ones. The chooser is then shown, and a launch-on-boot bundle is
     * launched again.
     */
    final void unload() {
        System.err.println("*** APP '" + mClassName + "' UNLOADING ***");
        
        mApp.mBundle = null;
        NetworkObject.unregister(mApp);
        NetworkObject.clearCache();
        WindowManager.detach(mApp);
        mApp = null;
        mDispatcher = null;
        mRunning = false;
        // the next run's dispatcher gets its own launch request
        mLaunchCalled = false;
        if (mReplacement != null) {
            Bundle r = mReplacement;
            mReplacement = null;
            mAppName = r.mAppName;
            mLargeIcon = r.mLargeIcon;
            mSmallIcon = r.mSmallIcon;
            mVersion = r.mVersion;
            mResources = r.mResources;
            mPreviewScreen = r.mPreviewScreen;
            mLargeIconImmutable = null;
            mSmallIconImmutable = null;
            mPreviewScreenImmutable = null;
            System.err.println("*** APP '" + mClassName + "' REPLACED ***");
            Registrar.showChooser(false);
            if (this.launchOnBoot()) {
                Application.launchApp(this);
            }
        }
    }
    
    public final int getSize() {
        return mSize;
    }
    
    private Bundle() {
    }

    /**
     * Built-in application: its name is the class name prefixed with "sys:", it uses the system
     * resource database, and its icons, preview and flags stay unset.
     */
    Bundle(String aName, String aClassName) {
        this.mAppName = aName;
        this.mClassName = aClassName;
        this.mName = "sys:" + this.mClassName;
        this.mVersion = Registrar.findComponentVersionByName(this.mClassName);
        this.mResources = ResourceDatabase.sSystemDB;
    }
    
    /**
     * Same as the three-argument constructor, except that the given version replaces the one
     * looked up by name.
     */
    Bundle(String name, ResourceDatabase db, ComponentVersion version, boolean regLibrary) {
        this(name, db, regLibrary);
        this.mVersion = version;
    }

    Bundle(String name, ResourceDatabase db, boolean regLibrary) {
        this.mName = name;
        this.mResources = db;

        // Bundle resources: -1001 name, -1002 class, -1003 flags,
        // -1004 large icon, -1005 small icon, -1006 preview image
        this.mAppName = db.getString(-1001);
        this.mClassName = db.getString(-1002);
        this.mLargeIcon = db.getBitmap(-1004);
        this.mSmallIcon = db.getBitmap(-1005);
        this.mPreviewScreen = Bitmap.convertToScreenColorSpace(db.getBitmap(-1006));
        
        this.mVersion = Registrar.findComponentVersionByName(mName);

        // Each character of the flags string sets one bit, and any other character, even a space,
        // throws and aborts construction. Example: "LM" gives 0x1 | 0x4 = 0x5.
        String flags = db.getString(-1003);
        if (flags != null) {
            final int l = flags.length();
            for (int i=0; i<l; i++) {
                final char f = flags.charAt(i);
                switch (f) {
                    case 'L':
                        mFlags |= FLAG_LAUNCH_ON_BOOT;
                        break;
                    case 'C':
                        mFlags |= FLAG_DONT_SHOW_IN_CHOOSER_RING;
                        break;
                    case 'M':
                        mFlags |= FLAG_SHOW_IN_CHOOSER_MENU;
                        break;
                    case 'I':
                        mFlags |= FLAG_INVISIBLE_TO_USER;
                        break;
                    case 'D':
                        mFlags |= FLAG_IS_DEBUGGING_TOOL;
                        break;
                    default:
                        throw new RuntimeException("Unknown app flag '" + flags.charAt(i) + '\'');
                }
            }
        }
        
        // Library bundles get a fixed display name and are hidden from the ring and from the user,
        // whatever the flags string said.
        if (regLibrary) {
            mAppName = "library";
            mFlags |= FLAG_DONT_SHOW_IN_CHOOSER_RING|FLAG_INVISIBLE_TO_USER;
        }
        
        // Bundles named "pdm..." are kept out of the chooser menu
        // and are not hidden from the chooser ring.
        if (mName.startsWith("pdm")) {
        	mFlags &= ~FLAG_DONT_SHOW_IN_CHOOSER_RING;
        	mFlags &= ~FLAG_SHOW_IN_CHOOSER_MENU;
        }
    }
}
