/*
 * Singleton that holds the keyguard background and phone splash screen bitmaps and a list of
 * appearance listeners. instance() creates the one object lazily under a static lock, and the
 * listener methods share mListeners, locking it for each whole scan.
 */
package danger.ui;

import danger.app.Listener;

import java.util.Vector;

class AppearanceManager
{
    public static AppearanceManager instance()
    {
        // The check and the creation happen under one lock, so two threads calling at once still
        // get a single instance.
        synchronized( sSingleton )
        {
            if( sInstance == null )
            {
                sInstance = new AppearanceManager();
            }
        }
        return sInstance;
    }

    // AppearanceManager holds appearance graphics such as the
    // keyGuard background bitmap and the phone splash screen,
    // and keeps a list of listeners for appearance changes.
    //
    public void installTheme( byte[] themeBuff )
    {
        // not implemented
    }

    public boolean installWallpaper( )
    {
        // not implemented
        return true;
    }

    public boolean installKeyGuardBackground( )
    {
        // not implemented
        return true;
    }

    public Bitmap getKeyGuardBackground()
    {
        return mKeyGuardBackground;
    }

    public Bitmap getPhoneSplashScreen()
    {
        return mPhoneSplashScreen;
    }

    public void registerListener( Listener l )
    {
        if(l == null)
            return;

        // The duplicate scan and the add run under one lock, so two threads registering the same
        // listener cannot both add it.
        synchronized( mListeners )
        {
            int         i;
            boolean     dup     = false;

            // Listeners are compared by reference (==), not equals(), and the scan stops at the
            // first match.
            for (i = 0, dup = false; (i < mListeners.size()) && !dup; i++)
            {
                Listener        li;

                li = (Listener)mListeners.elementAt(i);
                if(li == l)
                    dup = true;
            }

            if(!dup)
                mListeners.addElement(l);
        }
    }

    public void deregisterListener( Listener l )
    {
        if(l == null)
            return;

        synchronized( mListeners )
        {
            int         i;

            // registerListener keeps out duplicates, so removing the first match removes the
            // listener entirely.
            for (i = 0; (i < mListeners.size()); i++)
            {
                Listener        li;

                li = (Listener)mListeners.elementAt(i);
                if(li == l)
                {
                    mListeners.removeElementAt(i);
                    break;
                }
            }
        }
    }


    // walks the listeners; no message is sent yet
    private final void         broadcastAppearanceChange( int what )
    {
        int             i;

        synchronized( mListeners )
        {
            for (i = 0; (i < mListeners.size()); i++)
            {
                Listener    l;
                l = (Listener)mListeners.elementAt(i);
            }
        }
    }

    private AppearanceManager()
    {
        mListeners              = new Vector();
    }

    private Vector              mListeners;
    private Vector              mWallpapers;
    private int                 mCurrentWallpaper;
    private Bitmap              mKeyGuardBackground;
    private Bitmap              mPhoneSplashScreen;

    /**
     * This must be declared before sInstance: static fields initialize in order, and instance()
     * would otherwise lock on a null sSingleton and throw NullPointerException.
     */
    private static Object       sSingleton          = new Object(); // singleton lock
    private static AppearanceManager sInstance      = instance();
}
