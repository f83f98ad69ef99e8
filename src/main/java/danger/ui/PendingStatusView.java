package danger.ui;

import danger.app.Event;
import danger.app.Listener;
import danger.app.SystemEventIds;

/**
    This control can display all pending icons known to PendingIconManager.
    The bitmaps are laid out either horizontally or in a stacked cycle. The
    stacked cycle use of this control relies on PendingIconManager for the
    timing. In the horizontal layout the width of this view adjusts
    automatically to display as many bitmaps/icons as are pending.

    @see StatusView
 */
public final class PendingStatusView extends StatusView {
    /**
        Display the bitmaps and let their designated size determine the view's overall size.
     */
    public static final int LAYOUT_HORIZONTAL = 1;

    /**
        Display one bitmap at a time, cycling through them, centered in a
        view of the default size.
     */
    public static final int LAYOUT_STACKED = 2;

    /**
     * Size used for the stacked layout and for an empty horizontal layout.
     */
    private static final int DEFAULT_WIDTH = 15;
    private static final int DEFAULT_HEIGHT = 9;

    /**
        The layout, LAYOUT_HORIZONTAL or LAYOUT_STACKED.
     */
    private int mLayout;

    /**
        Cached visible pending bitmaps, and the index of the one shown
        in the stacked layout.
     */
    private Bitmap[] mBitmaps;
    private Bitmap[] mBitmapsInChooser;
    private int mCurrentBitmapIndex;

    /**
        Horizontal spacing between successive bitmaps.
     */
    private int mSpacing;

    /**
        If this view detects a change to its size or to the number of
        pending icons, this callee is sent an event.
     */
    private Listener mChangedListener;
    private int mType;
    private boolean mInChooser;

    /**
        Keep track of the total width of the bitmaps.
     */
    private int mTotalBitmapWidth;

    /**
        Keep track of the number of bitmaps.
     */
    private int mOldBitmapCount;

    /**
        Paint the selected bitmap(s) appropriate to the chosen layout.
     */
    public final void paint( Pen pen )
    {
        Bitmap[] bitmaps = getBitmaps();
        if ( bitmaps == null )
            return;
        int width = getWidth();
        int height = getHeight();
        Bitmap bitmap;
        switch ( mLayout ) {
        default:
            // mCurrentBitmapIndex comes from the manager's count for both icon sets; it is assumed
            // to stay below the length of whichever array getBitmaps returns.
            bitmap = bitmaps[mCurrentBitmapIndex];
            // Centred; an icon larger than the view gets a negative offset and is clipped on both
            // sides.
            pen.drawBitmap( (width - bitmap.getWidth()) / 2, (height - bitmap.getHeight()) / 2, bitmap );
            break;
        case LAYOUT_HORIZONTAL:
            for ( int i = 0, x = 0; i < bitmaps.length; i += 1 ) {
                pen.drawBitmap( x, (height - bitmaps[i].getHeight()) / 2, bitmaps[i] );
                x += bitmaps[i].getWidth() + mSpacing;
            }
            break;
        }
    }

    public final boolean receiveEvent( Event event )
    {
        switch ( event.type ) {
        case SystemEventIds.PENDING_ICON_MANAGER_INDICATORS_CHANGED:
            // Only the horizontal layout resizes, because its width depends on the icons; the
            // stacked layout keeps the default size.
            update( mLayout == LAYOUT_HORIZONTAL );
            break;
        case SystemEventIds.PENDING_ICON_MANAGER_BITMAP_FLASH_INDEX_CHANGED:
            updateFlashBitmapIndex();
            break;
        }
        return super.receiveEvent( event );
    }

    /**
        Resize this view so that it is the correct size to display the bitmaps.
     */
    private final void resize()
    {
        int width, height;
        switch ( mLayout ) {
        default:
            width = DEFAULT_WIDTH;
            height = DEFAULT_HEIGHT;
            break;
        case LAYOUT_HORIZONTAL:
            int nIcons = bitmapCount();
            if ( nIcons == 0 ) {
                width = DEFAULT_WIDTH;
            } else {
                // Spacing falls only between icons, e.g. three 10-pixel icons with spacing 3 give
                // 30 + 2*3 = 36.
                width = mTotalBitmapWidth + (nIcons - 1) * mSpacing;
            }
            height = DEFAULT_HEIGHT;
            break;
        }
        // No resize, repaint or listener event when the size is unchanged.
        if ( mWidth == width && mHeight == height )
            return;
        setSize( width, height );
        invalidate();
        if ( mChangedListener != null ) {
            // PENDING_STATUS_VIEW_SIZE_CHANGED reports a size change; PENDING_STATUS_VIEW_BITMAP_COUNT_CHANGED in update reports a change in icon count.
            Event event = new Event( mChangedListener, SystemEventIds.PENDING_STATUS_VIEW_SIZE_CHANGED );
            event.sendToTarget();
        }
    }

    /**
        Something changed, cache the information we'll need.
     */
    private final void update( boolean resize )
    {
        // Both sets are cached so getBitmaps can return whichever one is current.
        mBitmaps = NotificationManager.getVisiblePendingIcons( mType, false );
        mBitmapsInChooser = NotificationManager.getVisiblePendingIcons( mType, true );
        mCurrentBitmapIndex = NotificationManager.getPendingIconCycleIndex( mType );
        // Must run after the arrays are refreshed, and before resize, which reads it.
        mTotalBitmapWidth = getTotalBitmapWidth();
        if ( resize ) 
            resize();
        int bitmapCount = bitmapCount();
        // Comparing against the previous count means a listener hears only of added or removed
        // icons, not of swapped bitmaps.
        if ( bitmapCount != mOldBitmapCount && mChangedListener != null ) {
            Event event = new Event( mChangedListener, SystemEventIds.PENDING_STATUS_VIEW_BITMAP_COUNT_CHANGED );
            event.sendToTarget();
        }
        mOldBitmapCount = bitmapCount;
    }

    /**
        Return the width of all of our icons, not including horizontal
        spacing.
     */
    private final int getTotalBitmapWidth()
    {
        Bitmap[] bitmaps = getBitmaps();
        if ( bitmaps == null )
            return 0;
        int width = 0;
        for ( int i = 0; i < bitmaps.length; i += 1 )
            width += bitmaps[i].getWidth();
        return width;
    }

    private final void updateFlashBitmapIndex()
    {
        mCurrentBitmapIndex = NotificationManager.getPendingIconCycleIndex( mType );
        invalidate();
    }

    public final int bitmapCount()
    {
        Bitmap[] bitmaps = getBitmaps();
        return bitmaps == null ? 0 : bitmaps.length;
    }

    private final Bitmap[] getBitmaps()
    {
        return mInChooser ? mBitmapsInChooser : mBitmaps;
    }

    /**
        Choose whether this view shows the chooser's set of icons or the
        regular set of icons.

        @param inChooser behavior to set 
     */
    public final void setInChooser( boolean inChooser )
    {
        // Switching sets refreshes the cached width, resizes the horizontal layout and repaints.
        if ( mInChooser == inChooser )
            return;
        mInChooser = inChooser;
        update( mLayout == LAYOUT_HORIZONTAL );
        invalidate();
    }

    /**
        Set the horizontal spacing in pixels between consecutive bitmaps.
     */
    public final void setSpacing( int spacing )
    {
        if ( mSpacing == spacing )
            return;
        mSpacing = spacing;
        resize();
    }

    private final void initDefaults()
    {
        mInChooser = false;
        mSpacing = 3;
    }

    /**
        @param layout one of LAYOUT_HORIZONTAL or LAYOUT_STACKED
        @param changedListener the callback installed to detect when
               a flash bitmap is added or removed 
     */
    public PendingStatusView( int type, int layout, Listener changedListener )
    {
        initDefaults();
        mType = type;
        // Out-of-range layout values are clamped to one of the two constants rather than rejected.
        mLayout = danger.internal.Math.clamp( layout, LAYOUT_HORIZONTAL, LAYOUT_STACKED );
        mChangedListener = changedListener;
        setAcceptFocus( false );
        NotificationManager.registerPendingIconListener( this );
        update( true );
        // update already set this; it is assigned again after registration so the next change
        // compares against the current count.
        mOldBitmapCount = bitmapCount();
    }
}
