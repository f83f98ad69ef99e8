/*
 * Base screen for ActivationScreen and similar screens. layout() puts a banner image at the top
 * and the radio and battery status views at the bottom-left. The action menu offers support and
 * emergency-phone commands, which subclasses handle in receiveEvent. The first instance loads the
 * fonts and banner bitmap into statics, and every later instance shares them. Subclasses call
 * super.layout() first and then position their own widgets below mBannerView.
 */
package danger.system;

import danger.SystemStrings;
import danger.internal.BitmapIDs;
import danger.ui.BatteryStatusView;
import danger.ui.Bitmap;
import danger.ui.Font;
import danger.ui.ImageView;
import danger.ui.Layout;
import danger.ui.Menu;
import danger.ui.MenuItem;
import danger.ui.RadioStatusView;
import danger.ui.Screen;
import danger.ui.ScreenWindow;

class AuthUIBaseScreen extends ScreenWindow implements SystemStrings, BitmapIDs {
    static Font sFont;
    static Font sBoldFont;
    static Bitmap sBannerBitmap;
    static Bitmap sRadioOnBitmap;
    static Bitmap sRadioOffBitmap;
    static int sCounter = 0;

    ImageView mBannerView;
    RadioStatusView mRadioStatusView;
    BatteryStatusView mBatteryStatusView;

    static final int LEFT_MARGIN = 34;
    static final int RIGHT_MARGIN = 34;
    static final int BOTTOM_MARGIN = 15;
    static final int kWidgetGap = 2;

    /**
     * Command ids carried by the action-menu items; subclasses switch on them as event types.
     */
    static final int kCmd_GoToSupport = 100;
    static final int kCmd_GoToEmergencyPhone = 200;

    void layout() {
        int scr_height;

        scr_height = Screen.getHeight();

        mBannerView = new ImageView( sBannerBitmap );
        mBannerView.setPosition(0, 0);
        mBannerView.show();
        addChild( mBannerView );

        mRadioStatusView = new RadioStatusView();
        mBatteryStatusView = new BatteryStatusView();

        mRadioStatusView.show();
        mBatteryStatusView.show();

        addChild( mRadioStatusView );
        addChild( mBatteryStatusView );
        // Bottom-anchored, 2 pixels from the left and 9 pixels above the screen's lower edge; on a
        // 160-high screen a 10-high view gets top 141. The battery view then lines up with it 3
        // pixels to its right.
        mRadioStatusView.setPosition( 2, (scr_height - 9 - mRadioStatusView.getHeight()) );
        Layout.alignTop( mBatteryStatusView, mRadioStatusView );
        Layout.positionToRight( mBatteryStatusView, mRadioStatusView, 3 );
    }

    public void adjustActionMenuState() {
        Menu menu;
        MenuItem mitem;

        menu = getActionMenu();
        // The menu is cleared first, so repeated calls never duplicate the two items.
        menu.removeAllItems();

        mitem = new MenuItem( Strings.get( -9279 ), kCmd_GoToSupport , 0, null, this);
        menu.addItem(mitem);

        mitem = new MenuItem( Strings.get( -9075 ), kCmd_GoToEmergencyPhone , 0, null, this);
        menu.addItem(mitem);
    }

    AuthUIBaseScreen() {
        super( true );

        // sFont serves as the loaded flag, so the three assignments happen together once.
        if ( sFont == null ) {
            sFont = Font.findSystemFont();
            sBoldFont = Font.findBoldSystemFont();
            sBannerBitmap = Bitmaps.get(ID_PARTNER_BANNER);
        }
    }
}
