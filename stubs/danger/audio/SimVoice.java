package danger.audio;

/**
 * The simulator's stand-in for one voice of the sound chip: the play state and position of a
 * sound or sequence, timed on the chip's clock. A voice plays its owner's length as many times
 * as the owner asks (or until stopped, while the owner loops); at the end it goes idle and the
 * chip sends the stopped event.
 */
class SimVoice
{
	/** what a voice needs to know of the sound or sequence it plays */
	interface Owner
	{
		/** length of one pass, in microseconds */
		long lengthUs();

		/** number of passes; 0 or less means until stopped */
		int passes();

		int getVolumeClass();

		/** text for the log */
		String describe();
	}

	private static final int IDLE = 0;
	private static final int PLAYING = 1;
	private static final int PAUSED = 2;

	SimVoice(SimAudioManager chip, Owner owner, int id, boolean isSound)
	{
		mChip = chip;
		mOwner = owner;
		mID = id;
		mIsSound = isSound;
	}

	Owner getOwner()
	{
		return mOwner;
	}

	synchronized void start()
	{
		mStartUs = mChip.timeUs() - mPositionUs;
		mPositionUs = 0;
		mState = PLAYING;
		mChip.addVoice(this);
		mChip.log("play " + mOwner.describe());
	}

	synchronized void stop()
	{
		if (mState != IDLE)
			end("stop");
	}

	synchronized void pause()
	{
		if (mState == PLAYING) {
			mPositionUs = mChip.timeUs() - mStartUs;
			mState = PAUSED;
		}
	}

	synchronized void resume()
	{
		if (mState == PAUSED) {
			mStartUs = mChip.timeUs() - mPositionUs;
			mPositionUs = 0;
			mState = PLAYING;
		}
	}

	/** stops the voice and frees it on the chip */
	void destroy()
	{
		stop();
		mChip.post(mIsSound ? SimAudioManager.WHAT_SOUND_PURGED : SimAudioManager.WHAT_SEQUENCE_PURGED, mID);
	}

	synchronized boolean isPaused()
	{
		return mState == PAUSED;
	}

	/** true when not playing or paused */
	synchronized boolean isDone()
	{
		update();
		return mState == IDLE;
	}

	/** position within the current pass, in microseconds */
	synchronized long getPositionUs()
	{
		update();
		long pos;
		if (mState == PLAYING)
			pos = mChip.timeUs() - mStartUs;
		else
			pos = mPositionUs;
		long length = mOwner.lengthUs();
		return (length > 0) ? pos % length : 0;
	}

	synchronized void setPositionUs(long us)
	{
		if (mState == PLAYING)
			mStartUs = mChip.timeUs() - us;
		else
			mPositionUs = us;
	}

	/** ends the voice once its passes have played */
	synchronized void update()
	{
		if (mState != PLAYING)
			return;
		int passes = mOwner.passes();
		if (passes <= 0)
			return;
		if (mChip.timeUs() - mStartUs >= mOwner.lengthUs() * passes)
			end("end");
	}

	/** makes the voice idle and sends the stopped event; the verb is for the log */
	private synchronized void end(String verb)
	{
		mState = IDLE;
		mPositionUs = 0;
		mChip.removeVoice(this);
		if (mChip.getDebugLevel() > 0)
			mChip.log(verb + " " + mOwner.describe());
		mChip.post(mIsSound ? SimAudioManager.WHAT_SOUND_STOPPED : SimAudioManager.WHAT_SEQUENCE_STOPPED, mID);
	}

	private final SimAudioManager mChip;
	private final Owner mOwner;
	private final int mID;
	private final boolean mIsSound;
	private int mState = IDLE;
	/** chip time at which position 0 of the first pass played */
	private long mStartUs;
	/** position while paused or idle */
	private long mPositionUs;
}
