package danger.audio;

import danger.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.util.BitSet;
import java.util.Hashtable;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Track;

/**
 * The simulator's stand-in for a sequence on the device's sound chip. MIDI files are read with
 * javax.sound.midi for their length and title, text and SMS ringtones by SimRingtones; an RMF
 * file is timed by the MIDI file inside it, or plays NOMINAL_RMF_US when none can be read.
 * Nothing is heard: MIDI messages sent to the sequence only update the channel state it reports.
 */
class SimSequence extends Sequence implements SimVoice.Owner
{
	/** playing time of an RMF file whose music cannot be read */
	private static final long NOMINAL_RMF_US = 2000000L;

	private static final int CHANNELS = 16;
	private static final int META_TRACK_NAME = 3;

	SimSequence(SimAudioManager chip, int id)
	{
		mChip = chip;
		mID = id;
		mVoice = new SimVoice(chip, this, id, false);
		for (int c = 0; c < CHANNELS; c++) {
			mPitchBendMSB[c] = 0x40;
			mControls[c][VOLUME] = 127;
		}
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

	public String getTitle()
	{
		return mTitle;
	}

	public byte[] getData()
	{
		return mData;
	}

	public int getType()
	{
		return mType;
	}

	public boolean loadFromMidi(byte[] fileData)
	{
		if (!readMidi(fileData, 0))
			return false;
		return loaded(Format.Type.MIDI, fileData, mLengthUs, mTitle);
	}

	public boolean loadFromRmf(byte[] fileData)
	{
		// the music of an RMF file is often a plain MIDI file inside it
		for (int at = 0; at + 4 <= fileData.length; at++) {
			if (fileData[at] == 'M' && fileData[at + 1] == 'T' && fileData[at + 2] == 'h' && fileData[at + 3] == 'd'
					&& readMidi(fileData, at))
				return loaded(Format.Type.RMF, fileData, mLengthUs, mTitle);
		}
		return loaded(Format.Type.RMF, fileData, NOMINAL_RMF_US, null);
	}

	public boolean loadFromRtx(String fileName)
	{
		SimRingtones.Result r = SimRingtones.readText(fileName);
		if (r == null)
			return false;
		return loaded(Format.Type.RTX, fileName.getBytes(), r.lengthUs, r.title);
	}

	public boolean loadFromRingtone(String fileName)
	{
		byte[] data = StringUtils.hexStringToBytes(fileName);
		SimRingtones.Result r = SimRingtones.readSMS(data);
		if (r == null)
			return false;
		return loaded(Format.Type.RTX, data, r.lengthUs, r.title);
	}

	private boolean readMidi(byte[] data, int offset)
	{
		try {
			javax.sound.midi.Sequence midi = MidiSystem.getSequence(
				new ByteArrayInputStream(data, offset, data.length - offset));
			mLengthUs = midi.getMicrosecondLength();
			mTitle = null;
			Track[] tracks = midi.getTracks();
			if (tracks.length > 0) {
				for (int i = 0; i < tracks[0].size() && mTitle == null; i++) {
					MidiEvent event = tracks[0].get(i);
					if (event.getMessage() instanceof MetaMessage) {
						MetaMessage meta = (MetaMessage) event.getMessage();
						if (meta.getType() == META_TRACK_NAME)
							mTitle = new String(meta.getData(), "ISO-8859-1").trim();
					}
				}
			}
			return true;
		} catch (Exception e) {
			mChip.log("sequence #" + mID + " cannot be read: " + e);
			return false;
		}
	}

	private boolean loaded(int type, byte[] data, long lengthUs, String title)
	{
		mType = type;
		mData = data;
		mLengthUs = lengthUs;
		mTitle = title;
		mLoaded = true;
		return true;
	}

	public void start()
	{
		if (mLoaded)
			mVoice.start();
	}

	public void stop()
	{
		mVoice.stop();
	}

	/**
	 * The volume jumps to toVol at once in this stub, ignoring fromVolume and timeMS, unlike the
	 * device, which fades over timeMS.
	 */
	public void fadeFromToInTime(int fromVolume, int toVol, int timeMS)
	{
		mVolume = toVol;
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public boolean isDone()
	{
		return mVoice.isDone();
	}

	public boolean areMidiEventsPending()
	{
		return !mVoice.isDone();
	}

	public void setMasterTempo(int tempo)
	{
		mTempo = tempo;
	}

	public int getMasterTempo()
	{
		return mTempo;
	}

	public void muteTrack(byte track)
	{
		mMutedTracks.set(track & 0xFF);
	}

	public void unmuteTrack(byte track)
	{
		mMutedTracks.clear(track & 0xFF);
	}

	public void getTrackMuteStatus(boolean[] mute)
	{
		for (int i = 0; i < mute.length; i++)
			mute[i] = mMutedTracks.get(i);
	}

	public void soloTrack(byte track)
	{
		mSoloTracks.set(track & 0xFF);
	}

	public void unSoloTrack(byte track)
	{
		mSoloTracks.clear(track & 0xFF);
	}

	public void getSoloTrackStatus(boolean[] solo)
	{
		for (int i = 0; i < solo.length; i++)
			solo[i] = mSoloTracks.get(i);
	}

	public int getMicrosecondLength()
	{
		return (int) mLengthUs;
	}

	public void setMicrosecondPosition(int us)
	{
		mVoice.setPositionUs(us);
	}

	public int getMicrosecondPosition()
	{
		return (int) mVoice.getPositionUs();
	}

	public void pause()
	{
		mVoice.pause();
	}

	public void resume()
	{
		mVoice.resume();
	}

	public void setRouteBus(int bus)
	{
		mRouteBus = bus;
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

	public boolean isPaused()
	{
		return mVoice.isPaused();
	}

	public void setLoops(int loops)
	{
		mLoops = loops;
	}

	public int getLoops()
	{
		return mLoops;
	}

	public int getTranspose()
	{
		return mTranspose;
	}

	public void setTranspose(int transposeShift)
	{
		mTranspose = transposeShift;
	}

	public void allowChannelTranspose(byte channel, boolean allow)
	{
		if (allow)
			mNoTranspose.clear(channel & 0xFF);
		else
			mNoTranspose.set(channel & 0xFF);
	}

	public boolean doesChannelAllowTranspose(byte channel)
	{
		return !mNoTranspose.get(channel & 0xFF);
	}

	public void muteChannel(byte channel)
	{
		mMutedChannels.set(channel & 0xFF);
	}

	public void unmuteChannel(byte channel)
	{
		mMutedChannels.clear(channel & 0xFF);
	}

	public void getChannelMuteStatus(boolean[] mute)
	{
		for (int i = 0; i < mute.length; i++)
			mute[i] = mMutedChannels.get(i);
	}

	public void soloChannel(byte channel)
	{
		mSoloChannels.set(channel & 0xFF);
	}

	public void unSoloChannel(byte channel)
	{
		mSoloChannels.clear(channel & 0xFF);
	}

	public void getChannelSoloStatus(boolean[] solo)
	{
		for (int i = 0; i < solo.length; i++)
			solo[i] = mSoloChannels.get(i);
	}

	public boolean loadInstrument(int number)
	{
		mInstruments.put(Integer.valueOf(number), Boolean.TRUE);
		return true;
	}

	public boolean unloadInstrument(int number)
	{
		return mInstruments.remove(Integer.valueOf(number)) != null;
	}

	public boolean isInstrumentLoaded(int number)
	{
		return mInstruments.get(Integer.valueOf(number)) != null;
	}

	/** instrument number: the 14-bit bank (msb, lsb) then the 7-bit program */
	public int translateBankProgramToInstrument(byte channel, byte msb, byte lsb, byte prog)
	{
		return (((msb & 0x7F) << 7 | (lsb & 0x7F)) << 7) | (prog & 0x7F);
	}

	public byte getControlValue(byte channel, byte controller)
	{
		return mControls[channel & 0x0F][controller & 0x7F];
	}

	public byte getProgram(byte channel)
	{
		return mPrograms[channel & 0x0F];
	}

	public byte getBank(byte channel)
	{
		return mControls[channel & 0x0F][BANK];
	}

	public byte getPitchBendLSB(byte channel)
	{
		return mPitchBendLSB[channel & 0x0F];
	}

	public byte getPitchBendMSB(byte channel)
	{
		return mPitchBendMSB[channel & 0x0F];
	}

	public void parseMidiData(byte channel, byte command, byte dataLSB, byte dataMSB, int noteOnTimeMS)
	{
		switch (command & 0xF0) {
		case 0x80:
			noteOff(channel, dataLSB, dataMSB, noteOnTimeMS);
			break;
		case 0x90:
			noteOn(channel, dataLSB, dataMSB, noteOnTimeMS);
			break;
		case 0xB0:
			controlChange(channel, dataLSB, dataMSB, noteOnTimeMS);
			break;
		case 0xC0:
			programChange(channel, dataLSB, noteOnTimeMS);
			break;
		case 0xE0:
			pitchBend(channel, dataLSB, dataMSB, noteOnTimeMS);
			break;
		default:
			midiLog("MIDI " + Integer.toHexString(command & 0xFF) + " ch " + channel);
			break;
		}
	}

	public void noteOff(byte channel, byte note, byte velocityMSB, int playbackTimeMS)
	{
		midiLog("note off ch " + channel + " note " + note);
	}

	public void noteOnWithLoad(byte channel, byte note, byte velocityMSB, int playbackTimeMS)
	{
		loadInstrument(translateBankProgramToInstrument(channel, getBank(channel),
			getControlValue(channel, (byte) 0x20), getProgram(channel)));
		noteOn(channel, note, velocityMSB, playbackTimeMS);
	}

	public void noteOn(byte channel, byte note, byte velocityMSB, int playbackTimeMS)
	{
		midiLog("note on ch " + channel + " note " + note + " velocity " + velocityMSB);
	}

	public void controlChange(byte channel, byte controller, byte valueLSB, int playbackTimeMS)
	{
		mControls[channel & 0x0F][controller & 0x7F] = valueLSB;
		midiLog("control ch " + channel + " #" + controller + " = " + valueLSB);
	}

	public void programBankChange(byte channel, byte program, byte volume, int playbackTimeMS)
	{
		mPrograms[channel & 0x0F] = program;
		mControls[channel & 0x0F][VOLUME] = volume;
		midiLog("program ch " + channel + " = " + program + " volume " + volume);
	}

	public void programChange(byte channel, byte program, int playbackTimeMS)
	{
		mPrograms[channel & 0x0F] = program;
		midiLog("program ch " + channel + " = " + program);
	}

	public void pitchBend(byte channel, byte dataLSB, byte dataMSB, int playbackTimeMS)
	{
		mPitchBendLSB[channel & 0x0F] = dataLSB;
		mPitchBendMSB[channel & 0x0F] = dataMSB;
	}

	public void allNotesOff(int playbackTimeMS)
	{
		midiLog("all notes off");
	}

	private void midiLog(String s)
	{
		if (mChip.getDebugLevel() > 2)
			mChip.log("sequence #" + mID + ' ' + s);
	}

	// SimVoice.Owner

	public long lengthUs()
	{
		return mLengthUs;
	}

	public int passes()
	{
		return 1 + Math.max(mLoops, 0);
	}

	public String describe()
	{
		return "sequence #" + mID + " (" + (mTitle != null ? '"' + mTitle + "\", " : "")
			+ (mLengthUs / 1000) + " ms" + (mLoops > 0 ? ", " + (1 + mLoops) + " times" : "")
			+ ", class " + mVolumeClass + ", volume " + mVolume + ", bus " + mRouteBus + ')';
	}

	private final SimAudioManager mChip;
	private final int mID;
	private final SimVoice mVoice;
	private boolean mLoaded;
	private int mType = Format.Type.UNKNOWN;
	private byte[] mData;
	private String mTitle;
	private long mLengthUs;
	private int mLoops;
	private int mTempo = 100;
	private int mTranspose;
	private int mRouteBus;
	private int mVolumeClass;
	private int mVolume = 100;
	private int mPriority;
	private final BitSet mMutedTracks = new BitSet();
	private final BitSet mSoloTracks = new BitSet();
	private final BitSet mMutedChannels = new BitSet();
	private final BitSet mSoloChannels = new BitSet();
	private final BitSet mNoTranspose = new BitSet();
	private final Hashtable<Integer, Boolean> mInstruments = new Hashtable<Integer, Boolean>();
	private final byte[][] mControls = new byte[CHANNELS][128];
	private final byte[] mPrograms = new byte[CHANNELS];
	private final byte[] mPitchBendLSB = new byte[CHANNELS];
	private final byte[] mPitchBendMSB = new byte[CHANNELS];
}
