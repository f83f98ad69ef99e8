/*
 * Shows a slider that reads and writes the phone interface's volume for one speaker, chosen when
 * the window opens and changed on headset events. Opening the window starts mic-jack polling, and
 * hiding it stops polling. Any key other than return, and widget input the slider does not consume
 * (apart from a few listed codes), hides the window and resends the event to the app's front
 * window.
 */
package danger.ui;

import danger.SystemStrings;
import danger.app.Application;
import danger.app.Event;
import danger.system.Hardware;
import danger.system.Strings;

public class PhoneVolumeSliderWindow extends SliderWindow implements SystemStrings
{
    private int mSpeaker;
    private boolean mPollingMicjack;

    public static void showSystemPhoneVolumeSliderWindow()
    {
        SliderWindow volume = new PhoneVolumeSliderWindow();

        WindowManager.makeSystem( volume );
        volume.centerOnScreen();
        volume.show();
    }

    private final void updateSpeaker( int speaker )
    {
        mSpeaker = speaker;
        // Calls the superclass setter so that loading the stored volume does not write it straight
        // back to the hardware.
        super.setValue( Hardware.getPhoneInterface().getSpeakerVolume( mSpeaker ) );
    }

    public void show()
    {
        pollMicjack( true );
        updateSpeaker( Hardware.getPhoneInterface().getActiveSpeaker() );
        super.show();
    }

    public void showAt( Point position )
    {
        pollMicjack( true );
        updateSpeaker( Hardware.getPhoneInterface().getActiveSpeaker() );
        super.showAt( position );
    }

    public void hide()
    {
        super.hide();
        pollMicjack( false );
    }

    public void setValue( int value )
    {
        super.setValue( value );
        // Each user change is applied to the hardware at once, for the speaker last chosen by
        // updateSpeaker.
        Hardware.getPhoneInterface().setSpeakerVolume( mSpeaker, value );
    }

    public boolean receiveEvent( Event event )
    {
        boolean handled = false;

        switch ( event.type ) {
        case Event.EVENT_HEADSET_STATUS:
            // An event whose what is -2 selects speaker 0; any other value selects speaker 1.
            updateSpeaker( 1 - ((event.what == -2) ? 1 : 0) );
            handled = true;
            break;
        }

        return handled || super.receiveEvent( event );
    }

    public boolean eventPeriodicPulse( int msec )
    {
        // Periodic pulses are passed to the active app window, so it keeps running while the
        // slider is up.
        return Screen.getActiveAppWindow().eventPeriodicPulse( msec );
    }

    public boolean eventWidgetUp( int widget, Event event )
    {
        // Up and down events use different lists of codes that return false without hiding the
        // window.
        if ( !super.eventWidgetUp( widget, event ) ) switch ( widget ) {
        case -9:
        case -8:
        case -7:
        case -6:
        case -5:
        case -4:
            return false;
        default:
            hideAndPostEventToWindowBelow( event );
            return false;
        }
        return true;
    }

    public boolean eventWidgetDown( int widget, Event event )
    {
        if ( !super.eventWidgetDown( widget, event ) ) switch ( widget ) {
        case -9:
        case -4:
        case -3:
        case -2:
            return false;
        default:
            hideAndPostEventToWindowBelow( event );
            return false;
        }
        return true;
    }

    public boolean eventKeyDown( char echar, Event event )
    {
        // The superclass result is ignored: every key other than return is forwarded, and the
        // method always reports the key as handled.
        super.eventKeyDown( echar, event );
        if ( echar != '\r' )
            hideAndPostEventToWindowBelow( event );
        return true;
    }

    public boolean eventKeyUp( char echar, Event event )
    {
        super.eventKeyUp( echar, event );
        if ( echar != '\r' )
            hideAndPostEventToWindowBelow( event );
        return true;
    }

    void hideAndPostEventToWindowBelow( Event event )
    {
        // The current app is fetched before hide, which may change the front window. Any
        // NullPointerException in these steps ends forwarding without an error.
        try {
            Application app = Application.getCurrentApp();
            hide();

            Window w = app.getFrontWindow();
            Event e = new Event( event );
            e.setListener( w );
            app.sendEvent( e );
        } catch ( NullPointerException e ) {
        }
   } 

    private final void pollMicjack( boolean poll )
    {
        // Polling is switched only when its state changes, so repeated show or hide calls do not
        // toggle the hardware.
        if ( poll != mPollingMicjack ) {
            Hardware.pollMicjack( poll );
            mPollingMicjack = poll;
        }
    }

    public PhoneVolumeSliderWindow()
    {
        super( Strings.get( -9185 ),
               1,
               8,
               1 );
    }

    public PhoneVolumeSliderWindow( Slider slider )
    {
        super( slider );
    }
}
