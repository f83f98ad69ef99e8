package danger.audio;

import danger.app.Application;
import danger.app.Resource;
import danger.app.ResourceDatabase;
import danger.util.DEBUG;

/** Sequence Class. <BR>
 * A Sequence represents a musical sequence (MIDI etc)<BR>
 **/
public abstract class Sequence
    {
    /** MIDI note on data byte. (0x90) */
    public final static byte NOTE_ON		= (byte)0x90;  	// first byte
    
    /** MIDI note off data byte. (0x80) */
    public final static byte NOTE_OFF		= (byte)0x80;	// first byte
    
    /** MIDI control change data byte. (0xB0) */
    public final static byte CONTROL_CHANGE	= (byte)0xB0;	// first byte
    
    /** MIDI program change data byte. (0xC0) */
    public final static byte PROGRAM_CHANGE = (byte)0xC0;	// first byte
    
    /** MIDI pitch bend data byte. (0xE0) */
    public final static byte PITCH_BEND		= (byte)0xE0;	// first byte
    
    /** MIDI NRPN LSB data byte. (0x62) */
    public final static byte NRPN_LSB	= (byte)98;	// second byte
    /** MIDI NRPN MSB data byte. (0x63) */
    public final static byte NRPN_MSB	= (byte)99;	// second byte
     
    /**
     * Standard MIDI controller numbers 100 and 101 select a registered parameter. RPN() sends the
     * LSB before the MSB.
     */
    public final static byte RPN_LSB		= (byte)0x64;	// second byte
    public final static byte RPN_MSB		= (byte)0x65;	// second byte
    
    /** MIDI Data LSB data byte. (0x26) */
    public final static byte DATA_LSB		= (byte)0x26;	// second byte
    
    /** MIDI Data MSB data byte. (0x06) */
    public final static byte DATA_MSB		= (byte)0x06;	// second byte
    
    /** MIDI master volume data byte. (0x07) */
    public final static byte VOLUME			= (byte)0x07;	// second byte
    
    /** MIDI bank data byte. (0x00) */
    public final static byte BANK 			= (byte)0x00;	// second byte
    
    /** MIDI modulation data byte. (0x01) */
    public final static byte MODULATION		= (byte)0x01;	// second byte
    
    /** MIDI expression data byte. (0x0B) */
    public final static byte EXPRESSION		= (byte)0x0B;	// second byte
    
    /** MIDI sustain data byte. (0x40) */
    public final static byte SUSTAIN		= (byte)0x40;	// second byte
    
    /** MIDI extended vibrate data byte. (0x14) */
    public final static byte VIBRATE		= (byte)0x14;	// second byte
    
    /** MIDI extended LED hue data byte. (0x15) */
    public final static byte LED_HUE		= (byte)0x15;	// second byte
    
    /** MIDI extended LED purity data byte. (0x16) */
    public final static byte LED_PURITY		= (byte)0x16;	// second byte
    
    /** MIDI extended LED brightness data byte. (0x17) */
    public final static byte LED_BRIGHTNESS	= (byte)0x17;	// second byte
    
    /** MIDI extended vibrate data byte. (0x18)  70ms vibration */
    public final static byte VIBRATE_70MS	= (byte)0x18;	// second byte

    /** Buzzer NRPN bytes. */
    public final static byte NPRN_BUZZER_LSB = (byte)0x00;
    /**
     * Buzzer and flasher share NRPN MSB 2 and differ only in LSB. start(int) sends both through
     * NRPN() on channel 0.
     */
    public final static byte NPRN_BUZZER_MSB = (byte)0x02;
    
    /** Flasher NRPN bytes. */
    public final static byte NPRN_FLASHER_LSB = (byte)0x01;
    public final static byte NPRN_FLASHER_MSB = (byte)0x02;

    /** Number of MIDI channels. */
    public final static byte MAX_MIDI_CHANNELS 		= (byte)16;
	/** Maximum range for MIDI volumes. */
    public final static byte MAX_MIDI_VOLUME 		= (byte)127;
    /** The maximum number of tracks the MIDI engine supports */
    public final static byte MAX_MIDI_TRACKS 		= (byte)65;
    /** Maximum MIDI instruments. */   
    public final static int MAX_INSTRUMENTS		= 128;
    /** Maximum instrument banks available. */   
    public final static byte MAX_BANKS = 6;
    /** Default program (instrument) for uninitialized programs. */      
      public final static byte DEFAULT_PROGRAM = (byte)0;
    /** Default bank. */  
      public final static byte DEFAULT_BANK = (byte)0;             
    /** MIDI channel 9 has percussion instruments. */
    public final static byte PERCUSSION_CHANNEL = (byte)9;

    // Static
    
    /** Load a sequence without starting it. */
    public static Sequence load(byte[] fileData) 
        { 
        Sequence seq = null;
        
        try {
            // The sequence is created without starting. Any exception from creation or loading
            // makes this return null rather than propagate.
            seq = AudioManager.createSequence(true);
            // A sequence that fails to load is destroyed here, so callers get either a loaded
            // sequence or null.
            if(!seq.loadFromFile(fileData)) 
                {
                Tools.debugPrint(0,"AUDIO:Sequence.load failed to load");
                seq.destroy(); 
                seq = null;
                }
            }
        catch(Exception e)  
            { 
            seq = null;
            // The exception is logged at level 0 and swallowed, so the caller only ever sees null.
            Tools.debugPrint(0,"AUDIO:Sequence.load caught exception"); 
            }            
        return seq;
        }
        
    /** Load a sequence and start it. */
    public static Sequence play(byte[] fileData)
        {
        Sequence seq = load(fileData);
        // Flags 6 sets bits 2 and 4, so the buzzer and flasher each follow their volume-class mute
        // state.
        if(seq != null) seq.start(6);
        return seq;
        }
        
    /** Load a sequence resource and start it. */
    public static Sequence play(int trackId)
        {
        Sequence seq = null;
        try {
            seq = AudioManager.createSequence(true);
            // Playback starts only after loadFromResource succeeds. On failure the sequence is
            // destroyed and null is returned.
            if(seq.loadFromResource(trackId)) seq.start(6);
            else
                {
                Tools.debugPrint(0,"AUDIO:Sequence.play failed to load");
                seq.destroy();
                seq = null;
                }
            }            
        catch(Exception e) 
            { 
            seq = null;
            Tools.debugPrint(0,"AUDIO:Sequence.play caught exception"); 
            }       
        return seq;
        }
        
    // Abstract
        
    public abstract int getUniqueID();        
    
    public abstract void destroy();        
    
    public abstract String getTitle();        
    
    /** Return sequence data as a byte array. */
    public abstract byte[] getData();   

    /** Get the sequence type. */
    public abstract int getType();

    public abstract boolean loadFromMidi(byte[] fileData);
    
    public abstract boolean loadFromRmf(byte[] fileData);
    
    public abstract boolean loadFromRtx(String fileName);
    
    public abstract boolean loadFromRingtone(String fileName);
    
    /** Identify and load a MIDI (type 1) or RMF (type 2) sequence. */
    public boolean loadFromFile(byte[] fileData)
        {
        // Only type 1 (MIDI) and type 2 (RMF) are accepted. Any other result returns false.
        int type = Format.determineType(fileData);
        if(type == 1) return loadFromMidi(fileData);
        if(type == 2) return loadFromRmf(fileData);
        return false;
        }
        
    /** Load a sequence from a resource in the current application. */
    public boolean loadFromResource(int trackId)
        {
        // With no current application, the two-argument form looks only at system resources.
        return loadFromResource(trackId,Application.getCurrentApp());
        }
        
    /** Load a sequence from a resource in an application, falling back to system resources. */
    public boolean loadFromResource(int trackId,Application app)
        {
        int type = 0, size = 0;
        byte[] data = null;
        Resource res = null;

        // Resource type 4 is looked up in the application first. A null app or a missing resource
        // falls back to the system database.
        if(app != null) res = app.getResource(4,trackId);
        if(res == null) res = ResourceDatabase.getSysResource(4,trackId);
        if(res != null)
            {
            // An empty resource counts as a load failure and falls through to the log line.
            if((size = res.getSize()) != 0)
                if((data = new byte[size]) != null)
                    {                        
                    res.getBytes(data,0,size);
                    type = Format.determineType(data);
                    // From here on, if the type is unknown, the log line shows res as null along
                    // with the read size and data.
                    res = null;
                    if(type == 1) return loadFromMidi(data);
                    if(type == 2) return loadFromRmf(data);
                    }
            }
        // Reached when no resource was found, it was empty, or its bytes were neither MIDI nor
        // RMF. The type stays 0 unless the bytes were read.
        Tools.debugPrint(0,"AUDIO:Sequence.loadFromResource failed to load "+type+' '+size+' '+res+' '+data);      
        return false;
        }        
        
    /** Start the sequence. Use this version if not using setVolume. */
    public abstract void start();        
    
    /** Setup sequence track flags and volume and start sequence playback. */
    public void start(int flags,int volume)
        {
        // Volume is set first, then playback starts. start(int) itself never changes the volume.
        setVolume(volume);
        start(flags);
        }
        
    /** Setup sequence track flags and start sequence playback; do not change volume. */
    public void start(int flags)
        {
        //find global flags
        int buzzer = VolumeManager.isMuted(7) ? 0 : 1;     // class level
        // Volume class 7 governs the buzzer and class 8 the flasher. A muted class keeps that
        // output off whatever the flags say.
        int flasher = VolumeManager.isMuted(8) ? 0 : 1;  // class level
        
        //force buzzer and flasher off if not specified by track flags
        if((flags & 2) == 0) buzzer = 0;
    	// Bit 2 of flags permits the buzzer and bit 4 the flasher. A clear bit forces that output
    	// off even when its class is unmuted.
    	if((flags & 4) == 0) flasher = 0;
	
        // The NRPNs are sent after start(), each one scheduled from the time read when it is sent.
        start();
		// Both go to channel 0 with 0 for off and 1 for on. The flasher is sent before the buzzer.
		NRPN((byte)0,NPRN_FLASHER_LSB,NPRN_FLASHER_MSB,(byte)flasher);
		NRPN((byte)0,NPRN_BUZZER_LSB,NPRN_BUZZER_MSB,(byte)buzzer);	// 0-off 1-on
		
        if(AudioManager.getDebugLevel() > 0)
        	DEBUG.p("AUDIO:buzz "+(buzzer != 0 ? "ON":"OFF")+" flash "+(flasher != 0 ? "ON":"OFF"));
    	}
       
    /** Stop sequence playback. */
    public abstract void stop();
    
    /** Change volume from start volume to stop volume over timeMS. */
    public abstract void fadeFromToInTime(int fromVolume,int toVol,int timeMS);
    
    /** Return true if sequence is completely loaded. */
    public abstract boolean isLoaded();
    
    /** Overall sequence done. */
    public abstract boolean isDone();
    
    /** Return true if sequence still has pending MIDI data in the buffers. */
    public abstract boolean areMidiEventsPending();
    
    /** Sets the entire device's tempo. */
    public abstract void setMasterTempo(int tempo);         

    /** Gets the entire device's tempo. */
    public abstract int getMasterTempo();           

    /** Mutes the specified MIDI track. */
    public abstract void muteTrack(byte track);

    /** UnMutes the specified MIDI track. */
    public abstract void unmuteTrack(byte track);

     /** Get the track mute status into a boolean array where true/false indicates mute settings. */
    public abstract void getTrackMuteStatus(boolean[] mute);

    /** Solo the MIDI track. */
    public abstract void soloTrack(byte track);

    /** Stop soloing the MIDI track. */
    public abstract void unSoloTrack(byte track);

    /** Get the solo track status into a boolean array where true/false indicates solo settings. */
    public abstract void getSoloTrackStatus(boolean[] solo);

    /** Length in microseconds. */
    public abstract int getMicrosecondLength();

    public abstract void setMicrosecondPosition(int us);

    public abstract int getMicrosecondPosition();
    
    public abstract void pause();
    
    public abstract void resume();
            
    public abstract void setRouteBus(int bus);  

    public abstract void setVolumeClass(int volClass);

    public abstract int getVolumeClass();

    public abstract void setVolume(int vol);

    public abstract int getVolume();
        
    public abstract void setPriority(int priority);
    
    public abstract int getPriority();
    
    public abstract boolean isPaused();            
    
    /** Set number of times sequence loops. */  
    public abstract void setLoops(int loops);

    public abstract int getLoops();

    public abstract int getTranspose();
    
    public abstract void setTranspose(int transposeShift);
    
    /** Enable or Disable transpose for specific channel. */
    public abstract void allowChannelTranspose(byte channel,boolean allow);
    
    /** Returns true if channel is allowed to transpose. */
    public abstract boolean doesChannelAllowTranspose(byte channel);
    
    /** Mutes the specified MIDI channel. */
    public abstract void muteChannel(byte channel);

    /** UnMutes the specified MIDI Channel. */
     public abstract void unmuteChannel(byte channel);

     /** Write the channel mute status into a boolean array where true/false indicates mute settings. */
    public abstract void getChannelMuteStatus(boolean[] mute);

    /** Solo the MIDI channel. */
    public abstract void soloChannel(byte channel);

    /** Stop soloing the MIDI channel. */
    public abstract void unSoloChannel(byte channel);

    /** Write the solo channel status into a boolean array where true/false indicates solo settings. */
    public abstract void getChannelSoloStatus(boolean[] solo);    
    
    /** Load a specific instrument. */
    public abstract boolean loadInstrument(int number);
    
    /** Unload a specified instrument. */
    public abstract boolean unloadInstrument(int number);
    
    public abstract boolean isInstrumentLoaded(int number);
            
    /** Get the unique instrument id from the channels bank, program parameters. */	                
    public abstract int translateBankProgramToInstrument(byte channel,byte msb,byte lsb,byte prog);
    
    /** Get value of a specific controller. */
    public abstract byte getControlValue(byte channel,byte controller);        
        
    public abstract byte getProgram(byte channel);   
    
    /** Get bank on specified channel. */
    public abstract byte getBank(byte channel);
                      
    /** Return pitch bend LSB. */
    public abstract byte getPitchBendLSB(byte channel);
    
    /** Return pitch bend MSB. */
    public abstract byte getPitchBendMSB(byte channel);
    
    // low level MIDI
    
    /** Enqueue a MIDI event for playback. This is for low level use. */
    public abstract void parseMidiData(byte channel,byte command,byte dataLSB,byte dataMSB,int noteOnTimeMS);
    
    /** Enqueue a MIDI event for playback. This is for low level use. */
    public void parseMidiData(byte channel,byte command,byte dataLSB,byte dataMSB)
        { parseMidiData(channel,command,dataLSB,dataMSB,0); }
                
    /** Send a MIDI note-off event with an optional timer. */
    public abstract void noteOff(byte channel,byte note,byte velocityMSB,int playbackTimeMS);
                        
    /** Send a MIDI note-off event immediately. */
    public void noteOff(byte channel,byte note,byte velocityMSB)
        { noteOff(channel,note,velocityMSB,0); }
            
    /** Start a note in a channel with an attack velocity and load the instrument for it. */
    public abstract void noteOnWithLoad(byte channel,byte note,byte velocityMSB,int playbackTimeMS);    

    public void noteOnWithLoad(byte channel,byte note,byte velocityMSB)
        { noteOnWithLoad(channel,note,velocityMSB,0); }
            
    /** Start a note in a channel with an attack velocity. */
    public abstract void noteOn(byte channel,byte note,byte velocityMSB,int playbackTimeMS);

    /**
     * These short forms pass 0 as the playback time.
     */
    public void noteOn(byte channel,byte note,byte velocityMSB)
        { noteOn(channel,note,velocityMSB,0); }
            
        /** MIDI control change with an optional timer. */
    public abstract void controlChange(byte channel,byte controller,byte valueLSB,int playbackTimeMS);
    
    public void controlChange(byte channel,byte controller,byte valueLSB)
        { controlChange(channel,controller,valueLSB,0); }

     /** MIDI program change with an optional timer. */
    public abstract void programBankChange(byte channel,byte program,byte volume,int playbackTimeMS);
    
    public void programBankChange(byte channel,byte program,byte volume)
        { programBankChange(channel,program,volume,0); }

     public abstract void programChange(byte channel,byte program,int playbackTimeMS);  
    
     public void programChange(byte channel,byte program)
        { programChange(channel,program,0); }
    
    /** Modifies the pitch of the instrument while note is playing. */
    public abstract void pitchBend(byte channel,byte dataLSB,byte dataMSB,int playbackTimeMS);

    public void pitchBend(byte channel,byte dataLSB,byte dataMSB)
        { pitchBend(channel,dataLSB,dataMSB,0); }
        
    /** Send a registered parameter as a series of control changes; time 0 means now. */
    public void RPN(byte channel,byte dataLSB,byte dataMSB,byte value,int playbackTimeMS)
    	{
    	// A time of 0 means now, so a caller cannot schedule at absolute time 0. The four control
    	// changes are staggered to keep their order: select LSB, select MSB, data LSB, data MSB.
    	// With getTime() at 1000 they land at 1000, 1005, 1007 and 1010.
    	if(playbackTimeMS == 0) playbackTimeMS = AudioManager.getTime();
    	controlChange(channel,RPN_LSB,dataLSB,playbackTimeMS);
    	controlChange(channel,RPN_MSB,dataMSB,playbackTimeMS + 5);	
    	// The data LSB is always 0, so only the 7-bit value in the data MSB carries the parameter
    	// value.
    	controlChange(channel,DATA_LSB,(byte)0,playbackTimeMS+ 7);
    	controlChange(channel,DATA_MSB,value,playbackTimeMS + 10);
    	}
    
    /**
     * Short form that schedules from the current time.
     */
    public void RPN(byte channel,byte dataLSB,byte dataMSB,byte val) { RPN(channel,dataLSB,dataMSB,val,0); }
    
	/** Send a non-registered parameter as a series of control changes; time 0 means now. */
	public void NRPN(byte channel,byte dataLSB,byte dataMSB,byte value,int playbackTimeMS)
    	{
    	// Same staggered order as RPN(), but the parameter is selected with controllers 98 and 99.
    	// With getTime() at 1000 the events land at 1000, 1005, 1007 and 1010.
    	if(playbackTimeMS == 0) playbackTimeMS = AudioManager.getTime();
    	controlChange(channel,NRPN_LSB,dataLSB,playbackTimeMS);
    	controlChange(channel,NRPN_MSB,dataMSB,playbackTimeMS + 5);	
    	controlChange(channel,DATA_LSB,(byte)0,playbackTimeMS+ 7);
    	controlChange(channel,DATA_MSB,value,playbackTimeMS + 10);
    	}
    
	public void NRPN(byte channel,byte dataLSB,byte dataMSB,byte val) { NRPN(channel,dataLSB,dataMSB,val,0); }

    /** Stop sounding (or pending) all MIDI notes. */
    public abstract void allNotesOff(int playbackTimeMS);
    
    public void allNotesOff() { allNotesOff(0); }
    }
