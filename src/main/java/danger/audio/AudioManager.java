package danger.audio;

import danger.app.Event;
import danger.app.Listener;
import danger.util.DEBUG;
import danger.util.VectorUtils;

import java.util.Vector;

/**

    Class AudioManager manages sound output.  This includes DTMF tones, vibration,
    sequence and sample playing.
*/
public class AudioManager
{
	/** Durations in microseconds */
	public static final int NOW = 0;
    /**
     * Every time value in this class is in microseconds, so one second is 1,000,000, half a second
     * 500,000 and a quarter second 250,000.
     */
    public static final int ONE_SECOND = (1000*1000);
    public static final int HALF_SECOND = (ONE_SECOND / 2);
    public static final int QUARTER_SECOND = (ONE_SECOND / 4);
    /**
     * The division is exact: one eighth of a second is 125,000 microseconds.
     */
    public static final int EIGHTH_SECOND = (ONE_SECOND / 8);

    static final int UNKNOWN_SEQUENCE = 1;
    static final int UNKNOWN_SOUND = 2;
    static final int META = 3;

	private static AudioManagerImpl sImpl = null;
	
	public static void installImpl(AudioManagerImpl impl)
	{
		// The implementation is stored before the gallery and manager calls below run, so that
		// they can reach it through the static methods of this class.
		sImpl = impl;

        DEBUG.p("\nConfiguring Audio...\n");
        
		// The implementation is initialized before the tone, meta, volume and profile layers,
		// which are set up in that fixed order.
		sImpl.initialize();

		ToneGallery.initialize();
		Meta.initialize();
        VolumeManager.initialize();
		ProfileGallery.initialize();

        // A missing audio library only produces a log message; it does not stop the setup.
        if (!AudioManager.isBuiltIn())
        {
            DEBUG.p("NO AUDIO SUPPORT\n");
        }
        else
        {
            Profile profile = ProfileGallery.getCurrent();
            if (profile != null)
                DEBUG.p("\nAUDIO... OKAY. Using (" + profile.getName() + ") profile.\n");
            else
                DEBUG.p("\nAUDIO... OKAY. No profile selected.\n");
    
            DEBUG.p("AUDIO mixer is at "+ getMixerRate() + " kHz");
        }
	}


	/**
		Initialize the portions of the AudioManager layer found in the system application.
	*/
	public static void initializeFromSysApp()
	{
		ToneManager.initializeFromSysApp();
		ToneGallery.initializeFromSysApp();
		ProfileGallery.initializeFromSysApp();

		AudioServices.register();
	}

    /**
        Query whether the Audio Manager device driver exists and is currently active
        (not necessarily whether it is open).

        @return true if adc exists, false otherwise
    */
    public static boolean isActive ()
    {
    	// Before installImpl has been called, this and the other guarded queries return false or 0
    	// rather than failing.
    	return (sImpl != null) ? sImpl.isActive() : false;
    }

	/**
		Returns true if the audio library is built into the system

		@return true if the audio library is built into the system, false otherwise
	*/
	public static boolean isBuiltIn()
	{
    	return (sImpl != null) ? sImpl.isBuiltIn() : false;
	}


    /**
        Return the hardware mixer rate.

        @return hardware mixer rate, or 0 if no audio is installed
    */
    public static int getMixerRate()
    {
    	return  (sImpl != null) ? sImpl.getMixerRate() : 0;
    }


    /**
        Set the debug level.

        @param level  level to set, with 0 being the quietest
    */
    public static void setDebugLevel(int level)
    {
    	if (sImpl != null)
    		sImpl.setDebugLevel(level);
    }

    /**
        Return the current debug level.

        @return current debug level
    */
    public static int getDebugLevel()
    {
    	return  (sImpl != null) ? sImpl.getDebugLevel() : 0;
    }


    /**
        Vibrate the phone for a period of time, unless the volume of class 7 is off.
     
        @param seconds  how long to vibrate
    */
    public static void vibrate(int seconds)
    {
        // Vibration is skipped whenever volume class 7 is at 0. There is no null check here, so
        // this needs installImpl to have been called first.
        if (VolumeManager.getVolume(7) != 0)
        {
            sImpl.vibrate(seconds);
        }
    }


    /**
        Plays the characters in the string as DTMF tones in a sequence
    */
    public static void playDTMFToneStringAsync(String toneCodes, int onTime, int offTime, int route)
    {
    	if (sImpl != null)
    	{
    	    // A new thread is started for each call, so the caller returns before the tones
    	    // finish.
    	    PlayDTMFThread thread = new PlayDTMFThread(sImpl, toneCodes, onTime, offTime, route);
        	thread.start();
    	}
    }
    public static void playDTMFToneAsync(char toneCode, int onTime, int offTime, int route)
    {
    	playDTMFToneStringAsync(String.valueOf(toneCode), onTime, offTime, route);
    }



    /**
        @param toneCode code corresponding to a DTMF tone
    
        @param onTime_sec time on
        @param offTime_sec time off
        @param route audio route to be played
    */
    public static void playDTMFTone(char toneCode, int onTime_sec, int offTime_sec, int route)
    {
    	if (sImpl != null)
    	{
    		sImpl.playDTMFTone(toneCode, onTime_sec, offTime_sec, route);
    	}
    }
    public static void playDTMFToneString(String toneCodes, int onTime, int offTime, int route)
    {
    	if (sImpl != null)
    	{
    		sImpl.playDTMFToneString(toneCodes, onTime, offTime, route);
    	}
    }


    /**
        Sets the frequency of the tone played by testTone
    
        @param freq frequency value (in Hz)
	*/
    public static void testToneFrequency(int freq)
    {
		// There is no null check here, so this requires an installed implementation.
		sImpl.testToneFrequency(freq);
    }

    /**
        start / stop test tone (useful for measuring loudness with output meter)
    */
    public static void testTone(boolean onOrOff)
    {
		sImpl.testTone(onOrOff);
    }

	// Sequence player interface
    public static Sequence createSequence(boolean cacheSetting, int route)
    	throws AudioException
    {
    	// The route the caller passes goes to the implementation, while every returned sequence is
    	// set to volume class 1 and route bus 3. A null result is passed through without those
    	// settings.
    	Sequence seq = sImpl.createSequence(cacheSetting, route);
    	if (seq != null)
		    {
		    seq.setVolumeClass(1);
            seq.setRouteBus(3);
            }
    	return seq;
    }
    public static Sequence createSequence(boolean cacheSetting)
    	throws AudioException
    {
    	// The default route for sequences is 1; for sounds below it is 2.
    	return createSequence(cacheSetting, 1);
    }
    public static Sequence createSequence()
    	throws AudioException
    {
    	return createSequence(true, 1);
    }



	// Sound player interface.
    public static Sound createSound(boolean cacheSetting, int route)
    	throws AudioException
    {
    	// Every returned sound is set to volume class 1 and route bus 3, whatever route was asked
    	// for.
    	Sound snd = sImpl.createSound(cacheSetting, route);
    	if (snd != null)
		    {
		    snd.setVolumeClass(1);
            snd.setRouteBus(3);
            }
    	return snd;
    }
    public static Sound createSound(boolean cacheSetting)
    	throws AudioException
    {
    	return createSound(cacheSetting, 2);
    }
    public static Sound createSound()
    	throws AudioException
    {
    	return createSound(true, 2);
    }


	// Event handling
	public static void registerForAudioEvents(Listener id)
	{
		synchronized (sAudioEventListeners)
		{
			sAudioEventListeners.addElement(id);
		}
	}    
    	
	public static void unregisterForAudioEvents(Listener id)
	{
		synchronized (sAudioEventListeners)
		{
			// Listeners are removed by identity, going by the eq prefix, rather than by equality.
			VectorUtils.eqRemoveElement(sAudioEventListeners, id);
		}
	}

   /** Sends a copy of the event to each registered listener.
    
        @param event An audio event.
    */
    private final static void pDispatchAudioEvent(final Event event)
    {
    	Event eventToSend;
    	
    	Listener eventListener;
    	
        // Dispatch holds the listener lock for the whole loop, so registering or unregistering
        // waits until it ends.
        synchronized (sAudioEventListeners)
        {
        	int numListeners = sAudioEventListeners.size();
            for (int currentListener = 0; currentListener < numListeners; currentListener++)
            {
                eventListener = ((Listener) sAudioEventListeners.elementAt(currentListener));

                // Each listener gets its own copy of the event, since the copy's listener is
                // changed before it is sent.
                eventToSend = new Event(event);
                
                eventToSend.setListener(eventListener);
                eventToSend.sendToTarget();
            }
        }
    }


    /**
    	Handles an audio event: forwards it to the registered listeners and logs it.
 
    	@param event An audio event.
	*/
    public static void eventAudio(Event event)
    {
    	// Only events of type EVENT_AUDIO are handled; events of any other type are ignored.
    	if (event.type == Event.EVENT_AUDIO) // Tone engine notifications.
		{
			// Listeners are sent the event before it is logged, whatever its what code is.
			pDispatchAudioEvent(event);

			switch(event.what)
			{
				case -5:
					if (getDebugLevel() > 1)
						DEBUG.p("AUDIO::EVENT_AUDIO:WHAT_TONE_INSTALLED " + event.data + ' ' + event.argument);
					break;

				case -6:
					if (getDebugLevel() > 1)
						DEBUG.p("AUDIO::EVENT_AUDIO:WHAT_TONE_REMOVED " + event.data + ' ' + event.argument);
					break;

				case -1:
					if (getDebugLevel() > 1)
						DEBUG.p("AUDIO::EVENT_AUDIO:WHAT_SEQUENCE_STOPPED " + event.data);
					break;

				case -3:
					if (getDebugLevel() > 1)
						DEBUG.p("AUDIO::EVENT_AUDIO:WHAT_SEQUENCE_PURGED " + event.data);
					break;

				case -2:
					if (getDebugLevel() > 1)
						DEBUG.p("AUDIO::EVENT_AUDIO:WHAT_SOUND_STOPPED " + event.data);
					break;

				case -4:
					if (getDebugLevel() > 1)
						DEBUG.p("AUDIO::EVENT_AUDIO:WHAT_SOUND_PURGED " + event.data);
					break;

				default:
					break;
			}
		}
    }

    /* package */ static void setVolume(int volume, int volumeClass)
    {
        if (getDebugLevel() > 2)
        	DEBUG.p("AUDIO:setVolume class " + volumeClass + " to " + volume);
        sImpl.setVolume(volume, volumeClass);
    }
    
    /* package */ static int getVolume(int volumeClass)
    {
    	int volume = sImpl.getVolume(volumeClass);

        if (getDebugLevel() > 2)
        	DEBUG.p("AUDIO:getVolume class " + volumeClass + " is " + volume);
        	
        return volume;
    }

	static void stopAll(int volumeClass)
	{
		sImpl.stopAll(volumeClass);
	}

    // Time functions

    /**
        Return the current audio time in microseconds.
        
        @return the current audio time in microseconds.
    */
    public static int getTime()
    {
    	// The time is an int in microseconds, so it can only count about 2,147 seconds before it
    	// overflows.
    	return sImpl.getTime();
    }

    public static int getTimePlusQuarterSecond ()
    {
    	// These helpers return a time in the future for scheduling; the addition is not protected
    	// against int overflow.
    	return getTime() + QUARTER_SECOND;
    }
    public static int getTimePlusHalfSecond ()
    {
    	return getTime() + HALF_SECOND;
    }
    public static int getTimePlusOneSecond ()
    {
    	return getTime() + ONE_SECOND;
    }
    public static int getTimePlusEighthSecond ()
    {
    	return getTime() + EIGHTH_SECOND;
    }




		/**
			Loads the data as a Sequence or a Sound, depending on its format.
		*/
		public static Object load(byte[] inData)
		{
			Object result = null; // could be of type Sound or Sequence.
			
			// Types 1 and 2 load as a Sequence, and types 3 and 4 as a Sound. Any other type
			// returns null.
			int type = Format.determineType(inData);

			switch (type)
			{
				case 1:
				case 2:
					result = Sequence.load(inData);
					break;
	
				case 3:
				case 4:
					result = Sound.load(inData);
					break;
	
			}
			return result;
		}






		/**
			Plays the data as a Sequence or a Sound, depending on its format.
		*/
		public static Object play(byte[] inData)
		{
			Object result = null; // could be of type Sound or Sequence.
			
			int type = Format.determineType(inData);

			switch (type)
			{
				case 1:
				case 2:
					Sequence seq = Sequence.play(inData);
					if (seq != null)
						result = seq;
					break;
	
				case 3:
				case 4:
					Sound snd = Sound.play(inData);
					if (snd != null)
						result = snd;
					break;
		}
			return result;
		}


		/**
		 * A null handle, or an object that is neither a Sequence nor a Sound, is ignored.
		 */
		public static void stop(Object hdl)
		{
			if (hdl != null)
			{
				if (hdl instanceof Sequence)
				{
					Sequence seq = (Sequence)hdl;
					seq.destroy();
				}


				if (hdl instanceof Sound)
				{
					Sound snd = (Sound)hdl;
					snd.destroy();
				}
			}
		}

	
	
	
	/**
	 * This field is initialized when the class loads, so it exists before any listener is
	 * registered.
	 */
	private static Vector sAudioEventListeners = new Vector();
}
