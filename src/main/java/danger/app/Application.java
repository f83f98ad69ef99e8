/*
 * Base class for an application: it receives system events on its bundle's dispatcher and turns
 * them into calls on overridable hooks such as launch, resume, suspend, quit, networkEvent and
 * openURL. The constructor takes the Bundle that Bundle.startApp stored for the current thread,
 * adopts that bundle's dispatcher, registers with the global AppImpl and attaches to the
 * WindowManager. receiveEvent is the single switch point. Its lifecycle branches go through
 * handleResumeEvent and handleSuspendEvent, which track mActiveState so the resume and suspend
 * hooks run only on an actual change of state. Resource, alert and dialog helpers forward to the
 * bundle's ResourceDatabase, and the static helpers read the AppImpl's permission flags.
 */
package danger.app;

import danger.io.ConnectionStatus;
import danger.io.NetworkObject;
import danger.net.URL;
import danger.system.SysApp;
import danger.ui.AlertWindow;
import danger.ui.BaseMenu;
import danger.ui.Bitmap;
import danger.ui.DialogWindow;
import danger.ui.NotificationManager;
import danger.ui.Pen;
import danger.ui.Screen;
import danger.ui.ScreenWindow;
import danger.ui.Shadow;
import danger.ui.TextInputAlertWindow;
import danger.ui.View;
import danger.ui.Window;
import danger.ui.WindowManager;

public class Application extends Listener {
    //---- Global application interface ------------
    static AppImpl sAppImpl;

    /**
     * Undefined is the state right after construction, so the first resume or suspend event always
     * runs its hook because the state differs from both real values.
     */
    private final static int   ACTIVE_STATE_UNDEFINED = -1;
    private final static int   ACTIVE_STATE_SUSPENDED = 0;
    private final static int   ACTIVE_STATE_RESUMED   = 1;

    
    /**
     * Bits tested against sAppImpl.getFlags() by requireSystemFlag and requireNetworkFlag.
     */
    static final int           FLAG_ALLOW_SYSTEM  = 0x1;
    static final int           FLAG_ALLOW_NETWORK = 0x2;

    public final static boolean SECURE = true;

    Bundle               mBundle;
    
    private int        mActiveState;
    private Shadow     mShadow;
    private BaseMenu   mActiveMenu;
    private boolean    mHidingActiveMenu;
    private Listener   mNetworkListener;
    private View       mSplashView;
    private Pen        mSplashPen;

    /**
     * Starts at -1 in initState, so the first ConnectionStatus delivered always counts as a
     * change.
     */
    private int        mLastConnectionStatus;
    
    /**
     * Filters repeats: a status equal to the last one seen returns false and changes nothing.
     * Otherwise it records the new status and, for 1 or 2, feeds a new event back through
     * receiveEvent and returns that call's result. Example: statuses 1, 1, 2 produce an UP event,
     * nothing, then a DOWN event.
     */
    private final boolean handleConnectionEvent(ConnectionStatus event) {
        if (event.mConnectionStatus == mLastConnectionStatus) return false;
        mLastConnectionStatus = event.mConnectionStatus;
        // Status 1 and 2 are turned into connection events EVENT_CONNECTION_UP and EVENT_CONNECTION_DOWN
        if(event.mConnectionStatus == 1) {
            return this.receiveEvent(new Event(Event.EVENT_CONNECTION_UP));
        } else if (event.mConnectionStatus == 2) {
            return this.receiveEvent(new Event(Event.EVENT_CONNECTION_DOWN));
        }
        return false;
    }
    
    /**
     * Returns true for every event type named in the switch and false for any other type, so an
     * overriding subclass can tell whether the base class consumed the event.
     */
    public boolean receiveEvent(Event event) {
        boolean preempt = false;
        switch (event.type) {
            case SystemEventIds.APPLICATION_LAUNCH:
                // launch request
                launch();
                preempt = true;
                break;
            case SystemEventIds.APPLICATION_QUIT:
                // quit request
                quit();
                preempt = true;
                break;
            case SystemEventIds.APPLICATION_RESUME:
                // resume request
                handleResumeEvent();
                preempt = true;
                break;
            case SystemEventIds.APPLICATION_SUSPEND:
                // suspend request
                handleSuspendEvent();
                preempt = true;
                break;
            case SystemEventIds.APPLICATION_NO_LONGER_UNRESPONSIVE:
                WindowManager.noLongerUnresponsive(this);
                preempt = true;
                break;
            case Event.EVENT_APP_NETWORK:
            {
                // network event
                if (event.argument instanceof ConnectionStatus) {
                    // A ConnectionStatus stops here only when it produced a consumed connection
                    // event; a repeated status, a status other than 1 or 2, or an unconsumed event
                    // falls through to networkEvent with the raw argument.
                    if (handleConnectionEvent((ConnectionStatus)event.argument)) {
                        preempt = true;
                        break;
                    }
                }
                
                networkEvent(event.argument);
                preempt = true;
                break;
            }
            case Event.EVENT_MESSAGE:
            {
                // incoming request to open a URL
                if(event.what == -1){
                    OpenMessage message = ((IPCIncoming)event.argument).getMessage();
                    openURL(new URL(message.findString("url")));
                }
                preempt = true;
                break;
            }
            case SystemEventIds.APPLICATION_LAUNCHER_MENU_SHORTCUT:
                // Process the launcher menu shortcut
                boolean bringToFront = this.handleLauncherMenuShortcut((char) event.what);
                
                // The HANDLED reply below is sent to the launcher bundle whether or not the app
                // claimed the key, carrying 1 as its third constructor argument when the app asked
                // to come to the front and 0 otherwise.
                if (bringToFront) Registrar.bringToForeground(this);
                
                Registrar.getLauncherBundle().sysSendEvent(
                     new Event(SystemEventIds.APPLICATION_LAUNCHER_MENU_SHORTCUT_HANDLED, 0, (bringToFront) ? 1 : 0));
                
                preempt = true;
                break;
            case SystemEventIds.APPLICATION_SPLASH_PAINT:
                // splash screen paint request
                paintSplashScreen();
                preempt = true;
                break;
            default:
                break;
        }
        
        return preempt;
    }
    
    public void launch() {
    }

    /**
     * resumeCompleted runs before the preempted check so the bundle's pending-resume flag is
     * cleared even for a preempted request; without that, Bundle.resume would ignore every later
     * request for this bundle.
     */
    private final void handleResumeEvent() {
        // If the system handed us a resume event that wasn't the last in a series
        // of requests, then we don't resume.
        boolean preempted = mBundle.resumeWasPreempted();
        mBundle.resumeCompleted();
        if (preempted) {
            return;
        }

        // An app that is already resumed skips the hook but still becomes the front application
        // below.
        if (mActiveState != ACTIVE_STATE_RESUMED) {
            mActiveState = ACTIVE_STATE_RESUMED;
            try {
                resume();
            } catch (Throwable e) {
                // resume() threw, so the app didn't start up properly.  Go back
                // to the chooser instead of putting the app's screen in the foreground.
                System.err.println("Failed to resume " + mBundle.getDisplayName());
                e.printStackTrace();
                // The state goes back to suspended so a later resume event tries resume() again.
                mActiveState = ACTIVE_STATE_SUSPENDED;
                Registrar.showChooser(true);
                return;
            }
        }

        Screen.setFrontApplication(this);
    }
    
    /**
     * The active menu is hidden on every suspend event, even when already suspended, while the
     * suspend hook runs only on a transition.
     */
    private final void handleSuspendEvent() {
        hideActiveMenu();
        if (mActiveState != ACTIVE_STATE_SUSPENDED) {
            mActiveState = ACTIVE_STATE_SUSPENDED;
            suspend();
        }
    }

    public boolean handleLauncherMenuShortcut(char key) {
        return false;
    }
    
    public void receiveMessage(int protocol, int action, Object message) {
        
    }
    
    public void networkEvent(Object message) {
        
    }
    
    public void resume() {
    }
    
    public void suspend() {
    }
    
    /**
     * The default quit only unloads; an override that neither calls super nor unload leaves the
     * app loaded.
     */
    public void quit() {
        unload();
    }
    
    /**
     * Teardown order: providers and pending notification icons are dropped, then Bundle.unload
     * detaches windows and network and clears this app's mBundle, and last the dispatcher is
     * aborted. After this the resource helpers have no bundle to read from.
     */
    protected final void unload() {
        Registrar.deregisterAllProviders();
        NotificationManager.deregisterAllPendingIcons();
        mBundle.unload();
        getDispatcher().abort();
    }
    
    public void renderSplashScreen(View root, Pen p) {        
    }
    
    /**
     * Only notifies the launcher, passing this bundle, that the splash changed; nothing is drawn
     * here.
     */
    public void updatePreviewScreen() {      
        Registrar.getLauncherBundle().sysSendEvent(
            new Event(SystemEventIds.APPLICATION_SPLASH_SCREEN_CHANGED, 0, 0, mBundle));
    }
    
    /**
     * Lazily creates the bundle's 148 by 136 preview bitmap and a pen on it, both kept for later
     * paints. The pen state is pushed before and fully popped after renderSplashScreen, so drawing
     * state set by a subclass does not carry into the next paint. If rendering throws, the error
     * is logged, the PAINTED event is not sent, and the pop still runs.
     */
    public void paintSplashScreen() {
        if (mBundle.mPreviewScreen == null) {
            mBundle.mPreviewScreen = new Bitmap(Bundle.SPLASH_WIDTH, Bundle.SPLASH_HEIGHT);
        }
        
        if (mSplashPen == null) {
            mSplashPen = mBundle.mPreviewScreen.createPen();
        }
        
        mSplashPen.push();
        try {
            renderSplashScreen(mSplashView, mSplashPen);
            Registrar.getLauncherBundle().sysSendEvent(
                new Event(SystemEventIds.APPLICATION_SPLASH_SCREEN_PAINTED, 0, 0, mBundle));
        } catch (Exception e) {
            System.err.println("paint preview failed? " + e);
            e.printStackTrace();
        }
        mSplashPen.popAll();
    }
    
    public void openURL(URL url) {
        
    }
    
    /**
     * Raises this application's screen to the front.
     */
    public void bringToForeground() {
        Registrar.bringToForeground(mBundle);
    }

    /**
     * Returns this application's screen back to the launcher menu.
     */
    public final void returnToLauncher() {
        Registrar.showChooser(mBundle);
    }

    /**
     * Returns null until setAppImpl has been called; otherwise the AppImpl decides which app is
     * current.
     */
    public static Application getCurrentApp() {
        return (sAppImpl != null) ? sAppImpl.getCurrentApp() : null;
    }
    
    /**
     * When a current app exists and is not a system app, this prints a banner and a stack trace
     * and then returns normally; it throws nothing, so callers carry on either way. With no
     * current app it does nothing.
     */
    public static void checkSecurityIsSysApp() {
        Application a = getCurrentApp();
        if (a != null && !SysApp.isSysApp(a)) {
            Exception e = new Exception("OOPS");
            e.fillInStackTrace();
            System.err.println("******************************************\n" +
                               "***   CheckSecurityIsSysApp() FAILED   ***\n" +
                               "******************************************");
            e.printStackTrace();
        }
    }

    /**
     * Causes the system to launch the given application, unless it is already running.
     *
     * @param bundle the Bundle object representing the application to be launched.
     */
    public static void launchApp(Bundle bundle) {
        // Locking the bundle makes the test and set of mRunning one step, so concurrent calls
        // start at most one launch; Bundle.unload clears mRunning, which allows a later relaunch.
        synchronized(bundle) {
            if (bundle.mRunning == false) {
                bundle.mRunning = true;
                sAppImpl.launchApp(bundle);
            }
        }
    }

    /**
     * Only the first call takes effect; later calls are ignored without notice.
     */
    public static void setAppImpl(AppImpl imp) {
        if (sAppImpl == null) {
           sAppImpl = imp;
        }
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public Window getFrontWindow() {
        return WindowManager.getFrontWindow(this);
    }

    public ScreenWindow getFrontScreenWindow() {
        return WindowManager.getFrontScreenWindow(this);
    }

    public ResourceDatabase getResources() {
        return mBundle.mResources;
    }

    /**
     * Gets an AlertWindow from the resources and shows it.
     * 
     * @param id the ID of the AlertWindow to show.
     *
     * @return the resulting AlertWindow.
     *
     * @see AlertWindow
     */
    public AlertWindow showAlert(int id) {
        return showAlert(id, null);
    }
    
    /**
     * Gets an AlertWindow from the resources and shows it, providing a
     * Listener so that the caller can be notified when the user responds
     * to the alert.
     * 
     * @param id the ID of the AlertWindow to show.
     * @param listener the listener object that will be notified
     *        when the alert has been hidden (exited from).
     *
     * @return the resulting AlertWindow.
     * 
     * @see AlertWindow
     */
    public AlertWindow showAlert(int id, Listener listener) {
        AlertWindow alert = getAlert(id, listener);
        alert.show();
        return alert;        
    }
    
    public AlertWindow getAlert(int id, Listener listener) {
        return mBundle.mResources.getAlert(id, listener);
    }
    
    public TextInputAlertWindow showTextInputAlert(int id, Listener listener) {
        TextInputAlertWindow window = getTextInputAlert(id, listener);
        window.show();
        return window;
    }
    
    public TextInputAlertWindow getTextInputAlert(int id, Listener listener) {
        return mBundle.mResources.getTextInputAlert(id, listener);
    }
    
    /**
     * Gets a dialog from the resources, sets its listener, and shows it.
     *
     * @see DialogWindow
     */
    public DialogWindow showDialog(int id, Listener listener) {
        DialogWindow dialog = getDialog(id, listener);
        dialog.show();
        return dialog;        
    }
    
    public DialogWindow getDialog(int id, Listener listener) {
        return mBundle.mResources.getDialog(id, listener);
    }
    
    public String getString(int id) {
        return mBundle.mResources.getString(id);
    }
    
    public String getLocaleString(String locale, int id) {
        return mBundle.mResources.getLocaleString(locale, id);
    }
    
    public String[] getStringArray(int id) {
        return mBundle.mResources.getStringArray(id);
    }
    
    public Bitmap getBitmap(int id) {
        return mBundle.mResources.getBitmap(id);
    }
    
    /**
     * Unlike the other resource helpers, this one returns null when the bundle has no resource
     * database.
     */
    public Resource getResource(int type, int id) {
        return (mBundle.mResources != null) ? mBundle.mResources.getResource(type, id) : null;
    }
    
    public Shadow getShadow() {
        return mShadow;
    }
    
    /**
     * Set once: later calls leave the first shadow in place.
     */
    public void setShadow(Shadow shadow) {
        if (mShadow == null) {
            mShadow = shadow;
        }
    }
    
    /**
     * Setting the current menu again is a no-op; a different menu first closes the old one.
     */
    public void setActiveMenu(BaseMenu menu) {
        if (menu == mActiveMenu) return;
        hideActiveMenu();
        mActiveMenu = menu;
    }
    
    public void hideActiveMenu() {
        // The flag makes any nested call made while exitMenu runs return at once, so the old menu
        // is exited only once.
        if (mHidingActiveMenu) return;
        mHidingActiveMenu = true;
        if (mActiveMenu != null) {
            mActiveMenu.exitMenu(false);
            mActiveMenu = null;
        }
        mHidingActiveMenu = false;
    }
    
    public void hideActiveMenuIfOrphaned() {
        // Closes the menu only when its owner window is no longer active.
        if (mActiveMenu != null && !mActiveMenu.ownerWindowIsActive()) {
            hideActiveMenu();
        }
    }

    public final Listener getNetworkListener() {
        // Falls back to the application itself when no separate listener is set, so
        // Bundle.sendNetworkEvent always has a target.
        return (mNetworkListener != null) ? mNetworkListener : this;
    }
    
    protected void setNetworkListener(Listener listener) {
        mNetworkListener = listener;
    }
    
    protected void setName(String name) {
        mBundle.setDisplayName(name);
    }
    
    protected void setShowInChooserMenu(boolean show) {
        mBundle.setShowInChooserMenu(show);
    }

    protected void setReceiveConnectivityEvents(boolean receive) {
        if (receive) {
            NetworkObject.registerListener(this);
        } else {
            NetworkObject.deregisterListener(this);
        }
    }
    
    public static void requireSystemFlag() {
        // Throws SecurityException when the AppImpl flags lack the bit, after BANNER prints it
        // between dashed lines. Example: flags 0x2 pass requireNetworkFlag but fail here, because
        // 0x2 & 0x1 is 0.
        if ((sAppImpl.getFlags() & FLAG_ALLOW_SYSTEM) == 0) {
            SecurityException e = new SecurityException(
                        "Application does not have SYSTEM permission.");
            BANNER(e);
            throw e;
        }
    }
    
    public static void requireNetworkFlag() {
        if ((sAppImpl.getFlags() & FLAG_ALLOW_NETWORK) == 0) {
            SecurityException e = new SecurityException(
                        "Application does not have NETWORK permission.");
            BANNER(e);
            throw e;
        }
    }

    static void BANNER(SecurityException se) {
        System.err.println("- - - - - - - - - - - - - - - - - - - - - - - - -");
        se.printStackTrace();
        System.err.println("- - - - - - - - - - - - - - - - - - - - - - - - -");
    }
    
    private final void initState()
    {
        mActiveState = ACTIVE_STATE_UNDEFINED;
        mHidingActiveMenu = false;
        mLastConnectionStatus = -1;
    }

    /**
     * Must run on the thread that called Bundle.startApp, because getStartupAI removes and returns
     * the bundle that startApp stored for the current thread. The dispatcher is adopted and this
     * app is made its default listener before registering with the AppImpl, and the splash view is
     * a root the size of the preview bitmap.
     */
    public Application() {
        super(false);
        
        initState();
        
        mBundle = Bundle.getStartupAI();
        Dispatcher disp = mBundle.mDispatcher;
        setDispatcher(disp);
        disp.setDefaultListener(this);

        sAppImpl.registerApp(this);
        WindowManager.attach(this);
        
        mSplashView = new View(0, 0, Bundle.SPLASH_WIDTH, Bundle.SPLASH_HEIGHT);
    }
}
