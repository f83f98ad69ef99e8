/*
 * Shows the current phone call duration string from NotificationManager, right-aligned, in a view
 * sized to fit the "00:00:00" template; each duration-changed event re-reads the string and
 * repaints.
 */
package danger.ui;

import danger.app.Event;
import danger.app.SystemEventIds;

/**
    This control displays the elapsed time of the current phone call
    in the status bar.
 */
final class PhoneCallDurationView extends StatusView {
    /**
        Call duration adjusted 00:00:00 elapsed string.
     */
    private String mDuration;

    public final void paint( Pen pen )
    {
        // A null duration leaves the view blank.
        if ( mDuration == null ) 
            return;
        Font font = mStyle.getLabelFont( true );
        // Right-aligns the text by starting it the text's width before the right edge; the
        // baseline sits one ascent below the top.
        int x = mWidth - font.getWidth( mDuration );
        int y = font.getAscent();
        pen.setColor( mStyle.getTextColor( false ) );
        pen.setFont( font );
        pen.drawText( x, y, mDuration );
    }

    public final boolean receiveEvent( Event event )
    {
        switch ( event.type ) {
        case SystemEventIds.NOTIFICATION_MANAGER_PHONE_CALL_DURATION_CHANGED:
            update();
            break;
        }

        return super.receiveEvent( event );
    }

    /**
        Update to handle a change in style.
     */
    private final void resize()
    {
        Font font = mStyle.getLabelFont( false );
        setSize( font.getWidth( "00:00:00" ), font.getAscent() + font.getDescent() );
    }

    protected final void onStyleChanged( int which )
    {
        // Only this style change resizes the view; other changes leave its size as is.
        if ( which == 71 )
            resize();
    }

    private final void update()
    {
        mDuration = NotificationManager.getPhoneCallDuration();
        invalidate();
    }

    public PhoneCallDurationView()
    {
        setAcceptFocus( false );
        NotificationManager.registerPhoneCallDurationListener( this );
        // Sizing comes before the first read so the initial repaint uses the final bounds.
        resize();
        update();
    }
}
