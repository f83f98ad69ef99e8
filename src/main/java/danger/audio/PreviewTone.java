/*
 * Plays one ringtone preview at a time on its own dispatcher thread, and notifies the caller's
 * active window when the preview ends. The static play and stop methods only post START and STOP
 * events. receiveEvent handles those events, plus audio events, under sLock, and keeps the current
 * tone and its callback event in static fields. The first play call creates the single instance,
 * and its constructor starts that thread.
 */
package danger.audio;

import danger.app.Dispatcher;
import danger.app.Event;
import danger.app.Listener;
import danger.ui.Screen;
import danger.ui.Window;

public class PreviewTone extends Listener
{ 
    /*
    Play modes
    LOOP_OFF : force Off
    LOOP_ON  : force On
    LOOP_DEFAULT : tone's default (same as no loop arg)
    LOOP_IF_FOREGROUND : loop only if the previewed tone is of a foreground class
    */

    public interface Loop 
    {
        final static int LOOP_OFF 	 		= 0;
        final static int LOOP_ON		= 1;
        final static int LOOP_DEFAULT		= 2;
        final static int LOOP_IF_FOREGROUND	= 3;
    };

    /**
     * Event types posted to the preview dispatcher.
     */
    static final int START = 1000;
    static final int STOP  = 1001;

    static Dispatcher sDispatcher;
    /**
     * Held by receiveEvent; the static getters read the fields without it.
     */
    static Object sLock = new Object();
	
    static Tone sPreviewTone;
    static Event sPreviewCallBackEvent;
    static Thread sThread;
    static PreviewTone sMe;

    public static void play(RingToneObject object, Event cb)
    {
        PreviewTone.play(object, cb, Loop.LOOP_DEFAULT);
    }

    /**
     * A null object sends nothing, though the instance is still created on the first call.
     */
    public static void play(RingToneObject object, Event cb, int aLoop) 
    {   
        if (sDispatcher == null) {
            sMe = new PreviewTone();
        }

        if (object != null && sDispatcher != null) {
            sDispatcher.sendEvent(new Event(START, 0, 0, new PreviewToneObject(object, cb, aLoop)));
        }
    }

    public static void stop()
    {
        if (sDispatcher != null) {
            sDispatcher.sendEvent(new Event(STOP));
        }
    }

    public static Tone getPreviewingRingTone()
    {
        if (sPreviewTone != null)
            return sPreviewTone;
        else
            return null;
    }

    public static boolean isPreviewingRingTone()
    {
        // True only while a preview tone exists and has not finished.
        if (sPreviewTone != null && !sPreviewTone.isDone()) 
            return true;
        else 
            return false;
    }

    /**
     * The callback goes to whichever app window is active when the preview ends. It is cleared
     * even when no window is active, so it is sent at most once.
     */
    private final static void doCallback()
    {
        if (sPreviewCallBackEvent != null) {
            Window w = Screen.getActiveAppWindow();
            if (w != null) 
                w.getListener().sendEvent(sPreviewCallBackEvent);

            sPreviewCallBackEvent = null;
        }
    }

    public boolean receiveEvent(Event e)
    {
        synchronized (sLock) {
            switch (e.type) {
            case (START) :
                {
                    PreviewToneObject o = (PreviewToneObject)e.argument;
                    // Replacing a preview destroys the old tone without sending its callback; the
                    // stored callback is replaced only when the new tone is found.
                    if (sPreviewTone != null) 
                        sPreviewTone.destroy();

                    sPreviewTone = ToneGallery.getToneFromID(o.mObject.getID());

                    if (sPreviewTone != null) {
                        switch (o.mLoop) {
                        case (Loop.LOOP_OFF) :
                            sPreviewTone.setLoop(false);
                            break;
                        case (Loop.LOOP_ON) :
                            sPreviewTone.setLoop(true);
                            break;
                        case (Loop.LOOP_DEFAULT) :
                            sPreviewTone.setLoop(sPreviewTone.getDefaultLoop());
                            break;

                            // loop if Foreground
                        case (Loop.LOOP_IF_FOREGROUND) :
                            // Loops when class bit 1 or bit 8 is set; otherwise the tone's loop
                            // setting is left untouched.
                            if ((sPreviewTone.getToneClass() & 1) != 0 ||
                                (sPreviewTone.getToneClass() & 8) != 0)
                                sPreviewTone.setLoop(true);
                            break;
                        default :
                            break;
                        }
                        // Plays at volume -1 with the object's filter flags.
                        sPreviewTone.play(-1, o.mObject.getFilterFlags());
						
                        sPreviewCallBackEvent = o.mCallback;
						
                        // Registering lets the finish events for this tone reach receiveEvent.
                        AudioManager.registerForAudioEvents(sMe);
                    }
                    break;
                }
            case (STOP) :
                {
                    // Unregisters even when nothing is playing.
                    AudioManager.unregisterForAudioEvents(sMe);
                    if (sPreviewTone != null) {
                        sPreviewTone.destroy();
                        sPreviewTone = null;
                        doCallback();
                    }
                    sPreviewTone = null;
                    break;
                }
            // audio event: the previewed tone has finished or was interrupted
            case (-18) :
                if (sPreviewTone != null) {
                    switch (e.what) {
                    case (-2) :
                    case (-1) :
                        // Only an event carrying the current tone's runtime id ends the preview,
                        // so events from other tones are ignored.
                        if (e.data == sPreviewTone.getRuntimeID()) {
                            sPreviewTone.destroy();
                            sPreviewTone = null;
                            doCallback();
                        }
                        break;
                    default :
                        break;
                    }
                }
            default :
                break;
            }
        }
        return true;
    }
	
    /**
     * Sets sDispatcher, which play checks to decide whether the instance exists; the started
     * thread delivers every event to receiveEvent.
     */
    private PreviewTone()
    {
        sDispatcher = new Dispatcher();
        sDispatcher.setDefaultListener(this);

        sThread = new Thread(sDispatcher, "PreviewTone");
        sThread.start();
    }
}
