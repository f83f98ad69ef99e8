package danger.ui;

import danger.app.Event;
import danger.app.Listener;
import danger.app.Timer;

abstract class AudioPlayer extends Listener implements Runnable
{
    abstract void stop();
    abstract int  getPosition();
    
    /**
     * Handles STOP by marking finished and halting the timer before stopping playback; timer ticks
     * (EVENT_TIMER) report the current position to the parent window as UPDATE_VALUE.
     */
    public final boolean receiveEvent(Event e)
    {
    if (e.type == AudioPreviewWindow.STOP)
    {
      mFinished = true;
      if (mTimer != null) 
          mTimer.stop();
      stop();
      return true;
    }
    else if (e.type == Event.EVENT_TIMER) // periodic timer event: report the current position
    {
      Event f = new Event(mParent, AudioPreviewWindow.UPDATE_VALUE, 0, getPosition(), null);
      sendEvent(f);
      return true;
    }
    else
      return super.receiveEvent(e);
    }
  
  /**
   * Stops the position timer before telling the parent playback is DONE, so no further updates
   * follow.
   */
  protected final void done()
  {
    if (mTimer != null) 
        mTimer.stop();
    sendEvent(new Event(mParent, AudioPreviewWindow.DONE));
  }

  /**
   * Sends length and position to the parent first, then starts a repeating timer so position
   * updates follow every TIMER_INTERVAL.
   */
  protected final void setProgressBar(int position, int length)
  {
    sendEvent(new Event(mParent, AudioPreviewWindow.SET_VALUES, length, position, null));
    mTimer = new Timer(AudioPreviewWindow.TIMER_INTERVAL, true, this);
    mTimer.start();
  }

  public AudioPlayer()
  {
  }

  protected AudioPreviewWindow mParent;
  protected boolean   mFinished;
  protected Timer     mTimer;
}
