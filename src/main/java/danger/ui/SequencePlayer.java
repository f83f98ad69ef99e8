package danger.ui;

import danger.audio.Sequence;

/**
 * Subclass of AudioPlayer that handles Sequences.
 */
class SequencePlayer extends AudioPlayer
{
    public final void run()
	{
	   // re-start each time we are run
	   mSequence.start(7, mSequence.getVolume());
	   
	   if (!mFinished) {
			// Microseconds to milliseconds. For example, 2500000 becomes 2500.
			int length = mSequence.getMicrosecondLength() / 1000;
		
			// need to wait for done from this sequence!
			setProgressBar(getPosition(), length);		
			
			// Polls until the sequence is done or mFinished is set, then calls done().
			while (!mFinished) {
				if (mSequence.isDone()) mFinished = true;	
			}
			done();
		}
	}
	
	void stop()
	{
		mSequence.stop();
		// Stops the sequence before destroying it.
		mSequence.destroy();
			
		if (mTimer != null) {
			mTimer.stop();
		}
	}

	final int getPosition()
	{
		return mSequence.getMicrosecondPosition() / 1000;
	}

    public SequencePlayer(AudioPreviewWindow parent, Sequence s)
	{
		       mParent = parent;
		       mSequence = s;
	}

	Sequence 	mSequence;
}
