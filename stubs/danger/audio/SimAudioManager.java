package danger.audio;

import danger.app.Event;
import danger.util.DEBUG;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The simulator's stand-in for the device's sound chip and its driver. It is silent: sounds and
 * sequences are loaded (their length read from the data), "play" for that long on the chip's
 * clock, report their state, and at their end (or when stopped) send the sound-stopped or
 * sequence-stopped audio event as the chip would. What it plays is logged.
 */
public class SimAudioManager extends AudioManagerImpl
{
	/** audio event codes (event type EVENT_AUDIO) */
	static final int WHAT_SEQUENCE_STOPPED = -1;
	static final int WHAT_SOUND_STOPPED = -2;
	static final int WHAT_SEQUENCE_PURGED = -3;
	static final int WHAT_SOUND_PURGED = -4;

	/** mixer rate in kHz, as AudioManager prints it */
	private static final int MIXER_RATE = 22;

	/** how often the chip looks for voices that have ended, in milliseconds */
	private static final int TICK_MS = 20;

	public SimAudioManager()
	{
	}

	public void initialize()
	{
		Thread chip = new Thread("SimAudioChip")
		{
			public void run()
			{
				runChip();
			}
		};
		chip.setDaemon(true);
		chip.start();
		log("silent sound chip ready");
	}

	/** active while a sound or sequence is playing or paused, which keeps the device awake */
	public boolean isActive()
	{
		return !mVoices.isEmpty();
	}

	public boolean isBuiltIn()
	{
		return true;
	}

	public int getMixerRate()
	{
		return MIXER_RATE;
	}

	public void setDebugLevel(int level)
	{
		mDebugLevel = level;
	}

	public int getDebugLevel()
	{
		return mDebugLevel;
	}

	/**
	 * Nothing vibrates in this stub; the seconds are only logged, while on the device the vibrator
	 * runs for that time.
	 */
	public void vibrate(int seconds)
	{
		log("vibrate " + seconds + " s");
	}

	/** the tone plays on the chip while the caller goes on */
	public void playDTMFTone(char toneCode, int onTime_sec, int offTime_sec, int route)
	{
		log("DTMF '" + toneCode + "' on " + onTime_sec + " off " + offTime_sec + " route " + route);
	}

	/** plays the tones one after another, returning when they are done */
	public void playDTMFToneString(String toneCodes, int onTime, int offTime, int route)
	{
		log("DTMF \"" + toneCodes + "\" on " + onTime + " ms off " + offTime + " ms route " + route);
		try {
			Thread.sleep((long) toneCodes.length() * (Math.max(onTime, 0) + Math.max(offTime, 0)));
		} catch (InterruptedException e) {
		}
	}

	public void testToneFrequency(int freq)
	{
		mTestToneFrequency = freq;
		if (mTestToneOn)
			log("test tone at " + freq + " Hz");
	}

	public void testTone(boolean onOrOff)
	{
		mTestToneOn = onOrOff;
		log("test tone " + (onOrOff ? "on at " + mTestToneFrequency + " Hz" : "off"));
	}

	public Sequence createSequence(boolean cacheSetting, int route)
		throws AudioException
	{
		SimSequence seq = new SimSequence(this, nextID());
		seq.setRouteBus(route);
		return seq;
	}

	public Sound createSound(boolean cacheSetting, int route)
		throws AudioException
	{
		SimSound snd = new SimSound(this, nextID());
		snd.setRouteBus(route);
		return snd;
	}

	void stopAll(int volumeClass)
	{
		SimVoice[] voices = voices();
		for (int i = 0; i < voices.length; i++)
			if (voices[i].getOwner().getVolumeClass() == volumeClass)
				voices[i].stop();
	}

	void setVolume(int volume, int volumeClass)
	{
		mVolumes.put(Integer.valueOf(volumeClass), Integer.valueOf(volume));
	}

	int getVolume(int volumeClass)
	{
		Integer volume = mVolumes.get(Integer.valueOf(volumeClass));
		return (volume != null) ? volume.intValue() : 100;
	}

	/** chip time in microseconds; wraps as an int does */
	public int getTime()
	{
		return (int) timeUs();
	}

	////////////////////////////////////////////////////////////////////
	// the chip

	long timeUs()
	{
		return (System.nanoTime() - mStartNanos) / 1000;
	}

	void log(String s)
	{
		DEBUG.p("AUDIO-SIM: " + s);
	}

	/** voices that are playing or paused */
	void addVoice(SimVoice voice)
	{
		synchronized (mVoices) {
			if (!mVoices.contains(voice))
				mVoices.addElement(voice);
		}
		// the chip waits without a time limit while no voice plays
		synchronized (mEvents) {
			mEvents.notify();
		}
	}

	void removeVoice(SimVoice voice)
	{
		mVoices.removeElement(voice);
	}

	/** queues an audio event; the chip's thread sends it */
	void post(int what, int id)
	{
		synchronized (mEvents) {
			mEvents.addElement(new Event(Event.EVENT_AUDIO, what, id));
			mEvents.notify();
		}
	}

	private SimVoice[] voices()
	{
		synchronized (mVoices) {
			SimVoice[] voices = new SimVoice[mVoices.size()];
			mVoices.copyInto(voices);
			return voices;
		}
	}

	private synchronized int nextID()
	{
		return ++mLastID;
	}

	private void runChip()
	{
		while (true) {
			SimVoice[] voices = voices();
			for (int i = 0; i < voices.length; i++) {
				try {
					voices[i].update();
				} catch (RuntimeException e) {
					log("voice update failed: " + e);
				}
			}

			Event event = null;
			synchronized (mEvents) {
				if (mEvents.isEmpty()) {
					try {
						mEvents.wait(mVoices.isEmpty() ? 0 : TICK_MS);
					} catch (InterruptedException e) {
					}
				}
				if (!mEvents.isEmpty()) {
					event = mEvents.elementAt(0);
					mEvents.removeElementAt(0);
				}
			}
			if (event != null) {
				try {
					AudioManager.eventAudio(event);
				} catch (RuntimeException e) {
					log("audio event " + event.what + " failed: " + e);
				}
			}
		}
	}

	private final long mStartNanos = System.nanoTime();
	private final Vector<SimVoice> mVoices = new Vector<SimVoice>();
	private final Vector<Event> mEvents = new Vector<Event>();
	private final Hashtable<Integer, Integer> mVolumes = new Hashtable<Integer, Integer>();
	private int mLastID;
	private int mDebugLevel;
	private int mTestToneFrequency = 1000;
	private boolean mTestToneOn;
}
