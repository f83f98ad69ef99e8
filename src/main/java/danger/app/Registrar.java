package danger.app;

import danger.audio.Meta;
import danger.system.Hardware;
import danger.system.Settings;
import danger.ui.Screen;
import danger.ui.TitleBar;
import danger.ui.Window;
import danger.ui.WindowManager;
import danger.util.Collections;
import danger.util.DEBUG;
import danger.util.StringTokenizer;
import danger.util.StringUtils;
import danger.util.VectorUtils;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final
class Registrar
{
	
////
//		Default partner ID for simulated component versions.

	private static final int kDangerPartnerID = 100;
        
////
//		The maximum number of gallery apps that we'll support.
	
	private static final int MAX_NUM_ALLOWED_GALLERY_APPS = 6;
///
//		The maximum possible number of gallery and built-in apps that we can possibly load	
	private static final int MAX_POSSIBLE_APPS = 64;

////
//		A binding for the Chooser Bundle.
	
	private static Bundle sChooserBundle;
	private static Bundle sTelephoneBundle;
	private static Bundle sRegistrationBundle;
	private static Bundle sSysBundle;
	private static Vector sApps = new Vector();
    private static boolean sSysAppReady = false;

	// Maps service names to vectors of registered providers
    private static Hashtable sProviders = new Hashtable();
    private static Hashtable sCompletions = new Hashtable();

    private static int sChooserRingBuiltinCount = 0;
    private static int sChooserRingGalleryCount = 0;

	private static Object sAppLock = new Object();
    private static Vector sChooserRingApps = new Vector(32);

    private static Vector sChooserMenuApps = new Vector();

    private static boolean sReadOrderSetting = true;
    private static boolean sPreLaunchDone = false;

    public static final char JUMP_TO_CHOOSER_SHORTCUT = ' ';
    public static final char SHOW_NET_STAT_SHORTCUT = 'N';
    public static final char DEBUGGING_WINDOW_SHORTCUT = 'D';

    // ------------------------------------------------------------------
    // bundle lifecycle listeners
    // ------------------------------------------------------------------
    static void notifyAppAdded(Bundle newBundle)
    {
        // Matching is by class name, so an updated bundle for the same class replaces the old one
        // instead of being listed twice.
        synchronized (sAppLock)
        {
            // see if you can find this bundle in our list of already-loaded
            // bundles.  This happens when an application is updated.  In
            // that case, we ask the running app to quit and remember the
            // new bundle as its replacement.

            int n = sApps.size();

            Bundle bundle = null;

            for (int i = 0; i < n; i++)
            {
                bundle = (Bundle)sApps.elementAt(i);
                if (bundle.mClassName.equals(newBundle.mClassName))
                {
                    break;
                }
                else
                {
                    bundle = null;
                }
            }

            // A new class name is added outright; a known one whose app is not running is left as
            // it is.
            if (bundle == null)
            {
                addApp(newBundle);
                return;
            }
            else
            {
                System.err.println("*** APP '" + newBundle.mClassName + "' UPDATED ***");
                
                if ( bundle.mApp != null )
                {
                    System.err.println("*** ASKING APP '" + newBundle.mClassName + "' to QUIT ***");
                    // Only the first pending replacement is kept; a later update that arrives
                    // before the old app has quit is not stored over it.
                    if ( bundle.mReplacement == null )
                    {
                        bundle.mReplacement = newBundle;
                    }
                    bundle.quitApp();
                }
            }
        }
    }

    private static final
    void notifyChooserApps()
    {
        // if the Chooser bundle is alive, send it an event
        // to let it know to re-query us for the list of
        // its applications

        if (sChooserBundle != null)
        {
            sChooserBundle.sysSendEvent(new Event(SystemEventIds.CHOOSER_APP_LIST_CHANGED));
        }
    }

	private static final
	void addApp( Bundle bundle )
	{
		synchronized (sAppLock)
		{
			// Registrar data is created once per bundle and reused, so ring position and flags
			// survive a bundle being added again.
			if (bundle.mRegistrarData == null)
			{
				bundle.mRegistrarData = new BundleData(bundle);
			}
			sApps.addElement( bundle );
            // Ring and menu are exclusive here: a bundle shown in the ring never causes a menu
            // rebuild.
            if (showAppInChooserRing(bundle))
            {
                updateChooserRingApps();
            }
            else if (showAppInChooserMenu(bundle))
            {
                updateChooserMenuApps();
            }

            // if prelaunchApps hasn't run yet, don't write anything to
            // the setting; our ring order might be in a partial state

            if (sPreLaunchDone)
            {
                saveRingOrder();
            }
            notifyChooserApps();
		}
	}

    public static final
    boolean isAppInGallery(Bundle bundle)
    {
        synchronized(sAppLock)
        {
            return ((BundleData)bundle.mRegistrarData).mIsInGallery;
        }
    }

    public static final
    boolean isAppBuiltin(Bundle bundle)
    {
        synchronized(sAppLock)
        {
            return ((BundleData)bundle.mRegistrarData).mIsBuiltin;
        }
    }
    public static final
    boolean isAppGallery(Bundle bundle)
    {
        synchronized(sAppLock)
        {
            return ((BundleData)bundle.mRegistrarData).mIsGallery;
        }
    }

	public static final
	boolean isAppChooser( Bundle bundle )
    {
		synchronized(sAppLock)
        {
			return ((BundleData)bundle.mRegistrarData).mIsChooser;
		}
	}

    public static final
    boolean showAppInChooserRing(Bundle bundle)
    {
        synchronized(sAppLock)
        {
            return (bundle.showInChooserRing() && !isAppChooser(bundle));
        }
    }

    /**
     * Returns whether the specified Bundle is listed in the ChooserMenu.
     */
    private static final
    boolean showAppInChooserMenu(Bundle bundle)
    {
        synchronized(sAppLock)
        {
            return ((BundleData)bundle.mRegistrarData).mShowInChooserMenu;
        }
    }

    static final
    void setShowAppInChooserMenu(Bundle bundle, boolean b)
    {
        synchronized(sAppLock)
        {
            ((BundleData)bundle.mRegistrarData).mShowInChooserMenu = b;
            updateChooserMenuApps();
            notifyChooserApps();
        }
    }

	public static final
	int getAppRingPosition(Bundle bundle)
    {
		synchronized(sAppLock)
        {
			return ((BundleData)bundle.mRegistrarData).mRingPosition;
		}
	}

	public static final
	void discardApp(Bundle bundle, boolean deleteDataStores)
    {
        // A flash removal failure is only logged; the bundle is still quit and removed from memory
        // and from the lists.
        if (Hardware.removeBundleFromFlash(bundle) != 0)
        {
            DEBUG.p("Failed to remove '"+bundle.getName()+"' from flash.");
        }

        bundle.quitApp();
		Bundle.removeBundle(bundle);

        if (deleteDataStores)
        {
            DataStore.discardDataStores(bundle);
        }

        synchronized (sAppLock)
        {
            VectorUtils.eqRemoveElement(sApps, bundle);

            // This reads the discarded bundle's own flags, which still exist after it leaves
            // sApps, to decide which list to rebuild.
            if (showAppInChooserRing(bundle))
            {
                updateChooserRingApps();
            }
            else if (showAppInChooserMenu(bundle))
            {
                updateChooserMenuApps();
            }

            saveRingOrder();
            notifyChooserApps();
        }
        // Listeners are notified outside the registry lock, after the app is gone from every list.
        notifyAppDiscarded(bundle.getName());
	}

    public static final
    void discardApp(Bundle bundle)
    {
        discardApp(bundle, false);
    }

    private static Vector sAppDiscardedListeners = new Vector();

    private static final
    void notifyAppDiscarded(String bundlename)
    {
        synchronized(sAppLock)
        {
            int n = sAppDiscardedListeners.size();
            for (int i = 0; i < n; i++)
            {
                Listener l = (Listener)sAppDiscardedListeners.elementAt(i);
                Event e =
                new Event(l, SystemEventIds.REGISTRAR_APPLICATION_DISCARDED, 0, 0, bundlename);
                e.sendToTarget();
            }
        }
    }

    public static final
    void registerAppDiscardedListener(Listener l)
    {
        synchronized(sAppLock)
        {
            sAppDiscardedListeners.addElement(l);
        }
    }

    /**
     * Indicate wether an app can be discarded by the user.
     */
	public static final
	boolean getAppCanDiscard(Bundle bundle)
	{
        synchronized(sAppLock)
        {
            return ((BundleData)bundle.mRegistrarData).mCanDiscard;
        }
	}

////
//		Get the number of gallery apps current loaded.
         
	public static final
	int getGalleryAppCount()
	{
        synchronized(sAppLock)
        {
            return Registrar.sChooserRingGalleryCount;
        }
	}

	public static final
	int getMinGallerySlotIndex()
	{
        synchronized(sAppLock)
        {
            // With 3 built-ins the lowest gallery slot index is 2.
            return Registrar.sChooserRingBuiltinCount - 1;
        }
	}


    /**
     * This routine returns the highest possible index at which the ChooserWindow
     * will display a gallery app. This is based on the number of built in apps
     * plus the number loaded in the gallery slots.
     */
	public static final
	int getMaxGallerySlotIndex()
	{
        synchronized(sAppLock)
        {
            // With 3 built-ins and 2 gallery apps this gives 3 - 1 + 2 - 1 = 3.
            int maxIndex = Registrar.sChooserRingBuiltinCount - 1 +
                           Registrar.sChooserRingGalleryCount - 1;
            
            return maxIndex; 
        }
	}

////
//		Returns the maximum number of gallery apps that we'll allow.
	
	public static final
	int getMaxNumAllowedGalleryApps()
    {
        return MAX_NUM_ALLOWED_GALLERY_APPS;
    }


    /**
     * returns TRUE if the number of free gallery slots is zero.
     */
	public static final
	boolean isGalleryFull()
	{
        synchronized(sAppLock)
        {
            // Equality only: the count is taken from loaded bundles, so it can be above the limit
            // and would then not be reported full.
            return (Registrar.sChooserRingGalleryCount == MAX_NUM_ALLOWED_GALLERY_APPS);
        }
	}

	public static final
	Bundle[] getGalleryApps()
	{
        synchronized(sAppLock)
        {
            // Returns null rather than an empty array when there are no gallery apps.
            int ngallery = getGalleryAppCount();
            if (ngallery == 0) { return null; }

            Bundle gallery[] = new Bundle[ngallery];
            int n = 0;
            int napps = sApps.size();

            for (int i = 0; i < napps; i++)
            {
                Bundle bundle = (Bundle)sApps.elementAt(i);
                if (isAppInGallery(bundle))
                {
                    // The array is sized from the count made at the last ring rebuild; it fits
                    // only while that count matches sApps.
                    gallery[n++] = bundle;
                }
            }

            return gallery;
        }
	}

	//========================================================================
	// Ring Position
	//========================================================================

    private static int sMessageToken = 0;
    
    private static final
    void swapChooserRingApps(int indexA, int indexB)
    {
        synchronized(sAppLock)
        {
            Bundle appA = (Bundle)sChooserRingApps.elementAt(indexA);
            Bundle appB = (Bundle)sChooserRingApps.elementAt(indexB);
            
            BundleData dataA = (BundleData)appA.mRegistrarData;
            BundleData dataB = (BundleData)appB.mRegistrarData;
            
            // Swaps both the stored ring positions and the vector slots, so the vector order stays
            // equal to sorting by mRingPosition.
            int tempIndex = dataA.mRingPosition;
            dataA.mRingPosition = dataB.mRingPosition;
            dataB.mRingPosition = tempIndex;
            
            //Move b at a's position.
            Bundle tempBundle;
            
            tempBundle = (Bundle)sChooserRingApps.elementAt(indexB);
            sChooserRingApps.setElementAt(sChooserRingApps.elementAt(indexA),indexB);
            sChooserRingApps.setElementAt(tempBundle, indexA);
        }
    }

    public static final
	void moveChooserRingApp(Bundle bundle, int newPosition)
	{
		synchronized(sAppLock)
        {	
            // An app that is not in the ring gives -1, which then fails inside the swap.
            int oldPosition = sChooserRingApps.indexOf(bundle);
            
            if (oldPosition == newPosition)
            {
                return;
            }
            
            swapChooserRingApps(oldPosition, newPosition);
            
            saveRingOrder();
		}
        notifyChooserApps();

	}
    
    
////
//		Saves the order that apps should be displayed in in the Chooser to a Settings variable

    private static final
	void saveRingOrder()
	{
        // Format is "name:position" entries joined by ';', e.g. "apps.email:2;apps.sms:4"; the
        // last entry has no trailing ';'.
        String saveVar = "";
    
		int napps = sChooserRingApps.size();
        
		for (int i = 0; i < napps; i++)
		{   
			Bundle bundle = (Bundle) sChooserRingApps.elementAt(i);
            BundleData data = (BundleData)bundle.mRegistrarData;
            saveVar += bundle.getName();
            saveVar += ":" + data.mRingPosition;
            
            if (i != napps - 1)
            {
                saveVar += ";";
            }
        }
		
		Settings.setStringValue("chooser_app_order", saveVar);
	}

    private static final class BundleComparator
    implements Comparator
    {
        public final
        int compare(Object a, Object b)
        {
            int ap, bp;

            BundleData aBundleData = (BundleData)((Bundle)a).mRegistrarData;
            BundleData bBundleData = (BundleData)((Bundle)b).mRegistrarData;

            ap = aBundleData.mRingPosition;
            bp = bBundleData.mRingPosition;

            if (ap < bp)
            {
                return -1;
            }
            else if (ap > bp)
            {
                return 1;
            }
            else return 0;
        }
    }

    private static final BundleComparator sBundleComparator = new BundleComparator();

////
//		Reads saved ring order from a Settings variable
    
    private static final
    void loadRingOrder()
    {
        String loadVar = Settings.getStringValue("chooser_app_order");
    
        if (StringUtils.isEmpty(loadVar))
        {
            return;
        }

        StringTokenizer st = new StringTokenizer(loadVar, ";");
        int i = 0;
        
        while (st.hasMoreTokens()) 
        {
            String appSaveInfo = st.nextToken();
            // Takes the text after the last needed ':' by position of the first one, so names must
            // not contain ':'; a token with no ':' makes the name substring fail.
            String appPos = appSaveInfo.substring(appSaveInfo.indexOf(':') + 1);
            String appName = appSaveInfo.substring(0,appSaveInfo.indexOf(':'));
            Bundle appBundle = Bundle.findByName(appName);
           
            if (appBundle != null)
            {
                // Saved names that no longer match a loaded bundle are skipped, and such apps keep
                // their default positions.
                BundleData data = (BundleData)appBundle.mRegistrarData;
            
                if (appBundle.mRegistrarData != null)
                {
                    data.mRingPosition = Integer.parseInt(appPos);
                }
            }
        }            
        
        // Re-sorts after all positions are read, since stored values may not match the current
        // vector order.
        Collections.sort(sChooserRingApps,sBundleComparator);
    }
   
	private static final
	void updateChooserRingApps()
    {
		synchronized(sAppLock)
        {
            // reset our member variables
            sChooserRingApps.removeAllElements();
            sChooserRingGalleryCount = 0;
            sChooserRingBuiltinCount = 0;

            // insert the ring apps in ring-position order and count
            // the gallery and built-in apps
            int n = sApps.size();
            for (int i=0; i<n; i++)
            {
                Bundle bundle = (Bundle)sApps.elementAt(i);

                if (showAppInChooserRing(bundle))
                {
                    VectorUtils.insertSorted(
                        sChooserRingApps,
                        bundle,
                        sBundleComparator);
                }

                // Counts cover all of sApps, not only apps shown in the ring.
                if (isAppInGallery(bundle))
                {
                    sChooserRingGalleryCount++;
                }
                
                if (isAppBuiltin(bundle))
                {
                    sChooserRingBuiltinCount++;
                }
            }
		}
	}

	private static final
	void updateChooserMenuApps()
	{
		synchronized(sAppLock)
        {
			sChooserMenuApps.removeAllElements();
			
			int n = sApps.size();

	    	for (int i=0; i<n; i++)
            {
		    	Bundle bundle = (Bundle)sApps.elementAt(i);

				if (showAppInChooserMenu(bundle))
				{
					sChooserMenuApps.addElement(bundle);
				}
			}
		}
	}

    public static final
    Vector getChooserRingApps()
    {
        synchronized(sAppLock)
        {
            // The saved order is applied once, on the first request, and later changes only come
            // through swaps and rebuilds.
            if (sReadOrderSetting == true)
            {
                sReadOrderSetting = false;
                loadRingOrder();
            }
            
            // Callers get a copy so they can iterate without holding sAppLock.
            return (Vector)sChooserRingApps.clone();
        }
    }

    public static final
    void moveChooserRingApp(Bundle bundle)
    {
        synchronized(sAppLock)
        {
        }
    }
	
	public static final Vector getChooserMenuApps()
    {
        synchronized(sAppLock)
        {
            return (Vector)sChooserMenuApps.clone();
        }
    }

	public static final
	boolean chooserIsActive()
	{
		if( sChooserBundle == null )
            return false;
		return WindowManager.isApplicationActive( sChooserBundle.mApp );
	}


	public static final
	void showChooser( boolean useActiveApp )
	{
		// The launcher is looked up and started once; later calls reuse it and only play a sound.
		if( sChooserBundle == null ) {
      System.err.println("Launcher: FINDING");
			sChooserBundle = Bundle.findByClassName( "apps.launcher.Launcher" );
      if ( sChooserBundle == null ) {
      	System.err.println("Launcher: WHERE ARE YOU?!");
        return;
      }
      System.err.println("Launcher: START");
      Application.launchApp( sChooserBundle );
			updateChooserRingApps();
			updateChooserMenuApps();
			notifyChooserApps();
            sChooserBundle.sysSendEvent(
		    	new Event(SystemEventIds.CHOOSER_SELECT_DEFAULT_APP)
            );
		} else {
            Meta.play(1879048247);
		}
		
        if (useActiveApp)
        {
            sChooserBundle.sysSendEvent(
                new Event(SystemEventIds.CHOOSER_SELECT_DEFAULT_APP)
            );
        }

		// The current app must be suspended before the launcher resumes so that only one of them
		// is in the foreground.
		suspendCurrentApp();
		sChooserBundle.resume();

        TitleBar titleBar = TitleBar.getInstance();
        if (titleBar != null)
        {
            titleBar.show();
        }
	}

	public static final
	void showChooser()
	{
		showChooser( false );
	}

	public static final
	void showChooser(Bundle bundle)
	{
		showChooser( false );
        // Fails if the launcher could not be found, because sChooserBundle is then still null.
        sChooserBundle.sysSendEvent(
			new Event(SystemEventIds.CHOOSER_SELECT_APP, 0, 0, bundle)
		);	
	}

    public static final
    void showHintsWindow()
    {
        sChooserBundle.sysSendEvent(
            new Event(SystemEventIds.CHOOSER_SHOW_HINTS, 0, 0, null)
        );
    }
    


	public static final
	void quitApps()
	{
		int n = sApps.size();
		for (int i=0; i<n; i++)
        {
			Bundle bundle = (Bundle)sApps.elementAt(i);
			bundle.quitApp();
		}
	}

	public static final
	void completeIPC(IPCIncoming ipci)
	{
		if (ipci == null) return;
		ipci.complete();
	}

	
		///
		//	Supports the return-to-sender API.
		///
	public static final
	void completeIPCReturnToSender(IPCIncoming ipci)
	{
		if (ipci == null)
			return;
		ipci.completeReturnToSender();
	}

	public static final
	void bringToForeground( Bundle bundle )
	{
		bringToForeground( bundle, false );
	}

	public static final
	void bringToForeground( Bundle bundle, boolean forceViaEvent  )
	{
		// The app is relaunched and resumed only if it is not already frontmost, unless
		// forceViaEvent is set.
		if (forceViaEvent || bundle != currentBundle())
        {
			suspendCurrentApp();
			Application.launchApp( bundle );
			bundle.resume();
		}
	}

	public static final
	void bringToForeground( Application app )
	{
		bringToForeground( app.mBundle );
	}

    /**
     * Return the current active Bundle
     */
    public static final
    Bundle currentBundle()
    {
        Window w = Screen.getActiveAppWindow();
        if (w != null)
        {
            Application app = w.getApplication();
            if (app != null)
            {
                return app.mBundle;
            }
        }
        return null;
    }

	private static final
	void suspendCurrentApp()
	{
		Bundle currentBundle = currentBundle();

        // don't allow the sysapp bundle to be asked to suspend
		if (currentBundle != null && currentBundle != sSysBundle)
        {
			currentBundle.suspend();
		}
	}

    public static final
    void initializeSystemApp()
    {
        if (sSysBundle == null)
        {
            sSysBundle = new Bundle( "SysApp", "danger.system.SysApp" );
            Application.launchApp( sSysBundle );
            sSysBundle.resume();

            // Blocks the caller until isSysAppReady is called from the system app, checking every
            // 250 ms.
            while (!sSysAppReady)
            {
                try { Thread.sleep(250); } catch (InterruptedException ie) { }
            }

            // after the system app is ready, install it
            WindowManager.installSystemApp(sSysBundle.mApp);
        }
    }

    public static final
    void isSysAppReady()
    {
        sSysAppReady = true;
    }

	//========================================================================
	// Helpers
	//========================================================================
	public static final
	Bundle getLauncherBundle()
	{
		return sChooserBundle;
	}
	
	public static final
	Bundle getPhoneBundle()
	{
		if( sTelephoneBundle == null )
			sTelephoneBundle = Bundle.findByClassName( "apps.telephone.Telephone" );
		return sTelephoneBundle;
	}
	
	public static final
	Bundle getRegistrationBundle()
	{
		if( sRegistrationBundle == null )
			sRegistrationBundle = Bundle.findByClassName( "apps.registration.RegistrationApp" );
		return sRegistrationBundle;
	}

	public static final
	void prelaunchApps()
	{
		// Set first so that apps added from here on save the ring order.
		sPreLaunchDone = true;

        int n = sApps.size();
		for( int i=0; i<n; i++ )
        {
			Bundle bundle = (Bundle)sApps.elementAt( i );
			if( bundle.launchOnBoot() )
            {
				Application.launchApp( bundle );
				// Boot-launched apps start suspended so that none of them takes the foreground.
				bundle.suspend();
			}
		}
	}

    public static final
    Bundle getSysAppBundle()
    {
        return sSysBundle;
    }

	//========================================================================
	// Component version info
	//========================================================================
    // Fills in the given CV from the native component of the same name;
    // returns false if there is no such component.
  private static final native
  boolean findNativeComponentVersionByName(ComponentVersion cv);

    public static final
    ComponentVersion findComponentVersionByName(String name)
    {
        // the radio version comes from the phone interface
        if (name.equals("radio"))
        {
            return Hardware.getPhoneInterface().getRadioComponentVersion();
        }

        try
        {
          ComponentVersion cv = new ComponentVersion(name);

          if (findNativeComponentVersionByName(cv))
              return cv;
          else return null;
        }
        catch (Throwable t)
        {   // without native component info, only the OS components
            // get a CV, filled in with simulator defaults
            if ( ! name.equals("recovery") && ! name.equals("OS") &&
		         ! name.equals("library") &&  ! name.equals("poweranim") )
                return null;
							
            ComponentVersion cv = new ComponentVersion(name);

			cv.mOrigin = "simulator";
			// A missing simulator partner id, shown by a negative value, is set once to the
			// default and kept in settings.
			if ( (cv.mPubPartner = Settings.getSimulatorPartnerID()) < 0 ) {
				Settings.setSimulatorPartnerID(kDangerPartnerID);
				cv.mPubPartner = kDangerPartnerID;
			}

			if ( Screen.isColor() && name.equals("recovery") ) {
				cv.mPubMajor = 0x50001;
				cv.mPubMinor = 1;
			}
			
            return cv;
        }
    }


////
//		Fills out the name and version data for a vector of ComponentVersion instances, one for each native component
//		and one for each bundle.

    public static final
    ComponentVersion[] getComponentVersionList()
    {
		Vector v = new Vector();
		// "Java native" components
		ComponentVersion cv;

        cv = findComponentVersionByName("recovery");
		if (cv != null)
			v.addElement(cv);

        cv = findComponentVersionByName("OS");
		if (cv != null)
			v.addElement(cv);

        cv = findComponentVersionByName("radio");
		if (cv != null)
			v.addElement(cv);

		cv = findComponentVersionByName("poweranim");
		if (cv != null)
			v.addElement(cv);
		
		// included Bundles
		int n, i;

        synchronized(sAppLock)
        {
			n = sApps.size();
			ComponentVersion bundlecv;

			for (i = 0; i < n; i++)
			{
                Bundle bundle = (Bundle)sApps.elementAt(i);

				bundlecv = new ComponentVersion("");
				bundle.getComponentVersion(bundlecv);

				// we'll just ignore bundles that don't provide a name

				if (bundlecv.mName.equals(""))
				{
					System.err.println("!!! INVALID CV for bundle '" +
                                       bundle.getName() + '\'');
				}
				else
				{
					v.addElement(bundlecv);
				}
			}
		}

        n = v.size();
        ComponentVersion[] ret = new ComponentVersion[n];
        for (i = 0; i < ret.length; i++)
        {
            ret[i] = (ComponentVersion)v.elementAt(i);
        }
		
        return ret;
    }


	//========================================================================
	// Providers
	//========================================================================
    ////
    // struct IPCCompletionRecord
    // @struct IPCCompletionRecord
    // @desc  The calling app and completion event for a completion token.

    private static final class IPCCompletionRecord
    {
        Application callingApp;
        Event event;
    }

// struct IPCRegistryRecord
// @field Application app | the provider
// @field Listener listener | the provider's listener
// @field Dispatcher dispatcher | listener's dispatcher
// @field int what | the value set into the dispatched events
// @field String name | the provider's name
// @field int priority | the provider's priority
//
// @desc A single provider.


    private
    static final class IPCRegistryRecord
    {
        Application app;
        Listener listener;
        Dispatcher dispatcher;
        int what;
        String name;
        int priority;
    }

    /**
     * Register as a service provider for a particular component.  The component
     * may be anything expected to provide services used by other applications.
     * @param serviceName the name of the service that is being provided.
     * @param listener you listener for the requests
     * @param what the event value assigned to the event dispatched to the listener
     * when the service is requested
     * @return true for success
     */
    public static final
    boolean registerProvider(String serviceName, Listener listener, int what)
    {
        synchronized (sProviders)
        {
            IPCRegistryRecord irr = new IPCRegistryRecord();
            irr.app = Application.getCurrentApp();
            irr.listener = listener;
            irr.dispatcher = (listener == null) ? null : listener.getDispatcher();
            irr.what = what;
            irr.name = serviceName;
            irr.priority = 0;

            // Rejected before anything is stored, so a failed registration leaves sProviders
            // unchanged.
            if (irr.dispatcher == null || listener == null)
            {
                DEBUG.p(
                    "Registrar.RegisterProvider Listener is null or has " +
                    "a null dispatcher <" + irr.dispatcher + "> <" +
                    listener + ">"
                );
                return false;
            }
            Vector registry = (Vector) sProviders.get(serviceName);

            if (registry == null)
            {
                // no providers registered for this component yet
                registry = new Vector();
                sProviders.put(serviceName, registry);
            }
            // this guy goes first since more recently installed apps
            // over-ride older apps
            registry.insertElementAt(irr, 0);
        }
        return true;
    }

////
//		Used to change a provider's priority.

    public static final
    boolean changeProviderPriority(String serviceName, int priority)
    {
        synchronized (sProviders)
        {
            // locate our registry entry for this service
            Vector registry = (Vector) sProviders.get(serviceName);

            if (registry == null)
            {
                // there are no registered providers for this service yet
                DEBUG.p("Registrar.ChangeProviderPriority: no provider " +
                    "registered for " + serviceName);
                return false;
            }

            Application app = Application.getCurrentApp();

            // find the provider associated with this application
            int n = registry.size();
            int i = 0;
            boolean gutsy = false;
            for (i = 0; i < n; i++)
            {
                IPCRegistryRecord irr = (IPCRegistryRecord)registry.elementAt(i);
                // Only the first record of the current app is changed; if the app registered the
                // same service more than once, later records keep their old priority.
                if (irr.app == app)
                {
                    irr.priority = priority;
                    gutsy = true;
                    break;
                }
            }
            if (!gutsy)
            {
                DEBUG.p("Registrar.ChangeProviderPriority: " +
                    app.getClass().getName() +
                    " isn't registered as a provider for " + serviceName);
                return false;
            }
            return true;
        }
    }

    public static final
    void deregisterAllProviders()
    {
        Application app = Application.getCurrentApp();

        synchronized (sProviders)
        {
            /** outer loop finds vectors **/
            boolean killed = false;
            // Each pass removes at most one record and then restarts the enumeration, since
            // removing from the Hashtable or a vector mid-iteration would disturb it; passes
            // repeat until one finds nothing of this app's.
            do
            {
                Enumeration e = sProviders.elements();
                killed = false;

                while (e.hasMoreElements())
                {
                    Vector v = (Vector)e.nextElement();

                    int nelements = v.size();
                    for (int i=0; i<nelements; i++)
                    {
                        IPCRegistryRecord irr = (IPCRegistryRecord)v.elementAt(i);

                        if (irr.app == app)
                        {
                            System.err.println(app.getClass().getName() + ": " +
                                "deregistering '" + irr.name + '\'');
                            killed = true;
                            // drop the service entirely when its last provider goes
                            if (nelements == 1)
                            {
                                sProviders.remove(irr.name);
                            }
                            else
                            {
                                v.removeElementAt(i);
                            }
                            break;
                        }
                    }
                    if (killed)
                    {
                        break;
                    }
                }
            } while (killed);
        }
    }

    public static final
    void listAllProviders()
    {
        synchronized (sProviders)
        {
            Vector v;
            IPCRegistryRecord irr;
            Enumeration e = sProviders.elements();

            while (e.hasMoreElements())
            {
                v = (Vector)e.nextElement();

                int n = v.size();
                for (int i=0; i<n; i++)
                {
                    irr = (IPCRegistryRecord)v.elementAt(i);

                    System.err.println(irr.app.getClass().getName() + ":" +
                        " provides '" + irr.name + '\'' +
                        ((irr.priority == 0) ? "" : " priority " + irr.priority)
                    );
                }
            }
        }
    }

    // This method changes the priority of the current app's handler for a particular URL scheme.
    public static final void changeURLSchemeHandlerPriority(String urlScheme, int priority) {
      String serviceName = "url." + urlScheme;
      changeProviderPriority(serviceName, priority);
    }

    public static final
    boolean registerURLSchemeHandler(String urlScheme)
    {
        String serviceName = "url." + urlScheme;
        // The current app itself is the listener; what is -1 for URL scheme requests.
        return registerProvider(serviceName, Application.getCurrentApp(), -1);
    }

    public static final
    boolean serviceExists(String serviceName)
    {
        synchronized (sProviders)
        {
            // Gives true exactly when at least one provider vector is stored under the name;
            // deregisterAllProviders removes a vector when its last record goes, so a present key
            // always has a provider.
            return (1 - ((sProviders.get(serviceName) == null) ? 1 : 0) != 0)
                ? true
                : false;
        }
    }

    public static final
    int sendMessage(String serviceName, IPCMessage message, Event completionEvent)
    {
        IPCRegistryRecord irr = null;
        IPCCompletionRecord irc = null;

        // start by looking for the provider to determine the impending
        // destination for the event because if no provider is registered
        // for the specified component, then don't go into the trouble
        // of creating and registering a completion token, no?

        // this guy goes first since more recently installed apps
        // over-ride older apps

        synchronized (sProviders)
        {

            Vector v = (Vector)sProviders.get(serviceName);
            if (v == null)
            {
                System.err.println("Registrar: no service for '" +
                                   serviceName + "'!");
                // Zero means no service; real tokens start at 1 because the counter is
                // pre-incremented.
                return 0;
            }
            else
            {
                // determine who is the highest priority provider

                int n = v.size();
                for (int i=0; i<n; i++)
                {
                    IPCRegistryRecord record = (IPCRegistryRecord)v.elementAt(i);
                    if (irr == null)
                    {
                        irr = record;
                    }
                    else
                    {
                        // Strictly greater only, so on a tie the earlier record in the vector, the
                        // newer registration, is kept.
                        if (record.priority > irr.priority)
                        {
                            irr = record;
                        }
                    }
                }
            }
        }

        // as soon as a valid provider of the requested serviced is found
        // then immediately allocate the completion token, and anchor
        // the completion event with it
        irc = new IPCCompletionRecord();
        Bundle sBundle = null;
        int id;

        synchronized (sCompletions)
        {
            // completion tokens are sequential
            id = ++sMessageToken;
            irc.callingApp = Application.getCurrentApp();
            if ( irc.callingApp != null ) {
                sBundle = irc.callingApp.getBundle();
            }
            irc.event = completionEvent;
            if (completionEvent != null)
            {
                // The caller's completion event is changed to carry the message and the token, so
                // the receiver can match it to the request.
                completionEvent.argument = message;
                completionEvent.data = id;
            }

            // The record stays in the table until completeMessage removes it by this token.
            sCompletions.put((Object)new Integer(id), (Object)irc);
        }

        IPCIncoming incoming = new IPCIncoming(message, sBundle, id);

        Event event = new Event(
            irr.listener, Event.EVENT_MESSAGE, irr.what, 0, incoming
        );
        // The event goes out after both locks are released, so the provider's dispatcher never
        // runs while sProviders or sCompletions is held.
        irr.dispatcher.sendEvent(event);

        return id;
    }

    // delivers the completion event registered for the given token
    static final void completeMessage(int completionID)
    {
        IPCCompletionRecord irc = null;

        synchronized (sCompletions)
        {
            // Remove and look up in one step so a token completes at most once; a second or
            // unknown id finds null and does nothing.
            irc = (IPCCompletionRecord)sCompletions.remove((Object)new Integer(completionID));
        }

        // A sender with no current app or no completion event still gets a token, but nothing is
        // delivered when it completes.
        if (irc != null && irc.callingApp != null && irc.event != null)
        {
            irc.callingApp.sendEvent(irc.event);
        }
    }

    static final
    void cleanupAppForUnload(Bundle bundle)
    {
    }

    public static final
    void offerSystemUpgrade(IPCMessage message)
    {
        sChooserBundle.sysSendEvent(
            new Event(Event.EVENT_OFFER_SYSTEM_UPGRADE, 0, 0, message)
        );
    }

    private Registrar()
    {
    }

    private static final class BundleData
    {
        private static final int POSITION_BUILTIN_BASE = 0;
        private static final int POSITION_GALLERY_APP_BASE = 1000;
        private static final int POSITION_GALLERY_BASE = 2000;
        private static final int POSITION_TAIL = 65535;

        // next ring position handed out to a gallery app
        private static int sGalleryAppIndex = POSITION_GALLERY_APP_BASE;

        // built-in apps, in their default ring order
        private static String[] BUILTIN_APPS = {
            "apps.browser", "apps.im", "apps.email", "apps.telephone", "apps.sms",
            "apps.contacts", "apps.calendar", "apps.todo", "apps.notes", "apps.camera",
            "apps.rocks", "apps.uievolution.arcade"
        };

        boolean mIsInGallery;
        int mDefaultRingPosition;
        /**
         * Stays -1 only until the constructor assigns the default position.
         */
        int mRingPosition = -1;
        boolean mIsBuiltin;
        boolean mIsGallery;
        boolean mIsChooser;
        boolean mCanDiscard;
        boolean mShowInChooserMenu;

        private final
        int getDefaultRingPosition(Bundle bundle)
        {
            if (mIsInGallery)
            {
                // Each gallery bundle takes the next number and the counter never goes back, so
                // discarding and reinstalling apps keeps raising the default positions past 1000,
                // 1001, 1002 and so on.
                return sGalleryAppIndex++;
            }
            if (mIsGallery)
            {
                return POSITION_GALLERY_BASE;
            }
            String name = bundle.getName();
            for (int i = 0; i < BUILTIN_APPS.length; i++)
            {
                if (name.equals(BUILTIN_APPS[i]))
                {
                    // A built-in's default position is its index in BUILTIN_APPS, e.g.
                    // "apps.email" gets 2 and sorts before "apps.telephone" at 3.
                    return POSITION_BUILTIN_BASE + i;
                }
            }
            // Apps that are neither listed nor gallery sort after everything else in the ring.
            return POSITION_TAIL;
        }

        BundleData(Bundle bundle)
        {
            String name = bundle.getName();
            // Names starting with "pdm" count as gallery apps; only these get a sequential ring
            // position from 1000 up and only these may be discarded by the user.
            mIsInGallery = name.startsWith("pdm");
            mIsGallery = name.equals("apps.gallery");
            mIsChooser = name.equals("apps.launcher");
            // Must run after mIsInGallery and mIsGallery are set, because getDefaultRingPosition
            // reads both flags.
            mDefaultRingPosition = getDefaultRingPosition(bundle);
            mRingPosition = mDefaultRingPosition;
            // The range is inclusive of 1000, so the first gallery app, which gets position 1000,
            // is also counted as built-in; "apps.gallery" at 2000 and unlisted apps at 65535 are
            // not.
            mIsBuiltin = (mDefaultRingPosition >= POSITION_BUILTIN_BASE &&
                          mDefaultRingPosition <= POSITION_GALLERY_APP_BASE);
            mCanDiscard = mIsInGallery;
            mShowInChooserMenu = bundle.showInChooserMenu();
        }
    }
}
