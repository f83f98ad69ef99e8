package danger.audio;

import danger.app.Application;
import danger.app.Resource;
import danger.app.ResourceDatabase;

/**
 * Abstract sampled sound. The static helpers create one through AudioManager and return null when
 * loading fails or an AudioException is thrown.
 */
public abstract class Sound
	{
	public final static int MIN_SAMPLE_RATE		= 1;
	public final static int MAX_SAMPLE_RATE		= 48000;
	public static final int SAMPLE_RATE_8K 		= 8000;
	public static final int SAMPLE_RATE_11K 	= 11025;
	public static final int SAMPLE_RATE_22K 	= 22050;
	public static final int SAMPLE_RATE_44K 	= 44100;
	public static final int MIN_LOOP_SIZE 		= 20;
	
	// Static methods		
	
	/** Copy and load a sound. */
	public static Sound load(byte[] fileData)
		{
		Sound sound = null;
		try {
			// Only AudioException is caught here. Any other exception from creation or loading
			// reaches the caller.
			sound = AudioManager.createSound(true);	// but don't start it
			if(!sound.loadFromFile(fileData)) 
				{
				sound.destroy();
				sound = null;
				}
			}
		catch(AudioException e) 
			{ 
			sound = null;
			}
		return sound;
		}
				
	/** Load and play a sound. */
	public static Sound play(byte[] fileData)
		{
		Sound sound = load(fileData);
		// Loop count 0 and flags 6, so the buzzer and flasher follow their volume-class mute
		// state.
		if(sound != null) sound.start(0,6);
		return sound;
		}
	
	/** Load a sound resource and play it. */
	public static Sound play(int soundId)
		{	
		Sound sound = null;
		try {
			sound = AudioManager.createSound(true);	// but don't start it			
			if(sound.loadFromResource(soundId)) sound.start(0,6); 
			else 
				{
				sound.destroy();				
				sound = null;
				}
			}
		catch(AudioException e) 
			{	
			sound = null;
			}
		return sound;
		}	
		
	// Abstract methods
	public abstract int getUniqueID();
			
	public abstract void destroy();
		
	public abstract byte[] getData();	
	
	public abstract boolean loadFromFile(byte[] fileData);
		
	public boolean loadFromResource(int id) 				
		{ return loadFromResource(id,Application.getCurrentApp()); }
		
	public boolean loadFromResource(int id,Application app)
		{
		int size = 0;
		byte[] data;
		Resource res = null;
		
		// Resource type 3 is looked up in the application first and then in the system database.
		// An empty resource returns false.
		if(app != null) res = app.getResource(3,id);
		if(res == null) res = ResourceDatabase.getSysResource(3,id);
		if(res != null)
			{
			if(((size = res.getSize())) != 0)
				if((data = new byte[size]) != null)
					{
					res.getBytes(data,0,size);
					res = null;
					// Format detection is left to loadFromFile.
					return loadFromFile(data);
					}
			}
		return false;
		}
	
	public abstract boolean loadFromFrequency(int freqInHz,int timeInMS,int loopCount,int volume);
	
	public abstract boolean loadFromCustom8bit(byte[] array,int offset,int len,int rate,int loopCount);

	public abstract boolean loadFromCustom16bit(short[] array,int offset,int len,int rate,int loopCount);
		
	public abstract boolean setSampleLoopPoints(int start,int end);

	public abstract int getSampleStartLoopPoint();

	public abstract int getSampleEndLoopPoint();
	
	public abstract void setRouteBus(int busId);

	public abstract void setVolumeClass(int volClass);

	public abstract int getVolumeClass();
	
	public abstract void setVolume(int vol);
	
	public abstract int getVolume();

	public abstract void setPriority(int priority);
		
	public abstract int getPriority();	
		
	/** Get sample length in number of frames. */
	public abstract int getPlaybackLength();

	/** Get playback position in number of frames. */
	public abstract int getPlaybackPosition();
	
	public abstract void setPlaybackPosition(int frames);
			
	public int getMicrosecondLength() { return framesToMicroseconds(getPlaybackLength()); }
	
	public void setMicrosecondPosition(int us) { setPlaybackPosition(microsecondsToFrames(us)); }
		
	public int getMicrosecondPosition() { return framesToMicroseconds(getPlaybackPosition()); }
	
	/** Convert microseconds to frames, using the current rate. */
	public int microsecondsToFrames(int us) 
		{ return (int)((long)us * getRate() / 1000000); }
	
	/** Convert frames to microseconds. */
	public int framesToMicroseconds(int frames) 
		{ int rate = getRate();
		// Both conversions widen to long before multiplying. At 44100 Hz an int product would
		// overflow beyond about 48,695 us. A zero rate gives 0 here, and 44100 frames at 44100 Hz
		// gives 1,000,000 us.
		return (rate == 0) ? 0 : (int)((frames * 1000000L)/rate); 
		}
	
	/** Overall sound done. */
	public abstract boolean isDone();
	
	public abstract void setRate(int rate);
	
	public abstract int getRate();
		
	/** Start sound without setting buzzer and flasher. */
	public boolean start() { return start(0); }	
		
	/** Start sound. */
	public abstract boolean start(int loopCount);
	
	/** Start sound and set buzzer and flasher, as allowed by their volume classes and the flags. */
	public boolean start(int loopCount,int buzzFlash) 
		{	
		// Volume class 7 gates the buzzer and class 8 the flasher. Bits 2 and 4 of buzzFlash must
		// also be set.
		boolean buzz = !VolumeManager.isMuted(7);
		boolean flash = !VolumeManager.isMuted(8);
		
		if((buzzFlash & 2) == 0) buzz = false;
		if((buzzFlash & 4) == 0) flash = false;
			
		// The sound starts first, and the buzzer and flasher are set even when start returns
		// false. The result of start is returned unchanged.
		boolean req = start(loopCount);
		setBuzzFlash(buzz,flash);
		
		return req;
		}
			
	/** Stop sounding. */
	public abstract void stop();
	
	public abstract void setBuzzFlash(boolean buzz,boolean flash);
	
	/** Change volume from start volume to stop volume over timeMS. */
	public abstract void fadeFromToInTime(int fromVolume,int toVolume,int timeMS);
	
	/** Check to see if sound is completely loaded. */
	public abstract boolean isLoaded();
	
	/** Check if this Sound is paused. */
	public abstract boolean isPaused();

	/** Pause a Sound that is currently being played. */
	public abstract void pause();

	/** Resume a Sound that has been paused. */
	public abstract void resume();
	}
