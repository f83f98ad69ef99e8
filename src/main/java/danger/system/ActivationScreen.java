/*
 * Shows a screen with a progress bar and explanatory text under the banner that AuthUIBaseScreen
 * supplies. A repeating 200 ms timer steps the bar. The timer runs while the screen is shown and
 * stops when it is hidden. layout() must run before the timer starts, so that mProgressbar exists
 * when the first tick arrives. The support and emergency menu commands hand control to the phone
 * bundle and then hide this screen, and the 'l' shortcut hides it directly.
 */
package danger.system;

import danger.PartnerStrings;
import danger.app.Application;
import danger.app.Bundle;
import danger.app.Event;
import danger.app.Registrar;
import danger.app.ResourceEvents;
import danger.app.Timer;
import danger.ui.Font;
import danger.ui.Layout;
import danger.ui.ProgressBar;
import danger.ui.Screen;
import danger.ui.StaticText;
import danger.ui.StaticTextBox;
import danger.util.format.StringFormat;

public class ActivationScreen extends AuthUIBaseScreen implements PartnerStrings {
    static int sCounter = 0;

    ProgressBar mProgressbar;
    Timer mTimer;

    public boolean receiveEvent(Event evt) {
        switch ( evt.type ) {
        default :
            break;
        // Each tick steps the bar and repaints it; returning true keeps the timer event from
        // reaching the base class.
        case Event.EVENT_TIMER:
            mProgressbar.advanceState();
            mProgressbar.invalidate();
            return true;
        case kCmd_GoToSupport:
        case kCmd_GoToEmergencyPhone:
            Bundle app = Registrar.getPhoneBundle();

            if ( app != null ) {
                // Addressed to Authentication and attached as the payload of the message sent to
                // the phone bundle, so the phone app carries an event that starts service
                // validation.
                Event authenticationIdleEvt = new Event( Authentication.sMe, ResourceEvents.EVENT_START_VALIDATE_SERVICE );
                int msg_id = Event.EVENT_CALL_CUSTOMER_CARE;
                // The support command becomes the customer-care call; only the emergency command
                // switches to the emergency screen.
                if ( evt.type == kCmd_GoToEmergencyPhone ) 
                    msg_id = Event.EVENT_SHOW_EMERGENCY_SCREEN;
                // The bundle is launched and brought to the foreground before the request is sent
                // to it.
                Application.launchApp( app );
                Registrar.bringToForeground( app , true);
                app.sysSendEvent( new Event( msg_id, 0, 0, authenticationIdleEvt ) );
            }
            // The half-second pause and the hide happen even when no phone bundle was found.
            try { Thread.sleep(500); } catch ( InterruptedException e) {}
            hide();
            return true;
        }
        return super.receiveEvent( evt );
    }

    public boolean eventShortcut( char c, Event evt ) {
        // Shortcut 'l' dismisses the screen without launching anything; other keys go to the base
        // class.
        if ( c == 'l' ) {
            hide();
            return true;
        }
        return super.eventShortcut(c, evt );
    }

    // The timer runs only while the screen is shown; Authentication shows it again after a hide.
    public void show() {
        super.show();
        mTimer.start();
    }

    public void hide() {
        super.hide();
        // Stopping here means no timer events arrive while the screen is hidden.
        mTimer.stop();
    }

    void layout() {
        super.layout();

        Font font;
        // Text area between the two 34-pixel margins; a 240-pixel-wide screen gives 172.
        int width = Screen.getWidth() - LEFT_MARGIN - RIGHT_MARGIN;

        font = Font.findFont("BortBoldItalic9");

        StaticText verifyingTxt = new StaticText( Strings.get( -9346 ) );
        // Placed 36 pixels from the left, 4 pixels below the banner.
        Layout.positionBelow( verifyingTxt, mBannerView, 36, 4 );
        verifyingTxt.setFont(font);
        verifyingTxt.show();
        addChild( verifyingTxt );

        mProgressbar = new ProgressBar( 0, 0, 100 );
        Layout.positionBelow( mProgressbar, verifyingTxt, LEFT_MARGIN, kWidgetGap );
        // Kept kWidgetGap narrower than the text area, so 170 for a 172-pixel area.
        mProgressbar.setWidth( width - kWidgetGap );
        mProgressbar.setValue( 0xFFFFFFFF );

        addChild( mProgressbar );
        mProgressbar.show();

        StaticTextBox body_tb;

        body_tb = new StaticTextBox();

        Layout.positionBelow( body_tb, mProgressbar, LEFT_MARGIN, kWidgetGap + 1 );
        body_tb.setWidth( width );
        body_tb.setFont( sFont );
        body_tb.setAcceptFocus( false );
        body_tb.setHasBorder( false );
        // Auto-resize is on while the text is set, so the box takes the text's height, and it is
        // turned off again afterwards so that height stays fixed.
        body_tb.setAutoResize( true );

        String body_str = null;

        body_str = Strings.get( -9750 );
        body_tb.setText( StringFormat.fromRsrc(-9006, body_str) );
        body_tb.setAutoResize( false );
        body_tb.show();

        addChild( body_tb );
    }

    /**
     * layout() comes first so the progress bar exists before the timer can fire.
     */
    ActivationScreen() {
        layout();
        mTimer = new Timer(200, true, this);
        mTimer.start();
    }
}
