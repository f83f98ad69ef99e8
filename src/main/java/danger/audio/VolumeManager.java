package danger.audio;

import danger.util.DEBUG;

/** Manages volume settings for a variety of audio sources.
*/
public class VolumeManager
{
   /** Number of volume classes used in the volume pool or <tt>sVolumeState</tt>. */
   private static final int VOLUME_CLASSES = 9;

   /**
      Volume/mute state pool.
      Volumes are from 0-100; 100 being maximum.  Muting is independent of volume.
      Master controls all volumes/mutings.
   */
   private static final VolumeState sVolumeState[] = new VolumeState[] 
   {
      new VolumeState(VolumeSelector.MASTER, 100),
      new VolumeState(VolumeSelector.APPS, 100),
      new VolumeState(VolumeSelector.FOREGROUND, 100),
      new VolumeState(VolumeSelector.BACKGROUND, 100),
      new VolumeState(VolumeSelector.SYSTEM, 40),
      new VolumeState(VolumeSelector.KEYS, 40),
      new VolumeState(VolumeSelector.BUZZER, 100),
      new VolumeState(VolumeSelector.FLASHER, 100),
      new VolumeState(VolumeSelector.PHONE, 100),
   };

   /** May be invoked at system startup to ensure static initialiser invoked */
   public static void initialize()
   {
      // The body is empty. Calling it loads the class, which builds sVolumeState.
      return;
   }

   /** Debugging function to display current state of VolumeManager. */
   public static void displayState()
   {
      DEBUG.p("#### VolumeManager state ####");

      boolean muted = isMuted(VolumeSelector.MASTER);
      DEBUG.p(new StringBuffer("\tkMaster muted: ").append(muted).toString());
      DEBUG.p(new StringBuffer("\tkMaster volume ").append(getVolume(VolumeSelector.MASTER)).toString());

      muted = isMuted(VolumeSelector.FOREGROUND);
      DEBUG.p(new StringBuffer("\tkForeground muted: ").append(muted).toString());
      DEBUG.p(new StringBuffer("\tkForeground volume ").append(getVolume(VolumeSelector.FOREGROUND)).toString());

      muted = isMuted(VolumeSelector.BACKGROUND);
      DEBUG.p(new StringBuffer("\tkBackground muted: ").append(muted).toString());
      DEBUG.p(new StringBuffer("\tkBackground volume ").append(getVolume(VolumeSelector.BACKGROUND)).toString());

      muted = isMuted(VolumeSelector.SYSTEM);
      DEBUG.p(new StringBuffer("\tkSystem muted: ").append(muted).toString());
      DEBUG.p(new StringBuffer("\tkSystem volume ").append(getVolume(VolumeSelector.SYSTEM)).toString());

      muted = isMuted(VolumeSelector.KEYS);
      DEBUG.p(new StringBuffer("\tkKeys muted: ").append(muted).toString());
      DEBUG.p(new StringBuffer("\tkKeys volume ").append(getVolume(VolumeSelector.KEYS)).toString());

      muted = isMuted(VolumeSelector.FLASHER);
      DEBUG.p(new StringBuffer("\tkFlash muted: ").append(muted).toString());

      muted = isMuted(VolumeSelector.BUZZER);
      DEBUG.p(new StringBuffer("\tkBuzzer muted: ").append(muted).toString());
   }

   /**
      Set volumes and mutes to default states.
   */
   static void resetDefaults()
   {
      setVolume( VolumeSelector.MASTER, 100 );
      setVolume( VolumeSelector.APPS, 100 );
      setVolume( VolumeSelector.FOREGROUND, 100 );
      setVolume( VolumeSelector.BACKGROUND, 100 );
      setVolume( VolumeSelector.SYSTEM, 40 );
      setVolume( VolumeSelector.KEYS, 40 );
      setVolume( VolumeSelector.BUZZER, 100 );
      setVolume( VolumeSelector.FLASHER, 100 );
      setVolume( VolumeSelector.PHONE, 100 );

      setMute( VolumeSelector.MASTER, false );
      setMute( VolumeSelector.APPS, false );
      setMute( VolumeSelector.FOREGROUND, false );
      setMute( VolumeSelector.BACKGROUND, false );
      setMute( VolumeSelector.SYSTEM, false );
      setMute( VolumeSelector.KEYS, false );
      setMute( VolumeSelector.BUZZER, false );
      setMute( VolumeSelector.FLASHER, false );
      setMute( VolumeSelector.PHONE, false );
   }

   ///////////////////////////////////////////////////////////////////////////////////
   //
   // PRIVATE METHODS
   //
   ///////////////////////////////////////////////////////////////////////////////////

   private static final int pGetSizeOfVolumePool()
   {
      return (sVolumeState.length);
   }

   private static final VolumeState pGetVolumeStateFromIndex( int i )
   {
      return sVolumeState[i];
   }

   private static final VolumeState pGetVolumeState( int type )
   {
      VolumeState theState = null;

      int size = pGetSizeOfVolumePool();
      for ( int i = 0; i < size; i++ )
      {
         theState = pGetVolumeStateFromIndex(i);
         // The pool is searched by mIDClass, not by array index, because the entries are not
         // stored in selector order.
         if ( theState.mIDClass == type )
         {
            break;
         }
         theState = null;
      }

      return theState;
   }

   static int pGetVolume( int type )
   {
      // An unknown selector reads as full volume, while isMuted treats it as unmuted.
      int volume = 100; // default to 100 if the pointer is null
      VolumeState theState = pGetVolumeState(type);
      if (theState!=null)
      {
         volume = theState.mLevel;
      }

      return volume;
   }

   static void pSetVolume( int type, int amount )
   {
      VolumeState theState = pGetVolumeState(type);

      if(theState!=null)
      {
         theState.mLevel = amount;
         // The cooked value is sent here, applying master volume and mute, as setMute does.
         AudioManager.setVolume(getVolume(type), type);
      }
   }

   /**
    * Set the volume controls for the current profile
    *
    * @param profile the active user profile
    */
   static void setVolumes( Profile profile )
   {
      pSetVolume( VolumeSelector.FOREGROUND, profile.getForegroundVolume() );
      pSetVolume( VolumeSelector.BACKGROUND, profile.getBackgroundVolume() );
      pSetVolume( VolumeSelector.SYSTEM, profile.getSystemVolume() );

      // Key volume is scaled by system volume. System 40 and key 50 give 40 * 50 / 100 = 20.
      pSetVolume(VolumeSelector.KEYS, (profile.getSystemVolume() * profile.getKeyVolume() / 100));

      setMute( VolumeSelector.BUZZER, !profile.allowBuzz() );
      setMute( VolumeSelector.FLASHER, !profile.allowFlash() );
   }

   ///////////////////////////////////////////////////////////////////////////////////
   //
   // PUBLIC METHODS
   //
   ///////////////////////////////////////////////////////////////////////////////////

   /** Set the volume for the specified audio class. Volume should be specified from 0 to 100. */
   public static void setVolume( int type, int volume ) {
      pSetVolume( type, volume );
   }

   /** Get the cooked volume for the specified audio source class. If <tt>raw</tt> is true, return raw volume value. */
   public static int getVolume(int type, boolean raw)
   {
      int volume = 0;
      
      if (raw)
      {
         return pGetVolume( type);
      }
      // The cooked volume is 0 when either master or this class is muted. Otherwise it is master *
      // level / 100, so master 80 and class 40 give 32.
      if ( !isMuted(VolumeSelector.MASTER) && !isMuted(type) )
      {
         volume = (pGetVolume( VolumeSelector.MASTER ) * pGetVolume(type)) / 100;
      }
      if (AudioManager.getDebugLevel()> 1)
      {
         DEBUG.p(new StringBuffer("AUDIO:GetVolume ")
            .append(type).append(" = ")
            .append(pGetVolume(type)).append(", ")
            .append(volume).toString());
      }

      return volume;
   }

   /** Get the cooked volume for the specified audio source class */
   public static int getVolume(int type)
   {
      return getVolume(type, false);
   }

   public static boolean isMuted(int type) {
   
      VolumeState theState = pGetVolumeState(type);
      if(theState!=null) {
         return(theState.mMuted); 
      }

      return false;
   }

   public static void setMute(int type, boolean mute) {

      VolumeState theState = pGetVolumeState(type);

      if(theState!=null) {
         theState.mMuted = mute;
         if (AudioManager.getDebugLevel()> 1) {
            DEBUG.p(new StringBuffer("VolumeManager.SetMute ")
               .append(type).append(' ').append(mute).toString());
         }
         // After the mute flag changes, the cooked volume for this class is sent. Unmuting master
         // only resends master, not the other classes.
         AudioManager.setVolume(getVolume(type), type);
      }
   }

   public static void mute(int type) {
      setMute(type, true);
   }

   public static void unmute(int type) {
      setMute(type, false);
   }
}
