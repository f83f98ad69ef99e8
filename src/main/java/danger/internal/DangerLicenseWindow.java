/*
 * Window holding one DangerLicenseView sized to its own width and height. Showing it resets the
 * view to the top; the back widget or either button in the view hides it, and blocksChooser
 * reports the flag given to the constructor.
 */
package danger.internal;

import danger.SystemStrings;
import danger.app.Event;
import danger.ui.ScreenWindow;

public class DangerLicenseWindow extends ScreenWindow
    implements BitmapIDs, SystemStrings
{
    private DangerLicenseView mView;
    private boolean mBlocksChooser;

    public boolean eventWidgetUp(int widgetID, Event e)
    {
        boolean handled = false;

        // back widget
        if (widgetID == -3) {
            handled = true;
            hide();
        }

        // Because of the short-circuit, the superclass never sees a widget already handled here.
        return handled || super.eventWidgetUp(widgetID, e);
    }

    /** Reset the scrollview just before showing,
     *  so the top of the license is seen first
     */
    public void show()
    {
        resetScrollView();
        super.show();
    }

    public boolean blocksChooser()
    {
        return mBlocksChooser;
    }

    private final void resetScrollView()
    {
        mView.reset();
    }

    public DangerLicenseWindow(boolean blocksChooser)
    {
        super(true);
        setTitle("");
        setIcon(null);
        mBlocksChooser = blocksChooser;

        mView = new DangerLicenseView();
        mView.setActualSize( this.getWidth(), this.getHeight() );
        mView.setPosition(0, 0);
        mView.show();
        addChild(mView);
        setFocusedChild(mView);
    }
}
