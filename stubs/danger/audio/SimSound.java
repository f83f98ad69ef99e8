package danger.audio;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * The simulator's stand-in for a sampled sound on the device's sound chip. WAV and AIFF data are
 * read with javax.sound.sampled for their rate and length; nothing is heard. While loop points
 * are set (end after start) the sound loops until stopped; otherwise it plays once plus the
 * loop count it was started (or built) with.
 */
class SimSound extends Sound implements SimVoice.Owner
{
	SimSound(SimAudioManager chip, int id)
	{
		mChip = chip;
		mID = id;
		mVoice = new SimVoice(chip, this, id, true);
	}

	public int getUniqueID()
	{
		return mID;
	}

	public void destroy()
	{
		mVoice.destroy();
		mLoaded = false;
	}

	public byte[] getData()
	{
		return mData;
	}

	public boolean loadFromFile(byte[] fileData)
	{
		try {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(fileData));
			int rate = (int) format.getFormat().getSampleRate();
			int frames = format.getFrameLength();
			if (frames == AudioSystem.NOT_SPECIFIED) {
				int frameSize = format.getFormat().getFrameSize();
				int bytes = format.getByteLength();
				frames = (frameSize > 0 && bytes > 0) ? bytes / frameSize : 0;
			}
			mData = fileData;
			mKind = format.getType().toString();
			return loaded(rate, frames, 0);
		} catch (Exception e) {
			mChip.log("sound #" + mID + " cannot be read: " + e);
			return false;
		}
	}

	public boolean loadFromFrequency(int freqInHz, int timeInMS, int loopCount, int volume)
	{
		mData = null;
		mKind = freqInHz + " Hz";
		setVolume(volume);
		return loaded(SAMPLE_RATE_8K, (int) ((long) timeInMS * SAMPLE_RATE_8K / 1000), loopCount);
	}

	public boolean loadFromCustom8bit(byte[] array, int offset, int len, int rate, int loopCount)
	{
		mData = new byte[len];
		System.arraycopy(array, offset, mData, 0, len);
		mKind = "8-bit samples";
		return loaded(rate, len, loopCount);
	}

	public boolean loadFromCustom16bit(short[] array, int offset, int len, int rate, int loopCount)
	{
		mData = new byte[len * 2];
		for (int i = 0; i < len; i++) {
			mData[i * 2] = (byte) array[offset + i];
			mData[i * 2 + 1] = (byte) (array[offset + i] >> 8);
		}
		mKind = "16-bit samples";
		return loaded(rate, len, loopCount);
	}

	private boolean loaded(int rate, int frames, int loopCount)
	{
		mRate = rate;
		mFrames = frames;
		mLoadLoops = loopCount;
		mLoopStart = 0;
		mLoopEnd = 0;
		mLoaded = true;
		return true;
	}

	public boolean setSampleLoopPoints(int start, int end)
	{
		mLoopStart = start;
		mLoopEnd = end;
		return true;
	}

	public int getSampleStartLoopPoint()
	{
		return mLoopStart;
	}

	public int getSampleEndLoopPoint()
	{
		return mLoopEnd;
	}

	public void setRouteBus(int busId)
	{
		mRouteBus = busId;
	}

	public void setVolumeClass(int volClass)
	{
		mVolumeClass = volClass;
	}

	public int getVolumeClass()
	{
		return mVolumeClass;
	}

	public void setVolume(int vol)
	{
		mVolume = vol;
	}

	public int getVolume()
	{
		return mVolume;
	}

	public void setPriority(int priority)
	{
		mPriority = priority;
	}

	public int getPriority()
	{
		return mPriority;
	}

	public int getPlaybackLength()
	{
		return mFrames;
	}

	public int getPlaybackPosition()
	{
		return microsecondsToFrames((int) mVoice.getPositionUs());
	}

	public void setPlaybackPosition(int frames)
	{
		mVoice.setPositionUs(framesToMicroseconds(frames));
	}

	public boolean isDone()
	{
		return mVoice.isDone();
	}

	public void setRate(int rate)
	{
		mRate = rate;
	}

	public int getRate()
	{
		return mRate;
	}

	public boolean start(int loopCount)
	{
		if (!mLoaded)
			return false;
		mStartLoops = loopCount;
		mVoice.start();
		return true;
	}

	public void stop()
	{
		mVoice.stop();
	}

	public void setBuzzFlash(boolean buzz, boolean flash)
	{
		if (buzz != mBuzz || flash != mFlash)
			mChip.log("sound #" + mID + " buzzer " + (buzz ? "on" : "off") + ", flasher " + (flash ? "on" : "off"));
		mBuzz = buzz;
		mFlash = flash;
	}

	/**
	 * The volume jumps to toVolume at once in this stub, ignoring fromVolume and timeMS, unlike
	 * the device, which fades over timeMS.
	 */
	public void fadeFromToInTime(int fromVolume, int toVolume, int timeMS)
	{
		mVolume = toVolume;
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public boolean isPaused()
	{
		return mVoice.isPaused();
	}

	public void pause()
	{
		mVoice.pause();
	}

	public void resume()
	{
		mVoice.resume();
	}

	// SimVoice.Owner

	public long lengthUs()
	{
		return (mRate > 0) ? (long) mFrames * 1000000L / mRate : 0;
	}

	public int passes()
	{
		if (mLoopEnd > mLoopStart)
			return 0;
		return 1 + Math.max(mStartLoops, 0) + Math.max(mLoadLoops, 0);
	}

	public String describe()
	{
		return "sound #" + mID + " (" + mKind + ", " + (lengthUs() / 1000) + " ms"
			+ (passes() <= 0 ? ", looping" : passes() > 1 ? ", " + passes() + " times" : "")
			+ ", class " + mVolumeClass + ", volume " + mVolume + ", bus " + mRouteBus + ')';
	}

	private final SimAudioManager mChip;
	private final int mID;
	private final SimVoice mVoice;
	private byte[] mData;
	private String mKind = "empty";
	private boolean mLoaded;
	private int mRate;
	private int mFrames;
	private int mLoadLoops;
	private int mStartLoops;
	private int mLoopStart;
	private int mLoopEnd;
	private int mRouteBus;
	private int mVolumeClass;
	private int mVolume = 100;
	private int mPriority;
	private boolean mBuzz;
	private boolean mFlash;
}
