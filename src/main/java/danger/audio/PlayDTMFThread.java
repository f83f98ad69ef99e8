/*
 * A thread that plays a string of DTMF tones through AudioManager.playDTMFToneString, off the
 * caller's thread, using the signal length, gap and volume captured at construction.
 */
package danger.audio;

class PlayDTMFThread extends Thread
{
    private String		mTones;
    private int			mSignalLengthInMS;
    private int			mGapBetweenSignalInMS;
    private int			mVolume;
	
    private AudioManagerImpl mImp;
	
    public void run()
    {
        AudioManager.playDTMFToneString(mTones, mSignalLengthInMS, mGapBetweenSignalInMS, mVolume);
    }
	
    PlayDTMFThread(AudioManagerImpl imp, String tones, int signalLengthInMS, int gapBetweenSignalInMS, int volume)
    {
        mImp = imp;
        mTones = tones;
        mSignalLengthInMS = signalLengthInMS;
        mGapBetweenSignalInMS = gapBetweenSignalInMS;
        mVolume = volume;
    }
}
