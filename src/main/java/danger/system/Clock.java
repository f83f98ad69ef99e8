package danger.system;

import danger.app.Event;
import danger.app.Listener;
import danger.app.ResourceDatabase;
import danger.app.SystemEventIds;
import danger.internal.Date;
import danger.util.format.DateFormat;

import java.util.Vector;

/**
 * Clock
 *
 * The system-wide clock utility.
 * 
 */
public class Clock {
    /**
     * sLock guards the listener list and sTimeString.
     */
    private static Object sLock = new Object();
    private static Object sDateLock = new Object();
    private static Vector sListeners = new Vector();
    private static String sTimeString;              // memoized time; see update()

    /**
     * RegisterListener
     *
     * @param listener The object to receive an event whenever the time
     *                 is updated.
     *
     */
    public static void RegisterListener(Listener listener) {
        synchronized (sLock) {
            sListeners.addElement(listener);
        }
    }

    /**
     * getTimeString
     *
     * Gets the System time formated according to the system time format string using
     * <code>danger.util.format.DateFormat.withFormat</code>.
     *
     * @see danger.util.format.DateFormat#withFormat
     */
    public static String getTimeString() {
        // Double-checked so the common case reads without locking; the string is built only once
        // until update() runs.
        if (sTimeString == null) {
            synchronized (sLock) {
                if (sTimeString == null) {
                    updateTimeString();
                }
            }
        }
        return sTimeString;
    }

    /**
     * update
     *
     * Update the time and send an event to every registered clock-listener.
     *
     */
    public static void update() {
        // The string is rebuilt before the listeners are notified, so each one reads the new time.
        synchronized (sLock) {

            // update the global time
            updateTimeString();

            // say something if anything is listening
            Listener listener;
            int num_listeners = sListeners.size();
            for (int i = 0; i < num_listeners; i++) {
                listener = (Listener) sListeners.elementAt(i);
                new Event(listener, SystemEventIds.CLOCK_TIME_STRING_CHANGED).sendToTarget();
            }
        }
    }

    /**
     * Updates the default <code>timeString</code>.
     */
    private final static void updateTimeString() {
        String timeString = ResourceDatabase.getSysString(-2052);
        Date date;
        // Date creation is serialized on its own lock.
        synchronized (sDateLock) {
            date = new Date();
        }
        sTimeString = DateFormat.withFormat(timeString, date);
    }

    // prevent instantiation
    private Clock() {}
}
