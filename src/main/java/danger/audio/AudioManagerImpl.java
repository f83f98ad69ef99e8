package danger.audio;

/* package to prevent outside access */
abstract class AudioManagerImpl
{

	/////////////////////////////////////////////////////////////////////////////////
	// Access to manager services - manage sounds and sequences loaded in the system.
	/////////////////////////////////////////////////////////////////////////////////

	public abstract void initialize();

    /**
        Query whether the Audio Manager device driver exists and is currently active
        (not necessarily whether it is open).

        @return true if adc exists, false otherwise
    */
    public abstract boolean isActive ();

	/**
		Returns true if the audio library is built into the system

		@return true if the audio library is built into the system, false otherwise
	*/
	public abstract boolean isBuiltIn();


    /**
        Return the hardware mixer rate.

        @return hardware mixer rate
    */
    public abstract int getMixerRate();


    /**
        Set the debug level.

        @param level  level to set, with 0 being the quietest
    */
    public abstract void setDebugLevel(int level);

    /**
        Return the current debug level.

        @return current debug level
    */
    public abstract int getDebugLevel();


    /**
        Vibrate the phone for a period of time.
     
        @param seconds  how long to vibrate
    */
    public abstract void vibrate(int seconds);



    /**
        @param toneCode code corresponding to a DTMF tone
    
        @param onTime_sec time on
        @param offTime_sec time off
        @param route audio route to be played
    */
    public abstract void playDTMFTone(char toneCode, int onTime_sec, int offTime_sec, int route);
    /**
     * The times of this string variant are passed through unchanged from the AudioManager overload
     * of the same name.
     */
    public abstract void playDTMFToneString(String toneCodes, int onTime, int offTime, int route);


    /**
        Sets the frequency of the tone played by testTone
    
        @param freq frequency value (in Hz)
	*/
    public abstract void testToneFrequency(int freq);
    
    /**
        start / stop test tone (useful for measuring loudness with output meter)
    */
    public abstract void testTone(boolean onOrOff);


    /**
     * The route is passed through from AudioManager, which then sets the volume class and route
     * bus on any non-null result.
     */
    public abstract Sequence createSequence(boolean cacheSetting, int route)
    	throws AudioException;
    public abstract Sound createSound(boolean cacheSetting, int route)
    	throws AudioException;

	// Internal volume control
	abstract void stopAll(int volumeClass);
    /**
     * These methods are package-private, so volume control is reached only through AudioManager
     * and the classes in this package.
     */
    abstract void setVolume(int volume, int volumeClass);
    /**
     * AudioManager returns this value unchanged, apart from logging it at debug level 3 and above.
     */
    abstract int getVolume(int volumeClass);

	// Time functions

    /**
        Return the current audio time in microseconds.
        
        @return the current audio time in microseconds.
    */
    public abstract int getTime();
}
