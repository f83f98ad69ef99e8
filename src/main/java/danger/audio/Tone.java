package danger.audio;

import danger.app.Application;
import danger.app.Event;
import danger.util.DEBUG;
import danger.util.StringUtils;

/**
* The <code>Tone</code> class represents a sound or a sequence of musical notes.
* A tone can be loaded from a resource, a string (RTX or hex ringtone) or a
* buffer of data.
* <P>
* Several defaults are set when a tone is created, including name,
* resourceID, volume, priority, loop, filter, class and associated application.
* These properties can be modified using the various set() methods. Individual
* tones may be played, terminated and queried using the play() and stop()
* methods.
*
*/
public class Tone
{
// tone types
	private static final int UNKNOWN			= 0x00;
	private static final int SEQUENCE			= 0x01;
	private static final int SEQUENCE_RTX		= 0x02;
	private static final int SEQUENCE_HEX_RINGTONE	= 0x03;
	private static final int SOUND				= 0x04;

	/**
	 * Specifies that the volume for this sound should be set to the default provided
	 * when the tone was first created.
	 */
	public static final int USE_DEFAULT_VOLUME	= -1;	// pass to Tone.play() for volume

	/**
	 * Specifies that the playbackClass for this sound should be set to the default provided
	 * when the tone was first created.
	 */
	public static final int USE_DEFAULT_CLASS		= -1;	// pass to Tone.play() for class

	private static final String sAudio_midi = "audio/midi";
	private static final String sAudio_rmf = "audio/rmf";
	private static final String sAudio_wav = "audio/wav";
	private static final String sAudio_aif = "audio/aif";

	// member variables

	private Application	mApplication;	// associated audio application
	private int	mResourceID;	// resource ID for media-specific data
	private int	mRuntimeID;		// loaded media ID
	private int	mOrigin;		// original mount point for sound file
	private int	mRights;		// restrictions on assets
	private boolean	mLoop;		// is tone looping?
	private boolean	mDefaultLoop; // should this be looping the first time it is played?
	private boolean mAutoDelete;	// does this tone go away when done?
	private int	mVolume;		// volume which tone will be started at
	// volume which a new tone is started at - this is used to restore defaults, when necessary
	private int	mDefaultVolume;
	private int	mPriority;		// priority of tone for voice allocation
	private int	mTranspose;		// transposition
	private int	mTempo;			// tempo
	private int	mPlaybackFilter; // current actuator playback filter
	private int mOriginalFilter; // the original playback filter
	private int mClass;			// class type
	private int mPlaybackClass;   // class type of current playback class
	private String	mGroup;		// group description
	private String	mName;		// descriptive name
	private String  mProductID;	// product id of media source
	private int mRoute;			// routing mask

	// private data to this class

	private Object  mIsLoading;			// prevent loading collisions
	private int     mType;
	private int		mSubType;
	private Sound			mSound;
	private Sequence		mSeq;
	private int				mSoundLoopStart;
	private int				mSoundLoopEnd;
	private Event	mDoneEvent;
	private byte[]	mDataToParse;
	private String	mRTXString;
	private String	mRingToneString;

	/**
	 * Releases the loaded sequence or sound but keeps every setting, so a later load() can rebuild
	 * the same tone.
	 */
	final void pDestroy()
	{
		if (mSeq != null)
			mSeq.destroy();
		if (mSound != null)
			mSound.destroy();
		mSeq = null;
		mSound = null;
		// -1 marks the loop points as unknown until the next sound load reads them.
		mSoundLoopStart = mSoundLoopEnd = -1;
// restore to default in case we reinstantiate it. Only reset type
// if we were created with data
		if (mDataToParse != null)
			mType = UNKNOWN;
	}

	// creates the loading lock
	private final void initLock()
	{
		mIsLoading = new Object();
	}

	/**
	* initializes the tone's default settings
	* @param resourceID    resource id of tone to be loaded from the application's resources
	* @param defaultLoop   if this sound is started without loop specified, should it loop?
	* @param priority      default priority
	* @param defaultVolume default volume setting for the sound
	* @param mask          filter to use during playback (i.e. audio, buzzer, flasher)
	* @param classType     class type of sound
	* @param route         routing mask
	* @param rights        restrictions on the tone
	* @param name          Tone name, "Sound" followed by the resourceID if null
	* @param group         Tone group, "Dunsel" if null
	*/
	private final void pSetDefaults( int resourceID, boolean defaultLoop, int priority,
		int defaultVolume, int mask, int classType, int route, int rights, String name, String group )
	{
		mDataToParse = null;
		mSeq		= null;
		mSound	= null;
		mRTXString = null;
		mRingToneString = null;
		mType = UNKNOWN;
		mTranspose = 0;
		mTempo = 100;
		mRights	= rights;
		mOrigin	= 0;
		mDefaultLoop = defaultLoop;
		mSoundLoopStart = -1;
		mSoundLoopEnd = -1;
		setLoop(defaultLoop);
		// mPlaybackClass is only assigned further down. This is harmless only while no sequence or
		// sound exists to receive a volume class.
		setDefaultVolume(defaultVolume);
		setPriority(priority);
		// A null name becomes "Sound " plus the ID, for example "Sound 42".
		if ( name == null )
			name = "Sound " + resourceID;
		if ( group == null )
			group = "Dunsel";
		mName = name;
		mGroup = group;
		mPlaybackFilter	= mOriginalFilter = mask;
		mClass = mPlaybackClass = classType;
		mResourceID = resourceID;
		// Must follow the mResourceID assignment, because the default product ID is built from it.
		// For example, resource 42 gives "p:42".
		setProductID(null);
		setRoute(route);
		mApplication = Application.getCurrentApp();
	}

	/** destroy
* <p>#
* stops the tone and hands it to the ToneManager to be destroyed
* @see danger.audio.ToneManager
* </#>
*/
	public final void destroy()
	{
		stop();			// stop the tone if playing
		ToneManager.destroy( this );
	}

	/** createToneRecordStore
* <p>#
* creates a new tone record store based on the status of the current tone
* @return a valid tonerecordstore with most tone info pre-loaded (it is not saved yet), and null if an
* invalid tone type was encountered
* </#>
*/
	public ToneRecordStore createToneRecordStore()
	{
		ToneRecordStore store_rec = null;

		// Only tones built from bytes or from a hex ringtone string can be stored. Resource tones
		// and RTX string tones give null.
		if ( mDataToParse == null && mRingToneString == null)
		{
			DEBUG.p("AUDIO:Tone.CreateToneRecordStore has no data to store");
		}
		else
		{
			int dataType = 0;
			// mType is overwritten with the detected type. For byte data this also refreshes
			// mSubType.
			mType = pDetermineType();
			// Subtypes 1 to 4 map one to one onto record data types 1 to 4. The type constants are
			// compared here only by their numeric value.
			switch( mSubType )
			{
				case SEQUENCE:
					dataType = 1;
					break;
				case SEQUENCE_RTX:
					dataType = 2;
					break;
				case SOUND:
					dataType = 4;
					break;
				case SEQUENCE_HEX_RINGTONE:
					dataType = 3;
					break;
			}
			switch( mType )
			{
				case SEQUENCE:
				case SOUND:
					// A sequence or sound whose subtype was not recognised yields no record.
					if ( dataType != 0 )
						store_rec = new ToneRecordStore( mDataToParse, dataType );
					break;

				// Hex ringtones are stored as their decoded bytes with record data type 6.
				case SEQUENCE_HEX_RINGTONE:
					store_rec = new ToneRecordStore( StringUtils.hexStringToBytes( mRingToneString ),
						6 );
					break;

				default:
					DEBUG.p("AUDIO:Tone.CreateToneRecordStore can't decode type "+mType+" "+mSubType);
					break;
			}
		}
		// Every stored setting uses the defaults (initial filter, default volume, default loop),
		// not the values of the current playback.
		if ( store_rec != null )
		{
			store_rec.setName( getName() );
			store_rec.setGroupName( getGroupName() );
			store_rec.setToneClass( getToneClass() );
			store_rec.setToneResourceID( getResourceID() );
			store_rec.setTonePriority( getPriority() );
			store_rec.setToneFilter( getInitialFilter() );
			store_rec.setToneVolume( getDefaultVolume() );
			store_rec.setToneLooped( getDefaultLoop() );
			store_rec.setToneTempo( getTempo() );
			store_rec.setToneTranspose( getTranspose() );
			store_rec.setProductID( getProductID() );
			store_rec.setToneOrigin( getOrigin() );
			store_rec.setToneRoute( getRoute() );
			store_rec.setToneRights( getRights() );
		}

		return ( store_rec );
	}

	/** getOrigin
* <p>#
* gets the origin for this sound file
* @return Origin
* </#>
*/
	public int getOrigin()
	{
		return ( mOrigin );
	}
	/** setOrigin
* <p>#
* sets the origin for this sound file
* @param origin the origin of the sound file
* </#>
*/
	public void setOrigin( int origin )
	{
		mOrigin = origin;
	}

	/** getName
* <p>#
* gets the name of the tone
* @return Tone name as a String
* @see setName() getGroupName()
* </#>
*/
	public String getName()
	{
		return ( mName );
	}
	/** setName
* <p>#
* sets the name of the tone
* @see getName() getGroupName()
* </#>
*/
	public void setName( String name )
	{
		mName = name;
	}
	/** getGroupName
* <p>#
* gets the tone group as a String
* @see getName() setName()
* </#>
*/
	public String getGroupName()
	{
		return ( mGroup );
	}

	/** getPlaybackFilter
* <p>#
* gets the tone filter at which the tone is currently playing.
* @see getInitialFilter()
* </#>
*/

	public int getPlaybackFilter()
	{
		return ( mPlaybackFilter );
	}

	/** getInitialFilter
* <p>#
* gets the initial tone filter used for this tone
* @see getPlaybackFilter()
* </#>
*/

	public int getInitialFilter()
	{
		return ( mOriginalFilter );
	}

	/** getPlaybackClass
* <p>#
* gets the tone class at which the tone is currently playing.
* @see getToneClass() setToneClass
* </#>
*/

	public int getPlaybackClass()
	{
		return ( mPlaybackClass );
	}
	/** getToneClass
* <p>#
* gets the tone class at which the tone was created.
* @see getPlaybackClass() setToneClass
* </#>
*/

	public int getToneClass()
	{
		return ( mClass );
	}

	/** setToneClass
* <p>#
* sets class parameters for the tone and applies the matching
* volume class to any loaded sequence or sound
* @param classType tone classType, including music, sound effect, and ui.
* @see danger.audio.ToneClass
* </#>
*/
	public void setToneClass( int classType )
	{
		// The volume class goes to any loaded object at once. mPlaybackClass is left alone, so
		// later volume changes still use the class of the current play until the next play.
		pSetVolumeClass( classType );
		mClass = classType;
	}
	private final void pSetVolumeClass( int classType )
	{
		if ( mSeq != null )
			mSeq.setVolumeClass( ToneClass.toVolumeClass(classType) );
		if ( mSound != null )
			mSound.setVolumeClass( ToneClass.toVolumeClass(classType) );
	}

	/** getRuntimeID
* <p>#
* gets the runtimeID for this sound
* </#>
*/
	public int	getRuntimeID()
	{
		return( mRuntimeID );
	}

	/** SetRuntimeID
* <p>#
* takes the unique ID of the loaded sequence or sound, or 0 if none is loaded
* </#>
*/
		void setRuntimeID()
	{
		// If both exist the sequence ID wins. With nothing loaded the ID is 0.
		mRuntimeID = 0;
		if ( mSound != null )
			mRuntimeID = mSound.getUniqueID();
		if ( mSeq != null )
			mRuntimeID = mSeq.getUniqueID();
	}

	/** getProductID
* <p>#
* gets the ProductID for this sound
* </#>
*/
	public String getProductID()
	{
		return( mProductID );
	}

	/** setProductID
* <p>#
* Sets the ProductID for this sound. Uses default if the pointer is null
* </#>
*/
	public void	setProductID( String productID )
	{
		// Uses mResourceID at the time of the call, so changing the resource ID later does not
		// update an existing product ID.
		if ( productID == null )
			productID = new String( "p:" + mResourceID );
		mProductID = productID;
	}

	/** getRights
* <p>#
* gets the rights for this sound
* </#>
*/
	public int	getRights()
	{
		return( mRights );
	}

	/** setRights
* <p>#
* sets the rights for this sound, so long as none have been set yet
* </#>
*/
	public void	setRights( int rights )
	{
		// Rights can be set only once. After a nonzero value is stored, later calls are ignored,
		// and the string and byte constructors start at 0.
		if ( mRights == 0 )
			mRights = rights;
	}

	/** getResourceID
* <p>#
* gets the resource ID for this sound. if this sound was not loaded from a resource, this is undefined
* </#>
*/
	public int	getResourceID()
	{
		return( mResourceID );
	}

	/** setResourceID
* <p>#
* sets the resourceID for this sound.
* </#>
*/
	public void setResourceID( int resourceID )
	{
				mResourceID = resourceID;
	}

	/** setToneCallback
* <p>#
* 	sets callback event for the next time we stop playing
* @see danger.app.Event
* </#>
*/
	public void setDoneCallbackEvent( Event event )
	{
		mDoneEvent = event;
	}

	/** dosetDoneCallback
* <p>#
* triggers the callback event
* @see setDoneCallbackEvent()
* </#>
*/
	protected void pDoDoneCallback()
	{
		if ( mDoneEvent != null )
		{
		// send this event then delete it,
		// so we are sure we won't send the same
		// event twice
			mDoneEvent.sendToTarget();
			mDoneEvent = null;
		}
	}

	/** pPlay
* <p>#
* plays the sound at the specified volume
* @param volume    volume level to be played
* @param mask      filter to use during playback (i.e. audio, buzzer, flasher)
* @param classType class for sound (uses the tone's class if USE_DEFAULT_CLASS)
* @param sync      playback in sync or add to playQ?
* @see setVolume()
* @see getVolume()
* </#>
*/
	private final void pPlay( int volume, int mask, int classType, boolean sync )
	{
		// Filter, volume and playback class are stored before loading or queueing because pStart
		// reads them when the tone actually starts.
		mPlaybackFilter = mask;
		setVolume( volume );
		if ( classType == USE_DEFAULT_CLASS )
			mPlaybackClass = mClass;
		else
			mPlaybackClass = classType;
		if ( ! this.isLoaded() ) {
			// Synchronous play loads with autoDelete true and starts at once. Otherwise the tone
			// is queued with ToneManager.
			if ( sync )
			{
				load(true);
				start();
			}
			else
			{
				ToneManager.add(this);
			}
		}
		else
			start();
	}

	/** play
* <p>#
* plays the sound at the specified volume
* @param volume volume level to be played
* @see setVolume()
* @see getVolume()
* </#>
*/

	public void play( int volume )
	{
		pPlay( volume, mPlaybackFilter, USE_DEFAULT_CLASS, false );
	}

	/** play
* <p>#
* plays the sound at the specified volume and buzzer/flasher mode
* @param volume volume level to be played
* @param mask   filter to use during playback (i.e. audio, buzzer, flasher)
* @see danger.audio.Tone#setVolume()
* @see danger.audio.Tone#getVolume()
* </#>
*/

	public void play( int volume, int mask )
	{
		pPlay( volume, mask, USE_DEFAULT_CLASS, false );
	}

	/** playSync
* <p>#
* plays the sound at the specified volume and buzzer/flasher mode,
* loading and starting it immediately instead of queueing it
* @param volume volume level to be played
* @param mask   filter to use during playback (i.e. audio, buzzer, flasher)
* @see danger.audio.Tone#setVolume()
* @see danger.audio.Tone#getVolume()
* </#>
*/
	public void playSync( int volume, int mask )
	{
		pPlay( volume, mask, USE_DEFAULT_CLASS, true );
	}

	/** play
* <p>#
* plays the sound at the specified volume and buzzer/flasher mode
* @param volume volume level to be played
* @param mask   filter to use during playback (i.e. audio, buzzer, flasher)
* @param classType class for sound (uses the tone's class if USE_DEFAULT_CLASS)
* @see danger.audio.Tone#setVolume()
* @see danger.audio.Tone#getVolume()
* </#>
*/
	public void play( int volume, int mask, int classType )
	{
		pPlay( volume, mask, classType, false );
	}

	/** playSync
* <p>#
* plays the sound at the specified volume and buzzer/flasher mode,
* loading and starting it immediately instead of queueing it
* @param volume volume level to be played
* @param mask   filter to use during playback (i.e. audio, buzzer, flasher)
* @param classType class for sound (uses the tone's class if USE_DEFAULT_CLASS)
* @see danger.audio.Tone#setVolume()
* @see danger.audio.Tone#getVolume()
* </#>
*/
	public void playSync( int volume, int mask, int classType )
	{
		pPlay( volume, mask, classType, true );
	}

	/** setToneTranspose
	 * <p>
	* sets the initial transposition for the sound
	* @param value transposition level
	* </#>
	*/
	public void	setTranspose( int value )
	{
		mTranspose = value;
		if ( mSeq != null )
			mSeq.setTranspose( value );
	}
	/** getTranspose
	 * <p>
	* gets the initial transposition for the sound
	* @see danger.audio.Tone#setTranspose()
	* </#>
	*/
	public int	getTranspose()
	{

		return( mTranspose );
	}

	/** setToneTempo
* <p>#
* sets the initial tempo for the sound
* @param value tempo level (100 by default)
* @see getTempo()
* </#>
*/
	public void	setTempo( int value )
	{
		mTempo = value;
		if ( mSeq != null )
			mSeq.setMasterTempo( value );
	}
	/** getTempo
* <p>#
* gets the initial tempo for the sound
* @see setTempo() getTranspose
* </#>
*/
	public int getTempo()
	{
		return( mTempo );
	}

	// priority
	/** setTonePriority
* <p>#
* sets the initial priority for a tone.
* @param value the priority level
* </#>
*/
	public void	setPriority( int value  )
	{
		mPriority = value;
		if ( mSeq != null )
			mSeq.setPriority( value );
		if ( mSound != null )
			mSound.setPriority( value );
	}
	/** getPriority
* <p>#
* gets the priority for a tone.
* </#>
*/
	public int	getPriority()
	{
		return( mPriority );
	}

	// current volume

	/** getDefaultVolume
* <p>#
* gets the default volume for current tone
* @see setVolume getVolume
* </#>
*/
	public int getDefaultVolume()
	{
		return( mDefaultVolume );
	}
	/** setDefaultVolume
* <p>#
* sets the default volume for a tone and applies it as the current volume.
* @param value is volume value
* @see setVolume()
* </#>
*/
	public void setDefaultVolume( int value )
	{
		mDefaultVolume = value;
		setVolume(value);
	}

	// volume
	/** setVolume
* <p>#
* sets the current volume for a tone.
* @param value is volume value, or USE_DEFAULT_VOLUME for the default volume
* @see getVolume()
* </#>
*/
	public void setVolume( int value )
	{
		// USE_DEFAULT_VOLUME (-1) maps to the default volume. No other value is range checked.
		if ( value == USE_DEFAULT_VOLUME )
			value = mDefaultVolume;
		mVolume = value;
		// The volume class of the current playback class is reapplied with every volume change, so
		// both stay in step on the loaded objects.
		pSetVolumeClass( mPlaybackClass );
		if ( mSeq != null )
			mSeq.setVolume( value );
		if ( mSound != null )
			mSound.setVolume( value );
	}
	/** getVolume
* <p>#
* gets the current Tone's volume
* @see setVolume()
* </#>
*/
	public int getVolume()
	{
		return ( mVolume );
	}

	// loop

	/** getDefaultLoop
* <p>#
* returns whether the sound loops by default.
* @see setLoop() getLoop()
* </#>
*/
	public boolean getDefaultLoop()
	{
		return( mDefaultLoop );
	}

	/** getLoop
	 * <p>
	* returns whether the sound is currently looping.
	* @see danger.audio.Tone#setLoop()
	* </#>
	*/
	public boolean getLoop()
	{
		return( mLoop );
	}

	/** setRoute
	 * <p>
	* Sets the Route
	* @param route routing mask
	* </#>
	*/
	public void setRoute( int route )
	{
		mRoute = route;

		if ( mSeq != null )
			mSeq.setRouteBus(route);
		if ( mSound != null )
			mSound.setRouteBus(route);
	}
	/** setLoop
* <p>#
* Sets the tone loop status.
* @see getLoop()
* </#>
*/
	public void setLoop( boolean value )
	{
		mLoop = value;
		if ( value )
		{
			if ( mSeq != null )
				mSeq.setLoops(0x7fff);
			if ( mSound != null )
				mSound.setSampleLoopPoints(mSoundLoopStart, mSoundLoopEnd);

		} else {
			if ( mSeq != null )
				mSeq.setLoops(0);
			if ( mSound != null )
				mSound.setSampleLoopPoints(0, 0 );
		}
	}

	/** route
* <p>#
* returns the current output route for this tone.
* @see setRoute()
* </#>
*/
	public int	getRoute()
	{
		return( mRoute );
	}

	/** isDone
* <p>#
* returns whether the loaded sequence or sound is done playing. If nothing is loaded, returns true
* </#>
*/
	public boolean isDone()
	{
		if ( mSeq != null )
			return mSeq.isDone();
		if ( mSound != null )
			return mSound.isDone();
		return true;
	}

	/** hasSound
	 * <p>
	* returns whether the sound will play its sound (i.e. hasn't been filtered)
	* @see danger.audio.Tone#hasBuzzer() danger.audio.Tone#hasFlasher()
	* </#>
	*/
	public boolean hasSound()
	{
		// Playback filter bits: 0x01 audio, 0x02 buzzer, 0x04 flasher, the same bits pStart tests.
		if (( mPlaybackFilter & 0x01 ) != 0)
			return ( true );
		else
			return ( false );
	}

	/** hasBuzzer
	 * <p>
	* returns whether the sound will play a buzzer (i.e. hasn't been filtered)
	* @see danger.audio.Tone#hasSound() danger.audio.Tone#hasFlasher()
	* </#>
	*/
	public boolean hasBuzzer()
	{
		if (( mPlaybackFilter & 0x02 ) != 0)
			return ( true );
		else
			return ( false );
	}

	/** hasFlasher
	 * <p>
	* returns whether the sound will play a flasher (i.e. hasn't been filtered)
	* @see danger.audio.Tone#hasSound() danger.audio.Tone#hasBuzzer()
	* </#>
	*/
	public boolean hasFlasher()
	{
		if (( mPlaybackFilter & 0x04 ) != 0)
			return ( true );
		else
			return ( false );
	}

	/** stop
	 * <p>
	* stops the sound. 
	* @see danger.audio.Tone#play
	* </#>
	*/
	public void stop()
	{
		ToneManager.stop(this);
	}

	void pStop()
	{
		// The done callback is sent before stopping and outside the lock. It fires at most once
		// per setDoneCallbackEvent.
		pDoDoneCallback();
		synchronized (mIsLoading) {
			if ( mSeq != null )
				mSeq.stop();

			if ( mSound != null )
				mSound.stop();
			Tools.debugPrint( 2, "AUDIO:Tone.Stop" );
		}
	}

	/** start
	 * <p>
	* starts the sound.
	* @see danger.audio.Tone#play
	* </#>
	*/

	void start()
	{
		ToneManager.start(this);
	}

	void pStart()
	{
		synchronized (mIsLoading) {
			int volume = getVolume();
			// only the actuators allowed by both the requested and the original filter
			int playbackFilter = mPlaybackFilter & mOriginalFilter;

			// The filter combined above drops bits the tone was not created with. For example,
			// original 0x05 with requested 0x03 gives 0x01. Audio itself follows hasSound, which
			// reads only the requested filter.
			if ( isLoaded() ) {
				if ( !hasSound() )
					volume = 0;
				pSetVolumeClass( mPlaybackClass );
				if ( AudioManager.getDebugLevel() > 1 ) {
					DEBUG.p("AUDIO:playbackFilter "+playbackFilter);
					if ( ( playbackFilter & 0x02 ) != 0 )
						DEBUG.p("AUDIO:Tone.start buzz on");
					if ( ( playbackFilter & 0x04 ) != 0 )
						DEBUG.p("AUDIO:Tone.start flash on");
				}
				// manage tones started with "on the phone" class
				if ( ( mPlaybackClass & 0x200 ) == 0x200 )
				{
					if ( ! Tools.isPhoneActive() )
					{
						volume = 0;
						Tools.debugPrint( "AUDIO:tone trying to play, but we're NOT on the phone" );
					}
				}
				// silence tones started while we're on the phone, unless their class allows it
				if ( Tools.isPhoneActive() && ( mPlaybackClass & 0x40 ) == 0 )
				{
					volume = 0;
					// During a call the buzzer bit is cleared as well, but the flasher bit 0x04 is
					// kept.
					playbackFilter &= ~0x02;
					Tools.debugPrint( "AUDIO:tone trying to play, but we're on the phone" );
				}
				switch( mType )
				{
					case SEQUENCE:
					case SEQUENCE_RTX:
					case SEQUENCE_HEX_RINGTONE:
						if ( mSeq != null )
						{
							mSeq.setRouteBus( mRoute );
							mSeq.start( playbackFilter, volume );
						}
						break;
					case SOUND:
						if ( mSound != null )
						{
							mSound.setRouteBus( mRoute );
							mSound.setVolume( volume );
							mSound.start( 0, playbackFilter );
						}
						break;
				}

				// special case for tones started with "alert once"
				if ((mPlaybackClass & 0x02) == 0x02) {
					// Alert-once clears mLoop itself, so the tone also stays non-looping on later
					// plays until setLoop(true) is called again.
					setLoop( false );
				} else {
					// Reapplied because loop counts and loop points only reach the sequence or
					// sound once it exists. Before a sound load, mSoundLoopStart and mSoundLoopEnd
					// are still -1.
					setLoop( mLoop );
				}

				// reapply the priority, transpose and tempo
				setPriority( mPriority );
				setTranspose( mTranspose );
				setTempo( mTempo );
				if (AudioManager.getDebugLevel() > 1) {
					DEBUG.p("AUDIO:Tone.start(); loops are " + mLoop);
					if (AudioManager.getDebugLevel() > 2) {
						displayState();
					}
				}
			}
		}
	}

	/** isLoaded
	 * <p>
	* states if the sound has already been loaded into memory
	* @see danger.audio.Sound#destroy
	* </#>
	*/
	public boolean isLoaded()
	{
		if ( mSeq != null )
			return mSeq.isLoaded();

		if ( mSound != null )
			return mSound.isLoaded();

		return false;
	}

		private final int pDetermineType( )
	{
		int type = 0;
		int subType;
		// check for mRingToneString first
		if ( mRingToneString != null )
		{
			type = SEQUENCE_HEX_RINGTONE;
		}

		// An RTX string counts only when there is no ringtone string. Bytes and then the resource
		// are consulted only when neither string exists.
		if ( type == 0 && mRTXString != null )
		{
			type = SEQUENCE_RTX;
		}

		if ( type == 0 )
		{
			if ( mDataToParse != null )
			{
				subType = Format.determineType( mDataToParse );
			} else {
				// Without bytes, the resource ID is looked up in the application captured when the
				// tone was created.
				subType = Format.determineTypeFromResource( mResourceID,
					mApplication );
			}
			// mSubType is written only on this path and only for subtypes 1 to 4. Otherwise it
			// keeps its previous value and UNKNOWN is returned.
			switch ( subType )
			{
				case 1:
					type = SEQUENCE;
					mSubType = 1;
					break;
				case 2:
					type = SEQUENCE;
					mSubType = 2;
					break;
				case 3:
					type = SOUND;
					mSubType = 3;
					break;
				case 4:
					type = SOUND;
					mSubType = 4;
					break;
				default:
					DEBUG.p( "AUDIO:pDetermineType failed. mResourceID "+mResourceID+" not found. " +
						"Type "+subType+" mApplication "+mApplication );
					break;

			}
		}
		return( type );
	}

	/** getMimeType
* <p>#
* returns the MIME-type of the tone's data, or null if it can't be determined
* </#>
*/
	public String	getMimeType()
	{
		String MIMETYPE = null;
		synchronized (mIsLoading) {
			if ( pDetermineType() != UNKNOWN )
			{
				// mSubType holds the raw subtype and is matched against the type constants by
				// numeric value. Subtypes 3 and 4 are sounds, reported as wav and aif.
				switch ( mSubType )
				{
				case SEQUENCE:
					MIMETYPE = sAudio_midi;
					break;
				case SEQUENCE_RTX:
					MIMETYPE = sAudio_rmf;
					break;
				case SEQUENCE_HEX_RINGTONE:
					MIMETYPE = sAudio_wav;
					break;
				case SOUND:
					MIMETYPE = sAudio_aif;
					break;
				}
			}
		}
		return ( MIMETYPE );
	}

	/** getData
	 * <p>
	* gets handles to the underlying data format for the tone, i.e. sequence or sound.
	* Returns null if the tone restricts copying.
	* </#>
	*/
	public Object getData()
	{
		// Bit 0x01 of the rights withholds the data. RTX and hex ringtone tones return null in any
		// case, since only SEQUENCE and SOUND are matched.
		if ((mRights & 0x01)==0)
		{
			synchronized (mIsLoading) {
				switch (mType) {
					case SEQUENCE:
						return mSeq;
					case SOUND:
						return mSound;
					default:
						return null;
				}
			}
		}
		else
			return null;
	}

	boolean isAutoDelete() {
		return mAutoDelete;
	}

	/** load
	 * <ul>
	 * 	<li> loads the tone
	 * </ul>
	* <p>#
	* @return (<code>int</code>) code for the load operation.
* <TABLE cellspacing=0 cellpadding=6 width="100%" border=1 CLASS="sttable">
* <tr><th> Error code</th><th> Description </th> </tr>
* <tr><td> OK </td><td> The tone was loaded, or was already loaded </td> </tr>
* <tr><td> NOT_VALID </td><td> The tone's data could not be loaded or its type is unknown </td> </tr>
* </TABLE>	 
* <p>#
	* </#>
	*/
	int load( boolean autoDelete )
	{
		int ans = Errors.OK;
		int tType;

		// stash the autodelete flag for all loads we do after this call
		mAutoDelete = autoDelete;
		if ( ! isLoaded() )
		{
			tType = mType;
			// mType stays UNKNOWN until detected. pDestroy resets it for byte-built tones, so
			// their data is examined again on reload.
			if ( tType == UNKNOWN )
				tType = pDetermineType();
			synchronized (mIsLoading) {

				Tools.debugPrint( 0, "AUDIO:loading..." );

				// Each loader sets mType to its own branch before trying, so mType reflects the
				// branch taken even when loading fails.
				switch( tType )
				{
					case SEQUENCE:
						Tools.debugPrint( 3, "AUDIO:sequence load" );
						mSeq = pLoadSequence( autoDelete );
						if ( mSeq == null )
							ans = Errors.NOT_VALID;
						break;
					case SEQUENCE_RTX:
						Tools.debugPrint( 3, "AUDIO:sequence_rtx load" );
						mSeq = pLoadRTXSequence(autoDelete);
						if ( mSeq == null )
							ans = Errors.NOT_VALID;
						break;
					case SEQUENCE_HEX_RINGTONE:
						Tools.debugPrint( 3, "AUDIO:sequence_hex_ringtone load" );
						mSeq = pLoadRingtoneSequence( autoDelete );
						if ( mSeq == null )
							ans = Errors.NOT_VALID;
						break;
					case SOUND:
						Tools.debugPrint( 3, "AUDIO:sound load" );
						mSound = pLoadSound( autoDelete );
						if ( mSound == null )
							ans = Errors.NOT_VALID;
						break;
					default:
						Tools.debugPrint( 3, "AUDIO:unknown load type "+tType );
						ans = Errors.NOT_VALID;
				}
			}
		}

		// Runs whether or not anything was loaded now, so an already loaded tone gets its route,
		// volume and volume class pushed again. The current volume is kept, and
		// a failed load leaves the runtime ID at 0.
		setRuntimeID();
		setRoute( mRoute );
		setVolume( mVolume );		// set up volume, and class
		return( ans );
	}

	/**
	 * Fills a new sound from the bytes if present, else from the resource. Returns null with
	 * mSound null on any failure.
	 */
	private final Sound pLoadSound(  boolean autoDelete )
	{
		boolean fSuccess = false;

		mType = SOUND;

		if ( ! isLoaded() )
		{
			try {
				// mSound is assigned before loading so that isLoaded() and the cleanup below both
				// see it.
				mSound = AudioManager.createSound( autoDelete, 3 );
				if ( mSound != null )
				{
					if ( mDataToParse != null )
					{
						fSuccess = mSound.loadFromFile( mDataToParse );
						if (AudioManager.getDebugLevel() > 3) {
							DEBUG.p(mDataToParse, 0, 50);
						}
					} else {
						fSuccess = mSound.loadFromResource( mResourceID, mApplication );
					}
				}

				// check our loop points for default tone loading
				if ( fSuccess )
				{
					mSoundLoopStart = mSound.getSampleStartLoopPoint();
					mSoundLoopEnd = mSound.getSampleEndLoopPoint();
					// Equal loop points mean the data defines no loop, so the whole sample becomes
					// the loop. For example, a 0/0 pair turns into 0 to getPlaybackLength().
					if ( mSoundLoopStart == mSoundLoopEnd )
					{
						mSoundLoopStart = 0;
						mSoundLoopEnd = mSound.getPlaybackLength();
					}
				}
			} catch (Exception e) { }		// create or load failed
			// Any exception counts as failure. The partly built sound is destroyed and null is
			// returned, so mSound never holds an unloaded object.
			if ( ! fSuccess )
			{
				Tools.debugPrint(3, "AUDIO:Failed to load sound");
				if ( mSound != null )
				{
					mSound.destroy();
					mSound = null;
				}
			}
		}
		return ( mSound );
	}

	/**
	 * Builds a sequence from the hex ringtone string. On failure it returns null and leaves mSeq
	 * null.
	 */
	private final Sequence pLoadRingtoneSequence( boolean autoDelete )
	{
		boolean fSuccess = false;

		mType = SEQUENCE_HEX_RINGTONE;

		if ( ! isLoaded() )
		{
			try {
				mSeq = AudioManager.createSequence( autoDelete, 3 );
				if ( mSeq != null ) {
					fSuccess = mSeq.loadFromRingtone( mRingToneString );
				}
			} catch (Exception e) { }		// create or load failed
			if ( ! fSuccess )
			{
				Tools.debugPrint(3, "AUDIO:Failed to load ringtone sequence");
				if ( mSeq != null )
				{
					mSeq.destroy();
					mSeq = null;
				}
			}
		}

		return ( mSeq );
	}

	/**
	 * Builds a sequence from the RTX string. On failure it returns null and leaves mSeq null.
	 */
	private final Sequence pLoadRTXSequence( boolean autoDelete)
	{
		boolean fSuccess = false;

		mType = SEQUENCE_RTX;

		if ( ! isLoaded() )
		{
			try {
				mSeq = AudioManager.createSequence( autoDelete, 3 );
				if ( mSeq != null ) {
					fSuccess = mSeq.loadFromRtx( mRTXString );
				}
			} catch (Exception e) { }		// create or load failed
			if ( ! fSuccess )
			{
				Tools.debugPrint(3, "AUDIO:Failed to load RTX sequence");
				if ( mSeq != null )
				{
					mSeq.destroy();
					mSeq = null;
				}
			}
		}

		return ( mSeq );

	}

	/**
	 * Builds a sequence from the bytes if present, else from the resource. On failure it returns
	 * null and leaves mSeq null.
	 */
	private final Sequence pLoadSequence( boolean autoDelete )
	{
		boolean fSuccess = false;

		mType = SEQUENCE;

		if ( ! isLoaded() )
		{
			try {
				mSeq = AudioManager.createSequence( autoDelete, 3 );
				if ( mSeq != null ) {
					if ( mDataToParse != null ) {
						fSuccess = mSeq.loadFromFile( mDataToParse );
					} else {
						fSuccess = mSeq.loadFromResource( mResourceID, mApplication );
					}

					// take the default volume and tempo of the Tone from the
					// loaded sequence of this type
					if ( fSuccess && mSeq.getType() == 2 )
					{
						// This replaces the defaultVolume passed to the constructor.
						// mDefaultVolume follows it, so USE_DEFAULT_VOLUME later restores the
						// level stored in the data.
						mVolume = mSeq.getVolume();
						mDefaultVolume = mVolume;

						mTempo = mSeq.getMasterTempo();
					}
				}
			} catch (Exception e) { }		// create or load failed
			if ( ! fSuccess )
			{
				Tools.debugPrint(3, "AUDIO:Failed to load sequence");
				if ( mSeq != null )
				{
					mSeq.destroy();
					mSeq = null;
				}
			}
		}
		return ( mSeq );
	}

	/** displayState
	 * <p>
	* displays state of tone to debug monitor
	* </#>
	*/
	public void displayState( )
	{
		DEBUG.p("AUDIO:Display Tone "+mGroup+":"+mName+" state");
		DEBUG.p("       MIME type "+getMimeType() );
		DEBUG.p("       mType "+mType+" mSubType "+mSubType);
		DEBUG.p("       mApplication "+mApplication);
		DEBUG.p("       mResourceID "+mResourceID+" mProductID "+mProductID);
		DEBUG.p("       mOrigin "+mOrigin+" mRights "+mRights);
		DEBUG.p("       mLoop "+mLoop+" mDefaultLoop "+mDefaultLoop);
		DEBUG.p("       mVolume "+mVolume+" mDefaultVolume "+mDefaultVolume);
		DEBUG.p("       mTranspose "+mTranspose+" mTempo "+mTempo);
		DEBUG.p("       mPlaybackFilter "+mPlaybackFilter+" mOriginalFilter "+mOriginalFilter);
		DEBUG.p("       mClass "+mClass+" mPlaybackClass "+mPlaybackClass);
		DEBUG.p("       mPriority "+mPriority+" mRuntimeID "+mRuntimeID);
	}

	/** Tone.Tone
* <table border cellpadding="6">
* <caption align="bottom"> Errors codes</caption>
* <TBODY>
* <tr><th>Error code</th><th> Description</th> </tr>
* <tr><td> OK </#td><td> no error in operation </td> </tr>
* <tr><td> NOT_FOUND </TD><TD> cannot find file specified by resourceID </TD> </TR>
* <tr><td> NOT_SETUP </TD><TD> audio system is in invalid state </TD> </TR>
* <tr><td> NOT_VALID </TD><TD> the data in the sound is not recognized </TD> </TR>
* </TBODY>
* </table>
* </#>
*/
	public interface Errors
	{
		int OK         = 0;	/** no error in operation */
		int NOT_FOUND  = -1;/** cannot find file specified by resourceID */
		int NOT_SETUP  = -2;/** audio system is in invalid state */
		int NOT_VALID  = -3;/** the data in the sound is not recognized */
	}


	/**
*
* constructor for a tone loaded from the application's resources
* @param  resourceID resource id of tone to be loaded from the application's resources
* @param  isLoaded   load the tone into memory? if so, a "fast" start will occur later
* @param  defaultLoop if this sound is started without loop specified, should it loop?
* @param  priority   default priority
* @param  defaultVolume default volume setting for the sound
* @param  mask	    filter to use during playback
* @param  classType class type of sound
* @param  route      routing mask
* @param  rights     restrictions on the tone
* @param name		   Tone name
* @param group		   Tone group
*
 */
	public Tone( int resourceID, boolean isLoaded, boolean defaultLoop, int priority,
		int defaultVolume, int mask, int classType, int route, int rights, String name, String group )
	{
				// The lock must exist before anything else, because load() synchronizes on it and
				// may run at the end of this constructor.
				initLock();
		pSetDefaults( resourceID, defaultLoop, priority, defaultVolume, mask, classType, route,
			rights, name, group );
		if ( isLoaded )
			load(false);
	}


	/** constructor for RTX string
	 * <p>#
	* @param isRtx is the string RTX, or a hex ringtone
	* @param RTXString string message of RTX
	* @param isLoaded load the tone into memory? if so, a "fast" start will occur later
	* @param defaultLoop if this sound is started without loop specified, should it loop?
	* @param priority default priority
	* @param defaultVolume default volume setting for the sound
	* @param mask filter to use during playback
	* @param classType class type of sound
	* @param name		   Tone name
	* @param group		   Tone group
	* </#>
	*/
	public Tone( boolean isRtx, String RTXString, boolean isLoaded, boolean defaultLoop, int priority,
		int defaultVolume, int mask, int classType, String name, String group )
	{
		// The resource ID comes from ToneGallery and feeds the default name and product ID.
		this( isRtx, ToneGallery.generateResourceID(), RTXString, isLoaded, defaultLoop, priority, 
			defaultVolume, mask, classType, name, group );
	}

	/** constructor for RTX string
	 * <p>#
	* @param isRtx is the string RTX, or a hex ringtone
	* @param resourceID resource id of tone
	* @param RTXString string message of RTX
	* @param isLoaded load the tone into memory? if so, a "fast" start will occur later
	* @param defaultLoop if this sound is started without loop specified, should it loop?
	* @param priority default priority
	* @param defaultVolume default volume setting for the sound
	* @param mask filter to use during playback
	* @param classType class type of sound
	* @param name Tone name
	* @param group Tone group
	* </#>
	*/
	public Tone( boolean isRtx, int resourceID, String RTXString, boolean isLoaded, boolean defaultLoop, int priority,
		int defaultVolume, int mask, int classType, String name, String group )
	{
		// Lock first, for the same reason as in the resource constructor.
		initLock();
		// String and byte tones always use route 3 and rights 0.
		pSetDefaults( resourceID, defaultLoop, priority, defaultVolume, mask, classType,
			3, 0, name, group );
		// An RTX string leaves mType UNKNOWN until detection, while a hex ringtone fixes its type
		// at once.
		if (isRtx)
			mRTXString = RTXString;
		else {
			mType = SEQUENCE_HEX_RINGTONE;
			mRingToneString = RTXString;
		}
		if ( isLoaded )
			load(false);
	}

	/** constructor for Byte Array of unknown data
	* @param dataToParse Is byte array to parse
	* @param resourceID resource id of tone
	* @param isLoaded load the tone into memory? if so, a "fast" start will occur later
	* @param defaultLoop if this sound is started without loop specified, should it loop?
	* @param priority default priority
	* @param defaultVolume default volume setting for the sound
	* @param mask filter to use during playback
	* @param classType class type of sound
	* @param name Tone name
	* @param group Tone group
	*
	*/
	public Tone( byte[] dataToParse, int resourceID, boolean isLoaded, boolean defaultLoop, int priority,
		int defaultVolume, int mask, int classType, String name, String group )
	{
		// Lock first, because load() and pDetermineType callers depend on it.
		initLock();
		pSetDefaults( resourceID, defaultLoop, priority, defaultVolume, mask, classType,
			3, 0, name, group );
		// Null bytes leave mType UNKNOWN and mDataToParse null, so the tone is later looked up by
		// resourceID.
		if ( dataToParse != null ) {
			mDataToParse  = dataToParse;
			// Without an immediate load the type is still detected now, which also records
			// mSubType.
			if ( isLoaded )
				load(false);
			else
				mType = pDetermineType();
		}
	}
}
