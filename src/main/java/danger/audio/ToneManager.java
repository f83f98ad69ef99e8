package danger.audio;

import danger.app.Dispatcher;
import danger.app.Event;
import danger.app.Listener;
import danger.app.Timer;
import danger.util.DEBUG;

import java.util.Vector;

/** 
    manages the playing tones
**/

class ToneManager extends Listener
{
    /// the events that we can recognize
    private static final int EVENT_LOAD_AND_START = 1000;
    private static final int EVENT_START = 1001;
    private static final int EVENT_STOP = 1002;
    private static final int EVENT_DESTROY = 1003;
    private static final int EVENT_TONE_CALLBACK = 2000;

    /// the (singleton) dispatcher that we use to process notes
    static Dispatcher sDispatcher;

    /// a list of all the tones we are playing, in order of play
    static Vector sTonesPlayed;

    /// the timer we use, folks
    static Timer sTimer;
    /**
     * All tone work runs on this thread through the dispatcher, so sTonesPlayed is changed only
     * here, except in stop().
     */
    static Thread sThread;
    static ToneManager sMe;
    
    /**
        creates a ToneManager if there isn't one already 
    **/
    public static void initializeFromSysApp()
    {
        DEBUG.p("AUDIO:ToneManager.Initialize");
        // The constructor sets sDispatcher, so a second call makes no new manager, thread or
        // vector.
        if (sDispatcher == null)
        {
            sMe = new ToneManager();
        }
    }

    /**
        Adds the note to the dispatch pool, loads it and starts playing it

        @param addPlayThis the Tone to play
    **/
    public static void add(Tone addPlayThis)
    {
        // Every public call wraps the tone in a new ControlTone and posts an event. Calls before
        // initialization or with null are dropped.
        if ((addPlayThis != null) && (sDispatcher != null))
            sDispatcher.sendEvent(
                new Event(
                    EVENT_LOAD_AND_START, 0, 0, 
                    new ControlTone(addPlayThis)));
    }

    /**
        'Frees' the lights and speakers, and dereferences the tone

        @param removeThisTone this tone will be removed from memory
    **/
    public static void destroy(Tone removeThisTone)
    {
        if ((removeThisTone != null) && (sDispatcher != null))
            sDispatcher.sendEvent(
                    new Event(EVENT_DESTROY, 0, 0, 
                    new ControlTone(removeThisTone)));
    }

    /**
        Plays the tone that you wanted to play on the tune collection

        @param playThis the Tone to play
    **/
    public static void start(Tone playThis)
    {
        // must be added to another quickie event that 
        // doesn't dereference the 'playThis' param, until this is 
        // processed.
        if (playThis != null && sDispatcher != null)
        {
            sDispatcher.sendEvent (
                new Event (EVENT_START, 0, 0, new ControlTone (playThis)));
        }
    }
    
    /**
        Silences a sound or buzzing or flashing light

        @param stopThis Tone that is being played
    **/
    public static void stop(Tone stopThis)
    {
        // must be added to another quickie event that 
        // doesn't dereference the 'stopThis' param, until this is processed.
        if (stopThis != null && sDispatcher != null)
        {
            sDispatcher.sendEvent (
                new Event (EVENT_STOP, 0, 0, new ControlTone (stopThis)));
        }
    }

    /** Stops all the tones playing **/
    public static void stop()
    {
        // Runs on the caller's thread, not the dispatcher, and needs initialization first or
        // sTonesPlayed is null. A mute undone by an unmutable tone is restored here.
        synchronized (sTonesPlayed)
        {
        int size = sTonesPlayed.size();
        int i;
        for (i = 0; i < size; i++)
        {
            ControlTone toneToStop = 
                (ControlTone) sTonesPlayed.elementAt(i);
            toneToStop.mTone.stop();
            restoreMute(toneToStop);
        }
        sTonesPlayed.setSize(0);
        }
    }

    /** Mutes again what an unmutable tone unmuted to play; true if the tone had done so. */
    private static boolean restoreMute(ControlTone tone)
    {
        if (!tone.mMuteAfterPlay)
            return false;
        tone.mMuteAfterPlay = false;
        // we might have been muted already 
        // by another tone 
        if (!VolumeManager.isMuted(0))
        {
            VolumeManager.mute(0);
        }
        return true;
    }
    
    /** starts the interval timer for tone processing updates **/
    private static final void pStartTimer()
    {
        if (ToneManager.sTimer == null) 
        {
            // A repeating 300 ms timer delivers the tick events that clean up finished tones.
            ToneManager.sTimer = new Timer(300, true, ToneManager.sMe);
        }

        if (ToneManager.sTimer != null)
        {
            ToneManager.sTimer.start();
        }
    }

    /** stops the interval timer for tone processing updates **/
    private static final void pStopTimer()
    {
        if (ToneManager.sTimer != null)
        {
            ToneManager.sTimer.stop();
        }
    }

    public static void displayState()
    {
        // firstElement throws if no tone is playing.
        ControlTone toneToDisplay = 
            (ControlTone) sTonesPlayed.firstElement();
        DEBUG.p("ControlTone.mMuteAfterPlay " +
            (toneToDisplay.mMuteAfterPlay ? "TRUE" : "FALSE"));
        toneToDisplay.mTone.displayState();
    }

    public boolean receiveEvent(Event e)
    {
        ControlTone src;
        switch(e.type)
        {
            // timer tick: if there is a tone playing, we are interested in its state
            case Event.EVENT_TIMER:
                // dispose of old tones flagged DONE
                synchronized (ToneManager.sTonesPlayed)
                {
                int size = ToneManager.sTonesPlayed.size();
                if (size != 0)
                {
                    Tools.debugPrint(0, 
                        "AUDIO:ToneManager Vector size: " + size);
                    int i;
                    // Walks from the end so removeElementAt does not shift entries still to be
                    // visited.
                    for(i = size-1; i >= 0; i--)
                    {
                        ControlTone tone = (ControlTone) 
                            ToneManager.sTonesPlayed.elementAt(i);
                        if(tone.mTone.isDone())
                        {
                            ToneManager.sTonesPlayed.removeElementAt(i);
                            if(restoreMute(tone))
                            {
                                Tools.debugPrint(0, 
                                    "AUDIO::mute, tone done");
                            }
                            // pStop runs on a done tone too, to release what it held.
                            tone.mTone.pStop();
                        }
                        else
                        {
                            Tools.debugPrint(0, 
                                "AUDIO::tone still playing...");
                        }
                    }
                }
                else
                {
                    // nothing left to track, stop the timer
                    pStopTimer();
                }
                }
                return true;

            case EVENT_LOAD_AND_START:
                src = (ControlTone) e.argument;
                // A nonzero load result means failure and the tone is not started. On success it
                // falls through to EVENT_START.
                if (src != null && src.mTone.load(true) != 0)
                {
                    Tools.debugPrint(0, 
                        "AUDIO::Tone failed to load");
                    return true;
                }
                // loaded, go on and start it

            case EVENT_START:
                src = (ControlTone) e.argument;
                if (src != null)
                {
                    boolean cantPlay = false;
                    // Cleared first so a reused ControlTone does not mute after play unless this
                    // start unmuted.
                    src.mMuteAfterPlay = false;
                    int toneClass = src.mTone.getToneClass();
                    // must first check to see if muted
                    if (VolumeManager.isMuted(0))
                    {
                        // check to see if tone demands on
                        if ((toneClass & ToneClass.UNMUTABLE)
                            != ToneClass.NONE)
                        {
                            VolumeManager.unmute(0);
                            Tools.debugPrint(0, 
                                "AUDIO::unmute because tone demands it");
                            // only mute on STOP if by this object
                            src.mMuteAfterPlay = true;
                        }
                        // a muted tone still plays if it buzzes or flashes
                        else if (!src.mTone.hasBuzzer() && !src.mTone.hasFlasher())
                        {
                            // A tone with buzzer or flasher still starts while muted.
                            cantPlay = true;
                        }
                    }
                    if(!cantPlay)
                    {
                        src.mTone.pStart();

                        // track the tone so the timer can clean it up when done
                        ToneManager.sTonesPlayed.addElement(src);
                        ToneManager.pStartTimer();
                        Tools.debugPrint(0, 
                            "AUDIO::Load and play tone");
                    }
                }
                return true;

            case EVENT_STOP:
                src = (ControlTone) e.argument;
                if (src != null)
                {
                    // removeElement finds the ControlTone by equals. Each call wraps the tone in a
                    // new ControlTone, so this depends on how ControlTone compares.
                    ToneManager.sTonesPlayed.removeElement(src);
                    src.mTone.pStop();
                }
                // Stop and destroy return false while start returns true.
                break;

            case EVENT_DESTROY:
                src = (ControlTone) e.argument;
                if (src != null)
                {
                    ToneManager.sTonesPlayed.removeElement(src);
                    src.mTone.pDestroy();
                }
                break;
        } // end switch event
        return false;
    }
 
    private ToneManager()
    {
        // The dispatcher must exist before the thread starts it, and sDispatcher being set marks
        // the manager as initialized.
        ToneManager.sDispatcher = new Dispatcher();
        ToneManager.sDispatcher.setDefaultListener(this);

        ToneManager.sTonesPlayed = new Vector();

        ToneManager.sThread = new Thread (
            ToneManager.sDispatcher, "ToneManager");
        ToneManager.sThread.start();
    }
};
