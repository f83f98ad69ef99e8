package danger.audio;

/** reflects a state of volume (level) and/or mute (T/F). */
final class VolumeState
{
   /** Identifies this state's volume type; see VolumeSelector volume identifier constants */
   int mIDClass;
   /** Specifies volume level from 0-100; 100=highest */
   int mLevel;
   /** Specifies volume muting; T=mute */
   boolean mMuted;

   /**
   * Create a VolumeState with specific initial values.
   * @param aIDClass One of the IDs from VolumeSelector
   * @param aLevel Volume level as an integer 0-100
   */
   VolumeState(int aIDClass, int aLevel)
   {
      // No range check is done here. The level is used as given in the volume arithmetic.
      mLevel = aLevel;
      mMuted = false;
      mIDClass = aIDClass;
   }
}
