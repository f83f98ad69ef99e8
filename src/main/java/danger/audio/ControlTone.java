/*
 * Pairs a Tone with a mute-after-play flag that starts false.
 */
package danger.audio;

// Simple support class
class ControlTone
{
    ControlTone(Tone tone)
    {
        mTone = tone; mMuteAfterPlay = false;
    }

    Tone mTone;
    boolean mMuteAfterPlay;
}
