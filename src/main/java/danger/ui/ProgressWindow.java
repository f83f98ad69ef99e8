package danger.ui;

import danger.app.Event;
import danger.app.Timer;

/**
 * The <code>ProgressWindow</code> class implements a dialog with a progress
 * bar in throbber mode and an associated text label.  While the window is
 * shown, a {@link danger.app.Timer Timer} advances the progress bar.
 */
public final class ProgressWindow extends DialogWindow
{
    static final int GAP           = 4;
    static final int LEFT_MARGIN   = 5;
    static final int TOP_MARGIN    = 10;
    static final int RIGHT_MARGIN  = 5;
    static final int BOTTOM_MARGIN = 5;

    ProgressBar mProgressbar;
    StaticText mProgressText;
    Timer mTimer;

    public final boolean receiveEvent (Event e)
    {
        switch (e.type)
        {
        // Each event of this type advances the bar one step and repaints it.
        case Event.EVENT_TIMER:
            mProgressbar.advanceState();
            mProgressbar.invalidate();
            return true;
        default:
            return super.receiveEvent (e);
        }
    }

    /**
     * Sets the informational text field below the progress bar.
     * @param text  The new text for the window
     */
    public final void setProgressText (String text)
    {
        mProgressText.setText (text);
    }

    /** Stops the timer that advances the progress bar.
     */
    public final void stop()
    {
        mTimer.stop();
    }

    /** Starts a timer at 200 ms, and uses it to update 
     *  the progress window's UI.
     */
    public final void show()
    {
        super.show();

        // The timer is created on the first show and reused; stop() and hide() need show() to have
        // run once, since mTimer is set only here.
        if (mTimer == null)
            mTimer = new Timer (200, true, this);
        mTimer.start();
    }

    /** Hides the window and stops the timer.
     */
    public final void hide()
    {
        super.hide();
        mTimer.stop();
    }
  
    public final String getSleepScreenMessage()
    {
        return mProgressText.toString();
    }

    /**
     * Creates a progress window with a progress bar and associated text
     * for a progress indicator.
     *
     * @param text    Title of the window
     */
    public ProgressWindow (String text)
    {
        this (text, 0);
    }

    /**
     * Creates a progress window with a progress bar and associated text
     * for a progress indicator.
     *
     * @param text    Title of the window
     * @param flags   Flags passed to the dialog window
     */
    public ProgressWindow (String text, int flags)
    {
        super (text, flags, true);

        int w, h;
        int progressBarWidth;
        int progressTextWidth;
        Font font = Font.findBoldSystemFont();

	w = Screen.getWidth();
	// The bar takes 70% of the screen width minus margins; a 240-pixel screen gives 168 - 10 =
	// 158.
	progressTextWidth = progressBarWidth = ((w * 70) / 100) - LEFT_MARGIN - RIGHT_MARGIN;

	h = font.getAscent() + font.getDescent();

        /* create the progress bar */
	mProgressbar = new ProgressBar (0, 0, 100);

	mProgressbar.setWidth (progressBarWidth);
	mProgressbar.setPosition (0, 0);

	// Set to -1 for throbber mode.
	mProgressbar.setValue (-1);
	addChild (mProgressbar);
	mProgressbar.show();
        
        /* text for call progress info */
        mProgressText = new StaticText ("");
        // The text is placed GAP pixels below the bar.
        Layout.positionBelow (mProgressText, mProgressbar, GAP);
        mProgressText.setLeft (LEFT_MARGIN);
        mProgressText.setSize (progressTextWidth, h);
        addChild (mProgressText);
        mProgressText.show();

	setBorders (LEFT_MARGIN, TOP_MARGIN, RIGHT_MARGIN, BOTTOM_MARGIN);
    }
}
