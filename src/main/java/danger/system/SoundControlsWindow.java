/*
 * Shows one bottom-anchored dialog that lists the sound profiles from ProfileGallery so the user
 * can switch the current one. create builds and lays out the single instance under mDisplayLock on
 * first use and shows it on top, and does nothing while key guard mode is active. close, idle
 * auto-hide and picking a profile all hide the dialog and clear the instance, so the next create
 * builds a new one. Each list item carries its Profile as the event argument, and receiveEvent
 * uses it to set the current profile by name.
 */
package danger.system;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.ResourceDatabase;
import danger.audio.Meta;
import danger.audio.Profile;
import danger.audio.ProfileGallery;
import danger.internal.BitmapIDs;
import danger.ui.Bitmap;
import danger.ui.DialogWindow;
import danger.ui.Font;
import danger.ui.MenuItem;
import danger.ui.Rect;
import danger.ui.Screen;

public class SoundControlsWindow extends DialogWindow
    implements SystemStrings, BitmapIDs
{
	/**
	 * The single displayed window: create sets it, close clears it, and isActive reports whether
	 * it is set.
	 */
	private static SoundControlsWindow mInstance = null;
	private static Object mDisplayLock = new Object();
	static final int ROUND_RECT_CORNER = 5;
	static final int EVENT_SELECT_PROFILE = 1100;
	ProfilesListView mListView;

	// speaker volume icons, from lowest to highest
	Bitmap[] mSpeakerIcons =
		{
			ResourceDatabase.getSysBitmap(ID_SPEAKER20),
			ResourceDatabase.getSysBitmap(ID_SPEAKER40),
			ResourceDatabase.getSysBitmap(ID_SPEAKER60),
			ResourceDatabase.getSysBitmap(ID_SPEAKER80),
			ResourceDatabase.getSysBitmap(ID_SPEAKER100),
		};

	Bitmap mIconMute = ResourceDatabase.getSysBitmap(ID_SPEAKER0);
	Bitmap mIconBuzz = ResourceDatabase.getSysBitmap(ID_BUZZ);
	Bitmap mIconFlash;
	Bitmap mIconDot = ResourceDatabase.getSysBitmap(ID_DOT);


    public static void create()
    {
        if (SysApp.inKeyGuardMode())
            return;

        // Holding the lock means two racing create calls cannot both build a window; the later
        // caller just shows the existing one.
        synchronized (mDisplayLock)
        {
            if (mInstance == null)
            {
                SoundControlsWindow window = new SoundControlsWindow();
                window.layout();
                mInstance = window;
            }

            // show always on top
            mInstance.show(4);
        }
    }

	public static void bringToFront()
    {
        if (SysApp.inKeyGuardMode())
            return;

        synchronized (mDisplayLock)
        {
            if (mInstance != null)
                mInstance.show(4);
        }
    }

	public static boolean isActive()
	{
		return (mInstance != null);
	}

	public static void close()
	{
		if (mInstance != null)
		{
			mInstance.hide();
			mInstance = null;
		}
	}

    /**
     * Going through close also clears mInstance, so a later create builds a new window instead of
     * reusing a hidden one.
     */
    protected void autoHide() {close();}

	/**
	 * Skips null gallery slots and returns the widest name measured in the bold system font, or 0
	 * when there are no profiles.
	 */
	private static final int getMaxProfileNameWidth()
	{
		int max = 0;
		Font font;
		Profile p;
		int w, i;
		int size = ProfileGallery.getSize();

		for (i = 0; i < size; i++)
		{
			p = ProfileGallery.get(i);
			if (p == null)
				continue;
			font = Font.findBoldSystemFont();
			w = font.getWidth(p.getName());

			if (w > max)
				max = w;
		}
		return max;
	}

	final void layout()
	{
		int itemHeight = 12;
		int nProfiles = ProfileGallery.getSize();
		// Width adds fixed padding to the widest name, and height gives 12 per profile plus fixed
		// chrome; 5 profiles with a widest name of 60 give 154 by 93.
		int nWidth = getMaxProfileNameWidth() + 80 + 2 + 12;
		int nHeight = (nProfiles * itemHeight) + 9 + 24;
		setSize(nWidth, nHeight);

		Rect cRect = getContentRect();
		mListView = new ProfilesListView(this);
		addChild(mListView);
		mListView.setHasBorder(false);
		mListView.setPosition(cRect.left + 1, cRect.top + 1);
		mListView.setWidth(cRect.right - cRect.left - 2);
		mListView.setHeight(cRect.bottom - cRect.top);
		mListView.snapHeight();
		mListView.show();
		setFocusedChild(mListView);
		initListView();
	}

	/**
	 * Centers the dialog horizontally and places it flush with the bottom of the screen.
	 */
	protected void positionDialog()
	{
		centerHorizontal();
		int y = Screen.getHeight() - getHeight();
		setTop(y);
	}

	void initListView()
	{
		mListView.removeAllItems();
		MenuItem selectedItem = null;
		Profile currProfile = ProfileGallery.getCurrent();

		int i;
		MenuItem mItem;
		Profile p;
		int nProfiles = ProfileGallery.getSize();
		for (i = 0; i < nProfiles; i++)
		{
			p = ProfileGallery.get(i);

			if (p != null)
			{
				mItem = mListView.addItem(p.getName(), this, EVENT_SELECT_PROFILE, 0, p);
				// compareTo returns a boolean here and marks the item for the current profile; if
				// several profiles match, the last one is selected.
				if (p.compareTo(currProfile))
					selectedItem = mItem;
			}
		}
		if (selectedItem != null)
		{
			mListView.setSelection(selectedItem);
			invalidate();
		}
	}

	public boolean receiveEvent(Event event)
	{
		switch (event.type)
		{
			case EVENT_SELECT_PROFILE:
			{
				// The argument is the Profile attached in initListView; the gallery is switched by
				// that profile's name, then a fixed sound plays and the window closes.
				String name = ((Profile)event.argument).getName();
				ProfileGallery.setCurrent (name);
				Meta.play(1879048236);
				close();
				return true;
			}

			// key event
			case Event.EVENT_WIDGET_UP:
			{
				// Only keys that the superclass does not consume are checked here; any key other
				// than the one handled returns false so the event can propagate.
				if (!super.receiveEvent(event))
				{
					int key = event.what;
					// home key
					if (key == -3)
						close();
					else return false;
				}
				return true;
			}

			default:
				return super.receiveEvent(event);
		}
	}

	public SoundControlsWindow()
	{
		super(Strings.get(-9274),
			  0,
			  false);
		mIconFlash = ResourceDatabase.getSysBitmap(ID_FLASH);
		autoHideIfIdle(true);
	}
}
