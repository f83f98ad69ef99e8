package danger.ui;

import danger.app.Application;
import danger.app.Event;
import danger.app.Listener;
import danger.app.SystemEventIds;
import danger.app.Timer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds all pending-icon state in static tables guarded by one lock; every method that touches the
 * tables or the visible counts synchronizes on sLock.
 */
final class PendingIconManager {

    /**
        Pending icons can be up to 20x11, but aren't necessarily that big.
     */
    public static final int INDICATOR_ICON_WIDTH = 20;
    public static final int INDICATOR_ICON_HEIGHT = 11;

    // Number of visible icons. Useful for indicator UI updating.
    private static int[] sVisibleIconCount = new int[2];  

    // While a visible pending item has a sound, this cycles through
    // each pending item one at a time.
    private static Cycler sCycler = new Cycler();

    // When it's time to flash the next pending item, this holds the new
    // index into the pending icon array.
    private static int sCurrentStackedIndex = 0;

    /**
     * Not read or written by any method here.
     */
    private static Point sLargestBitmapSize = new Point();

    /**
        Callers which have registered to listen to global changes.
     */
    private static Vector sListeners = new Vector();

    /**
        Array of indicator tables, indexed by their type, each containing
        the registered indicators keyed by their id.
     */
    private static Hashtable[] sIndicators = new Hashtable[2];

    /**
        System global lock.
     */
    private static Object sLock = sCycler;

    /**
        Add the passed listener to the list of players to be notified
        when a pending icon visibility changes.
     */
    static final void registerListener( Listener listener )
    {
        synchronized ( sLock ) {
            sListeners.addElement( listener );
        }
    }

    /**
        Check to see if the passed icon is too big to place in the indicator.
     */
    private static final boolean isIndicatorIconValid( Bitmap bitmap )
    {
        // Both limits are inclusive: a 20x11 bitmap passes, a 21x11 or 20x12 one throws in the
        // caller.
        return bitmap.getWidth() <= INDICATOR_ICON_WIDTH && bitmap.getHeight() <= INDICATOR_ICON_HEIGHT;
    }

    /**
        Register the passed icon with the system as a pending item.
     */
    static final void registerIcon( int type, String id, Bitmap icon, Bitmap iconInChooser )
    {
        // Both bitmaps are checked before the table is touched, so an oversized icon leaves no
        // partial registration.
        synchronized ( sLock ) {
            /**
                Make sure our icon is small enough.
             */
            if ( !isIndicatorIconValid( icon ) ) {
                throw new UIException( "Bitmap size must be 20x11 or smaller." );
            } else if ( !isIndicatorIconValid( iconInChooser ) ) {
                throw new UIException( "Bitmap size must be 20x11 or smaller." );
            }

            /**
                Make sure this indicator table has been allocated; if
                it has not, we haven't yet seen a registerIcon call on
                this table, so we need to initialize it.
             */
            if ( sIndicators[type] == null ) {
                // A fresh table is empty, so the duplicate check is only needed on the else
                // branch.
                sIndicators[type] = new Hashtable();
            /**
                Make sure this pending icon isn't already registered.
             */
            } else if ( sIndicators[type].get( id ) != null ) {
                // Ids are unique per type only; the same id may be registered once under each
                // type.
                throw new UIException( "Pending icon '" + id + "' already registered." );
            }
            /**
                If it's not registered, go ahead and register it.
             */
            Indicator indicator = new Indicator( id, icon, iconInChooser, Application.getCurrentApp() );
            // The owning application is recorded so deregisterAllIcons can remove exactly this
            // app's indicators.
            sIndicators[type].put( id, indicator );
        }
    }

    /**
     * Removes every indicator, of both types, that was registered by the current application;
     * other apps' indicators stay.
     */
    static final void deregisterAllIcons()
    {
        synchronized ( sLock ) {
            Application progenitor = Application.getCurrentApp();
            for ( int type = 0; type < 2; type++ ) {
                if ( sIndicators[type] == null )
                    continue;
                Enumeration iter = sIndicators[type].elements();
                while ( iter.hasMoreElements() ) {
                    Indicator indicator = (Indicator)iter.nextElement();
                    // Removal happens while the Hashtable is being enumerated; Hashtable's
                    // elements() enumeration is not fail-fast, so no
                    // ConcurrentModificationException is raised.
                    if ( indicator.mApp == progenitor )
                        sIndicators[type].remove( indicator.mKey );
                }
            }
            for ( int type = 0; type < 2; type++ )
                sVisibleIconCount[type] = computeVisibleIndicatorCount( type );
            sCurrentStackedIndex = 0;
            notifyIndicatorsChanged();
            if ( !hasVisibleSoundIndicator() )
                sCycler.stop();
        }
    }

    /**
        Return the registered indicator count.
     */
    private static final int indicatorCount( int type )
    {
        synchronized ( sLock ) {
            // Throws NullPointerException if nothing of this type has been registered yet.
            return sIndicators[type].size();
        }
    }

    /**
        Mark a pending icon as being visible. The icon must have been
        registered already with the registerIcon() call.
     */
    static final void setIconVisible( int type, String id, boolean visible, boolean withSound )
    {
        synchronized ( sLock ) {
            // Unlike changePendingIcon, there is no null check on the table, so an unregistered
            // type raises NullPointerException instead of UIException.
            Indicator indicator = (Indicator)sIndicators[type].get( id );

            /**
                Make sure the icon they are trying to show has been
                registered with us.
             */
            if ( indicator == null ) {
                throw new UIException( "No such pending icon '" + id + '\'' );
            }

            /**
                Record the new state and notify our listeners.
             */
            indicator.mVisible = visible;
            indicator.mWithSound = withSound;
            // The count is recomputed by full scan rather than adjusted, so repeating a show or
            // hide call cannot drift it.
            sVisibleIconCount[type] = computeVisibleIndicatorCount( type );
            // The stacked cycle restarts at the first icon whenever visibility changes, so the
            // modulo in getCycleIndex starts from a known position.
            sCurrentStackedIndex = 0;
            notifyIndicatorsChanged();

            // The sound check spans both types, so the ring keeps running while any visible sound
            // icon remains of either type.
            if ( hasVisibleSoundIndicator() ) {
                sCycler.start();
            } else {
                sCycler.stop();
            }
        }
    }

    /**
     * Replaces the bitmaps of an existing indicator without changing its visibility or sound
     * flags.
     */
    public static final void changePendingIcon( int type, String id, Bitmap icon, Bitmap iconInChooser )
    {
        synchronized ( sLock ) {
            /**
                Make sure our icon is small enough.
             */
            if ( !isIndicatorIconValid( icon ) ) {
                throw new UIException( "Bitmap size must be 20x11 or smaller." );
            } else if ( !isIndicatorIconValid( iconInChooser ) ) {
                throw new UIException( "Bitmap size must be 20x11 or smaller." );
            }

            /**
                If this indicator table hasn't been allocated, no icon
                of this type has been registered.
             */
            if ( sIndicators[type] == null ) {
                throw new UIException( "No such pending icon '" + id + '\'' );
            }

            /**
                Make sure this pending icon is registered.
             */
            Indicator indicator = (Indicator)sIndicators[type].get( id );
            if ( indicator == null ) {
                throw new UIException( "No such pending icon '" + id + '\'' );
            }
            indicator.mIcon = icon;
            indicator.mIconInChooser = iconInChooser;
            notifyIndicatorsChanged();
        }
    }

    /**
        Notify the indicators that something changed internally with
        the set.
     */
    private static final void notifyIndicatorsChanged()
    {
        synchronized ( sLock ) {
            for ( int i = 0, len = sListeners.size(); i < len; i++ ) {
                Listener listener = (Listener)sListeners.elementAt( i );
                // One event per listener; the listener's receiveEvent decides what PENDING_ICON_MANAGER_INDICATORS_CHANGED means
                // (PendingStatusView re-reads its cached icons).
                Event event = new Event( listener, SystemEventIds.PENDING_ICON_MANAGER_INDICATORS_CHANGED );
                event.sendToTarget();
            }
        }
    }

    /**
        Notify the indicators that the current stacked bitmap index has
        changed.
     */
    private static final void notifyBitmapFlashIndexChanged()
    {
        synchronized ( sLock ) {
            for ( int i = 0, len = sListeners.size(); i < len; i++ ) {
                Listener listener = (Listener)sListeners.elementAt( i );
                // PENDING_ICON_MANAGER_BITMAP_FLASH_INDEX_CHANGED only signals that the cycle index advanced; listeners re-read
                // getCycleIndex rather than the icon set.
                Event event = new Event( listener, SystemEventIds.PENDING_ICON_MANAGER_BITMAP_FLASH_INDEX_CHANGED );
                event.sendToTarget();
            }
        }
    }                                                                                         

    /**
        Return the number of indicators that are currently marked as
        visible.
     */
    private static final int computeVisibleIndicatorCount( int type )
    {
        synchronized ( sLock ) {
            if ( sIndicators[type] == null )
                return 0;
            int count = 0;
            for ( Enumeration iter = sIndicators[type].elements(); iter.hasMoreElements(); ) {
                if ( ((Indicator)iter.nextElement()).mVisible )
                    count += 1;
            }
            return count;
        }
    }

    /**
        Return true if there is at least one visible indicator which has
        a sound associated with it.
     */
    private static final boolean hasVisibleSoundIndicator()
    {
        synchronized ( sLock ) {
            for ( int type = 0; type < 2; type++ ) {
                if ( sIndicators[type] == null )
                    continue;
                for ( Enumeration iter = sIndicators[type].elements(); iter.hasMoreElements(); ) {
                    Indicator indicator = (Indicator)iter.nextElement();
                    if ( indicator.mVisible && indicator.mWithSound )
                        return true;
                }
            }
            return false;
        }
    }

    /**
        Accumulate and return the currently visible indicator bitmaps.
        Since this is an involved step, the indicator view caches the
        result.
     */
    static final Bitmap[] getVisibleIcons( int type, boolean inChooser )
    {
        synchronized ( sLock ) {
            // Relies on the cached count matching the number of visible indicators; the array is
            // filled in Hashtable enumeration order, not registration order.
            int count = sVisibleIconCount[type];
            // Callers get null, not an empty array, when nothing is visible.
            if ( count == 0 )
                return null;
            Bitmap[] bitmaps = new Bitmap[count];
            int dst = 0;
            for ( Enumeration iter = sIndicators[type].elements(); iter.hasMoreElements(); ) {
                Indicator indicator = (Indicator)iter.nextElement();
                if ( indicator.mVisible )
                    bitmaps[dst++] = inChooser ? indicator.mIconInChooser : indicator.mIcon;
            }
            return bitmaps;
        }
    }

    /**
        Return the index into the indicator bitmap array that should be
        displayed if the indicators are drawn PendingStatusView.LAYOUT_STACKED.
     */
    static final int getCycleIndex( int type )
    {
        synchronized ( sLock ) {
            int index = 0;
            if ( sVisibleIconCount[type] != 0 )
                index = sCurrentStackedIndex % sVisibleIconCount[type];
            return index;
        }
    }

    /**
        Prevent 'new' calls.
     */
    private PendingIconManager()
    {
    }

    private final static class Indicator {
        String mKey;          // Key used to identify this indicator.
        boolean mVisible;     // Determines if this icon is visible.
        boolean mWithSound;   // Labeled as a sound indicator.
        Bitmap mIcon;         // Icon shown on the indicator.
        Bitmap mIconInChooser;// Icon shown in the chooser.
        Application mApp;         // Indicator's progenitor.

        Indicator( String key, Bitmap icon, Bitmap iconInChooser, Application app )
        {
            mKey = key;
            mIcon = icon;
            mIconInChooser = iconInChooser;
            mApp = app;
        }
    }

    /**
        A listener which gets control of a 1-second timer.
     */
    private final static class Cycler extends Listener {
        Timer mTimer;

        /**
            Allocate and configure a new timer to generate a TIME
            event every second.
         */
        Cycler()
        {
            // Repeating 1000 ms timer delivering events to this listener.
            mTimer = new Timer( 1000, true, this );
        }

        final void start()
        {
            mTimer.start();
            NotificationManager.startPendingRing( 1 );
        }

        final void stop()
        {
            mTimer.stop();
            NotificationManager.stopPendingRing( 1 );
            // Runs with the caller's lock held when reached from setIconVisible.
            sCurrentStackedIndex = 0;
        }

        /**
            The current set of stacked indicators and their clocking is 
            managed by this routine
         */
        public final boolean receiveEvent( Event event )
        {
            switch ( event.type ) {
            case Event.EVENT_TIMER:
                // Notify the indicators to change their display
                synchronized ( sLock ) {
                    // Advanced once per tick; each view wraps it to its own visible count.
                    sCurrentStackedIndex++;
                    notifyBitmapFlashIndexChanged();
                }
                return true;
            default:
                return false;
            }
        }
    }
}
