package danger.ui;

import danger.app.Event;
import danger.app.ResourceDatabase;
import danger.app.ResourceIDs;
import danger.app.SystemEventIds;
import danger.app.Timer;
import danger.audio.AudioManager;
import danger.audio.Sequence;
import danger.audio.Sound;
import danger.internal.BitmapIDs;
import danger.system.Strings;
import danger.util.DEBUG;
import danger.util.format.StringFormat;

/**
 * Window that plays a sound or sequence and shows its progress,
 * with a Stop button.
*/
public class AudioPreviewWindow extends DialogWindow implements ResourceIDs
{

/**
 * Play the requested sound or sequence in a new preview window.
 * The window shows itself when the data can be played; otherwise
 * an error alert is shown.
 * @param name  Window title, or null for the default title.
 * @param data  Sound data to be played.
 * @return The new AudioPreviewWindow
 */
static public AudioPreviewWindow play(String name, byte[] data)
{
  return new AudioPreviewWindow(name, data);
}



  protected AudioPreviewWindow(String name, byte[] data)
  {
    super((name != null) ? name : Strings.get(-9015), 0, false);
    initFields();

    mAudioData = data;
    int w = Screen.getWidth() * 95 / 100;

    ImageView iv = new ImageView(ResourceDatabase.getSysBitmap(BitmapIDs.ID_BITMAP_SPEAKER));
    iv.setPosition(4, 5);
    addChild(iv);
    iv.show();

    mProgressBar = new ProgressBar(-1, -1, -1);
    Layout.positionToRight(mProgressBar, iv, 3, 5);

    mProgressBar.setWidth(w - mProgressBar.getLeft() - 2);
    addChild(mProgressBar);
    mProgressBar.show();

    StaticText st = new StaticText("");
    Layout.positionBelow(st, mProgressBar, mProgressBar.getLeft(), 2);
    st.setWidth(w - st.getLeft() - 2);
    addChild(st);
    st.show();

    mInfoView = st;
    
    Button stopBtn = this.addBottomFrameButton(Strings.get(-9016), SystemEventIds.AUDIO_PREVIEW_WINDOW_STOP, 0, null, '\002');
    
    this.setDefaultFrameButton(stopBtn);
    
    setBorders(0,2,0,0);
    
    // Create the timer 
    mTimer = new Timer(TIMER_INTERVAL, true, this);

    // makePlayer returns null when the data loads as neither a Sequence nor a Sound; in that case
    // the window is never shown and an error alert appears instead.
    mPlayer = makePlayer(mAudioData);
    if (mPlayer != null)
    {
        show();
        mTimer.start();
        // Playback runs on its own thread so the constructor and event handling are not blocked.
        new Thread(mPlayer).start();
    }
    else
    {
      DEBUG.p("AudioPreviewWindow::Invalid data. Can't play. Closing...");

        hide();
        ResourceDatabase.getSysAlert(-8031).show();
    }
    
    // Registered in every case, including the failed-data path; hide() unregisters, and hide() is
    // already called on that path before this line.
    EventManager.registerForActiveVoiceCallsEvent(this);
  }
  
  public final void hide()
    {
        super.hide();

        // mTimer is null once SET_VALUES has arrived, hence the check.
        if (mTimer != null) mTimer.stop();
        if (mPlayer != null) mPlayer.stop();  // In case its still playing
        EventManager.unregisterForActiveVoiceCallsEvent(this);
    }


public final boolean receiveEvent(Event e)
  {
  switch (e.type)
    {
    case SystemEventIds.AUDIO_PREVIEW_WINDOW_STOP: // stop button
        hide();
        return true;

    case Event.EVENT_NUM_ACTIVE_VOICE_CALLS_CHANGED:
        {
        // A positive what means an active voice call, which closes the preview.
        if (e.what > 0)
            {
            hide();
            }
        return true;
        }
        
    case Event.EVENT_TIMER: // timer tick
        {
        mProgressBar.advanceState();
        mProgressBar.invalidate();
        
        return true;
        }
        
    case Event.EVENT_WIDGET_UP:
        {
        if (!super.receiveEvent(e))
            {
            // When the superclass does not handle the key, -3 closes the window only if a cancel
            // button exists; otherwise the event is left unhandled.
            if ((e.what != -3) || (getCancelButton() == null))
                {
                return false;
                }
            else hide();
            }

        return true;
        }
        
    case SET_VALUES:
        {
        mProgressBar.setMaxValue(e.what);
        mProgressBar.setValue(e.data);
        mProgressBar.invalidate();
        // e.what is the length in milliseconds, shown in whole seconds; for example 12500 shows as
        // 12.
        mInfoView.setText(StringFormat.fromRsrc(-9014, String.valueOf(e.what / 1000)));
        invalidate();
        
        // The animation timer is no longer needed once real position values arrive from the
        // player.
        mTimer.stop();
        mTimer = null;
        return true;
        }
        
    case UPDATE_VALUE:
        {
        mProgressBar.setValue(e.data);
        mProgressBar.invalidate();
        return true;
        }
        
    case DONE:
        hide();
        return true;

    default:
        return super.receiveEvent(e);
    }
  }


public boolean eventWidgetDown(int what, Event e)
  { // widget event -9 closes the preview
  // Hides but still passes the event on to the superclass.
  if (what == -9)
    hide();
  return super.eventWidgetDown(what, e);
  }


  /* 
   * Returns a player based on the type of data passed in.
   */
private final AudioPlayer makePlayer(byte[] data)
  {
  AudioPlayer ret = null;
  Object obj = AudioManager.load(data);
  
  if (obj instanceof Sequence)
    ret = new SequencePlayer(this, (Sequence) obj);
  else if (obj instanceof Sound)
    ret = new SoundPlayer(this, (Sound) obj);

  return ret;  
  }



  /**
   * Stores the displayed size value.
   * @param sz The displayed size
   */
public void setDisplayedSize(int sz)
  {
  mDisplayedSize = sz;
  }



  
  private final void initFields()
  {
    mDisplayedSize  = 0;
  }


  ProgressBar     mProgressBar;
  StaticText        mInfoView;
  private byte[]    mAudioData;                   // audio data to play
  private AudioPlayer mPlayer;
  private Timer       mTimer;
  private boolean     mWaitingToPlay;

  private int         mAudioPosition;
  private int         mAudioLength;
  private int         mDisplayedSize;

  //internal events
  static final int  TIMER_INTERVAL = 500; /* milliseconds */
  static final int  START  = 1001;
  static final int  STOP  = 1002;
  static final int  SET_VALUES = 1003;
  static final int  UPDATE_VALUE  =1004;
  static final int  DONE  = 1005;

}
