package danger.ui;

import danger.audio.Profile;
import danger.audio.ProfileGallery;
import danger.audio.Sound;

/**
 * Displays playback progress of a Sound.
 */
class SoundPlayer extends AudioPlayer {

    /** The Sound object we are previewing */
    Sound mSound;

    /**
     * Plays the sound and waits until it is done.
     */
    public final void run() {
        mSound.start();
        // stop() may have finished playback already. The method then returns without setting
        // progress or calling done().
        if (mFinished)
            return;
        // Microseconds to milliseconds, e.g. 2,500,000 µs gives 2500 ms.
        final int msTotal = mSound.getMicrosecondLength() / 1000;
        setProgressBar(getPosition(), msTotal);

        // Spins without sleeping until the sound reports done or mFinished is set elsewhere.
        while (!mFinished) {
            if (mSound.isDone()) {
                mFinished = true;
            }
        }
        done();
    }
    
    /**
     * @return the current playback position, in milliseconds
     */
    final int getPosition() {
        return mSound.getMicrosecondPosition() / 1000;
    }

    /**
     * stops and destroys the sound and stops the timer.
     */
    final void stop() {
        mSound.stop();
        mSound.destroy();
        if (mTimer != null)
            mTimer.stop();
    }

    /**
     * Creates a SoundPlayer for the specified Sound, using the current
     * profile's buzz and flash settings.
     */
    public SoundPlayer(AudioPreviewWindow parent, Sound sound) {
        mParent = parent;
        mSound = sound;
        Profile profile = ProfileGallery.getCurrent();
        sound.setBuzzFlash(profile.allowBuzz(), profile.allowFlash());
    }
}
