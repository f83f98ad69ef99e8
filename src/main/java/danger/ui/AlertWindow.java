package danger.ui;

import danger.app.Event;
import danger.app.Listener;
import danger.app.Timer;
import danger.internal.BitmapIDs;
import danger.internal.Date;
import danger.system.Bitmaps;
import danger.util.format.DateFormat;
import danger.util.format.StringFormat;

/**
    AlertWindow is a dialog box with a message. It is an end user
    display oriented class with text, message, and buttons, one of
    which is placed visibly at the bottom of the window and
    indicates the default button.
    <br/><br/>DialogWindow defines many useful methods to create your 
    own custom dialogs. See DialogWindow.
    <br/><br/>To use, just create an instance of AlertWindow and call
    show(). If your settings don't change you could even stash a 
    single AlertWindow and use it general fashion.
 */
public class AlertWindow extends DialogWindow
{
    public AlertWindow()
    {
        this( "");
    }

    public AlertWindow( String message )
    {
        this( "", message);
    }

    public AlertWindow( String title, String message)
    {
        this(title, message, false);
    }

    public AlertWindow( String title, boolean yesno )
    {
        this("", title, yesno );
    }

    public AlertWindow( String title, String message, boolean yesno)
    {
        this(title, message, yesno, 0 );
    }

    /** Creates AlertWindow with the specified information.
        @param title Alert title
        @param message Alert message
        @param yesno Passed on to DialogWindow
        @param style Style of AlertWindow. See Window for styles
    */
    public AlertWindow( String title, String message, boolean yesno, int style)
    {
        super(title, style, yesno); 

        // initFields
        initFields();

        mFont = Font.findSystemFont();          // init our default font

        mMessage = message;
        mNeedLayout = true;
        
        setDefaultFrameButton(0);
        setBitmap( Bitmaps.get(BitmapIDs.ID_ICON_NOTICE) );
        m_setBitmapCalled = false;      // invalidate set call from setBitmap()
    }
    
    public void setBitmap( Bitmap bmp )
    {
        if((bmp != null) && ((bmp.getWidth() > MAX_BITMAP_SIZE) || (bmp.getHeight() > MAX_BITMAP_SIZE)) ) 
        {
            mBitmap = bmp.scaleTo( MAX_BITMAP_SIZE, MAX_BITMAP_SIZE );
        }
        else
        {
            mBitmap = bmp;
        }
        m_setBitmapCalled = true;
    }

    /** returns any set Bitmap */
    public Bitmap getBitmap()
    {
            return mBitmap;
    }

    /** sets message that appears in the AlertWindow. Text is positioned
     *  beside the bitmap in the window. The message font will be
     *  applied to the message. Long lines will word wrap in the window
     */
    public void setMessage( String message )
    {
        mMessage = message;
        mNeedLayout = true;
    }

    public String getMessage() { return mMessage; }

    /** sets message text font */
    public void setMessageFont( Font f )
    {
        mFont = f;
        mNeedLayout = true;
    }

    public Font getMessageFont() { return mFont; }
    
    public void setWindowStyle(int type)
    {
        boolean setAlertBmp = ((type == 1) || (type == 2));
        
        if(setAlertBmp && !m_setBitmapCalled) 
            setBitmap( Bitmaps.get(BitmapIDs.ID_ICON_CAUTION) );
        
        super.setWindowStyle( type );
    }

    /** tells the layout not to add the default frame button */
    public void setForceNoButtons( boolean s )
    {
        m_forceNoButtons = s;
    }

    /** setAutoDismiss logic. Alternate to setAutoDismiss( int, Event ) if simpler
     *  means needed to set auto dismiss
     */
    public void setAutoDismiss( int intervalInMilliSeconds, int what, int data, Object param, Listener target )
    {
        Event          dismissEvent;

        if( what != 0 )
            dismissEvent = new Event( target, what, 0/*modifier*/, data, param );
        else
            dismissEvent = null;

        setAutoDismiss( intervalInMilliSeconds, dismissEvent );
    }

    /** Logic used by AlertWindow to auto-dismiss itself after specified time. Caller
     *  sets the time AlertWindow should leave displayed before dismissing itself. After this
     *  interval expires an optional event may be sent to a specified listener.
     *  Clients of a Window can use this logic to turn an AlertWindow into an auto-dismiss
     *  window such as a message for "incoming call from xyz" or "low battery"
    */
    public void setAutoDismiss( int intervalInMilliSeconds, Event dismissEvent )
    {
        m_autoDismiss = true;
        m_autoDismissMS = intervalInMilliSeconds;
        m_autoDismissEvent = dismissEvent;
    }

    public void setFont(Font f)
    {
        mFont = f;
    }

    // get the string for the white, center bar of Sleep Screen
    public String getSleepScreenMessage()
    {
        return getMessage();
    }

    /** sets a formatted message using the DateFormat class,
     *  with the current message as the format.
     */
    public void setMessageFormatDate(Date date)
    {
        setMessage(DateFormat.withFormat(mMessage, date));
    }

    /** sets a formatted message using the StringFormat class,
     * with the current message as the format and the given
     * params as the text to insert. */
    public void setMessageFormatText(String p1)
    {
        setMessageFormatText(p1, null, null);
    }

    /** see setMessageFormatText(String) */
    public void setMessageFormatText(String p1, String p2)
    {
        setMessageFormatText(p1, p2, null);
    }

    /** see setMessageFormatText(String) */
    public void setMessageFormatText(String p1, String p2, String p3)
    {
        String[] params = new String[3];
        params[0] = p1;
        params[1] = p2;
        params[2] = p3;

        setMessageFormatText(params);
    }

    /** see setMessageFormatText(String) */
    public void setMessageFormatText(String[] params)
    {
        setMessage( StringFormat.withFormat( mMessage, params) );
    }

    static final public int MAX_BITMAP_SIZE = 64;   // max width and height for the alert's bitmap

    protected static final int      ICON_COL_WIDTH          = 25;
    protected static final int      TOP_ICON_MARGIN         = 3;     /* 3 pixels from top to image top */
    protected static final int      IMAGE_TEXT_GAP          = 3;
    protected static final int      TOP_MARGIN              = 3;
    protected static final int      LEFT_MARGIN             = 0;
    protected static final int      RIGHT_MARGIN            = 0;
    protected static final int      BOTTOM_MARGIN           = 0;
    protected static final int      GAP3                    = 3;
    protected static final int      MAX_TITLE_HEIGHT        = 12;
    protected Font                  mFont;
    protected String                mMessage;
    protected Bitmap                mBitmap;
    protected boolean               m_setBitmapCalled;      // used to manage our own setBitmap call in constructor
    protected int                   mImageViewWidth;
    protected int                   mImageViewHeight;
    protected boolean               mNeedLayout;
    protected boolean               m_forceNoButtons;            // tells frame button logic to not add any button
    protected Event                 m_autoDismissEvent;
    protected boolean               m_autoDismiss;
    protected int                   m_autoDismissMS;
    protected Timer                 m_autoDismissTimer;

    protected ImageView             mImageView;
    protected StaticTextBox         mMessageView;
    protected ScrollView      mScrollView;


    /**
        Maximum height for the message: the screen height less room
        for the title bar, adjusted when buttons are laid out vertically.
    */
    protected int getMaxMessageHeight()
    {
        int     titleBarHeight  = getTitleBarHeight();
        int     height          = Screen.getHeight() - (2 * titleBarHeight + 5);

        // padding if buttons are laid out vertically
        if(mLayoutButtonsVertically)
        {
            int     cnt     = 0;

            for( int i = 0; i < 3; i++ )
            {
                if(mButtons[i] != null)
                    cnt++;
            }

            return height + titleBarHeight - cnt * 13;
        }

        return height;
    }


    protected void layoutBitmap(Rect contentRect)
    {
        mImageViewWidth = 0;
        mImageViewHeight = 0;

        if (mBitmap != null)
        {
            mImageView = new ImageView(mBitmap);
            mImageView.setPosition(contentRect.left, contentRect.top + TOP_ICON_MARGIN);
            mImageView.show();
            addChild(mImageView);
            mImageViewWidth = mImageView.getWidth();
            mImageViewHeight = mImageView.getHeight();
        }
    }

    /**
        Position the message text beside the imageview in the content
        rect. If needed, make the textview scrollable.

        @return int Height used by the message
    */
    protected int layoutMessage( int messageLeft, int messageWidth, int messageTopY, int messageBottomY )
    {
        if (mMessage != null && mMessage.length() != 0)
        {
            int maxHeight = getMaxMessageHeight();
            View v = null;      // work view, either messageview or scrollview
            int height;

            mMessageView = new StaticTextBox("");
            mMessageView.setAcceptFocus(false);
            mMessageView.setHasBorder(false);
            mMessageView.setPosition(messageLeft, messageTopY);
            mMessageView.setWidth(messageWidth);
            mMessageView.setFont(mFont);
            mMessageView.setAutoResize(true);
            mMessageView.setText(mMessage);
            mMessageView.setAutoResize(false); // reset back to normal, since we may mess w/it below

            v = mMessageView;

            if (v.getHeight() > maxHeight)
            {
                // message is too tall: put it into a scroll view
                mScrollView = new ScrollView();
                mScrollView.setPosition(messageLeft, messageTopY);
                mScrollView.setActualSize(messageWidth, maxHeight); // allow scrollbar width
                mMessageView.setPosition(0, 0);
                mScrollView.addChild(mMessageView);
                mScrollView.show();
                v = mScrollView;        // use it for work below
            }
            addChild(v);
            height = v.getHeight();
            mMessageView.show();            // always show, one case mScrollView
            if (v == mScrollView)
                setFocusedChild(mScrollView);

            // center a short message vertically beside the image
            if (messageTopY + height < messageBottomY )
            {
                v.setPosition(messageLeft, messageTopY + ((messageBottomY  - messageTopY  - height) / 2));
                height = messageBottomY - messageTopY;
            }
            return height;
        }

        return 0;

    }


    protected void removeContentChildren()
    {
        if (mImageView != null)
        {
            removeChild(mImageView);
            mImageView = null;
        }
        if (mMessageView != null)
        {
            removeChild( mMessageView );        // remove it in all cases
            mMessageView = null;
        }

        if (mScrollView != null)
        {
            removeChild(mScrollView);
            mScrollView = null;
        }
    }

    /**
        Performs the work to place everything in position within
        the alertwindow content rectangle
    */
    protected boolean layout()
    {
        removeContentChildren();


        Rect        contentRect     = getContentRect();
        int         messageLeft     = contentRect.left +  LEFT_MARGIN
        ,           messageTopY     = contentRect.top + TOP_MARGIN
        ,           messageWidth    = contentRect.right - contentRect.left - RIGHT_MARGIN
        ,           messageBottomY;


        /***  Image  ***/
        layoutBitmap(contentRect);

        /***    Message     ***/
        messageLeft                    = contentRect.left + mImageViewWidth + IMAGE_TEXT_GAP;
        messageWidth                   -= mImageViewWidth + IMAGE_TEXT_GAP;
        messageBottomY = messageTopY + layoutMessage( messageLeft, messageWidth, contentRect.top + TOP_MARGIN, contentRect.top + mImageViewHeight + TOP_MARGIN );


        /***     Buttons     ***/
        if (!m_autoDismiss && !m_forceNoButtons && mNeedToAddBottomFrameButtons)
        {
            // if none set and ok needs to be added
            if (mButtons[0] == null)
                addFrameButton( 0/*button*/, null /*text*/, 4/*force ok*/, 0/*eventDown*/, 0/*hid*/, null /*ti*/, '\u0002');
        }

        // reset our layout cookies
        mNeedLayout = false;

        return true;
    }

    public boolean receiveEvent( Event e )
    {
        boolean     autoDismiss         = false;                // assume not auto dismissing
        switch( e.type )
        {
            case Event.EVENT_WIDGET_UP:
            case Event.EVENT_KEY_UP:
                {
                    if(m_autoDismiss)
                        autoDismiss = true;
                }
                break;

            case Event.EVENT_TIMER:   // auto dismiss timer expired
                autoDismiss = true;
                break;
        }

        if(autoDismiss)
        {
            if( m_autoDismissTimer != null )
                m_autoDismissTimer.stop();
            hide();
            if( m_autoDismissEvent != null )
                sendEventToWindow(m_autoDismissEvent);
            
            return true;
        }
        
        return super.receiveEvent(e);
    }
    
    protected void showInternal()
    {
        if( mNeedLayout || mNeedToAddBottomFrameButtons )
            layout();

        super.showInternal();

        if( m_autoDismiss && (m_autoDismissMS > 0) )
        {
            if( m_autoDismissTimer != null )
                m_autoDismissTimer.stop();
            m_autoDismissTimer = new Timer( m_autoDismissMS, false, this );
            m_autoDismissTimer.start();
        }
    }


    private final void   initFields()
    {
        m_setBitmapCalled               = false;
        m_forceNoButtons                = false;
        m_autoDismissEvent              = null;
        m_autoDismiss                   = false;
        m_autoDismissMS                 = 0;
    }

}
