/*
 * Lays out the license screen's scrolling content: a banner bitmap, a button, a group box holding
 * the license text, and a second button, each placed below the previous one with
 * Layout.positionBelow. Both buttons send CMD_BACK to this view, which hides the parent window;
 * space and '@' page the text down and up. reset returns to the top and refocuses the top button,
 * and DangerLicenseWindow calls it before each show.
 */
package danger.internal;

import danger.SystemStrings;
import danger.app.Event;
import danger.system.Bitmaps;
import danger.system.Strings;
import danger.ui.Bitmap;
import danger.ui.Button;
import danger.ui.GroupBox;
import danger.ui.ImageView;
import danger.ui.Layout;
import danger.ui.ScreenWindow;
import danger.ui.ScrollView;
import danger.ui.StaticTextBox;

//
// DangerLicenseView
//
// Scrolling view of license window.
//
/* package */ class DangerLicenseView extends ScrollView implements SystemStrings, BitmapIDs
{
    /**
     * The group box spans the view's width less both margins, so it sits five pixels in from each
     * side.
     */
    private static final int LEFT_MARGIN = 5;
    private static final int RIGHT_MARGIN = 5;
    private static final int CMD_BACK = 1000;
    private Button mTopButton;

    public void onAddedToParent()
    {
        // License banner at the top
        Bitmap bitmap = Bitmaps.get(ID_DANGER_LICENSE_BANNER);
        ImageView imageView = new ImageView(bitmap);
        imageView.setPosition( 0, 0 );
        imageView.show();
        addChild(imageView);

        // Add top button
        mTopButton = new Button(Strings.get(-9071));
        mTopButton.setEvent(this, CMD_BACK);
        mTopButton.show();
        Layout.positionBelow(mTopButton, imageView, 4);
        addChild(mTopButton);
        Layout.centerHorizontal(mTopButton);
        setFocusedChild(mTopButton);

        // groupbox for the license text
        GroupBox gb = new GroupBox();
        gb.setWidth(getWidth() - LEFT_MARGIN - RIGHT_MARGIN);
        gb.setLeft(LEFT_MARGIN);
        gb.setAutoResize(true);
        gb.show();

        // text - THE LICENSE
        StaticTextBox tb = new StaticTextBox();
        tb.setAutoResize(true);
        tb.setHasBorder( false );
        // The text box is ten narrower than its group box and placed at 5,5, leaving five pixels
        // each side inside it.
        tb.setWidth( gb.getWidth() - 10 );
        tb.setPosition( 5, 5);
        tb.setText(Strings.get(-9357));
        tb.disableFocus();
        tb.show();
        gb.addChild(tb);
        Layout.positionBelow(gb, mTopButton, 4);
        addChild(gb);

        // Add bottom button
        Button button = new Button(Strings.get(-9071));
        button.setEvent(this, CMD_BACK);
        button.show();
        Layout.positionBelow(button, gb, 8);
        addChild(button);
        Layout.centerHorizontal(button);
        button.setTop(button.getTop() - 4);
    }

    public boolean eventKeyRepeat(char key, Event e)
    {
        // Space pages down and '@' pages up both on repeat and on key release; other keys fall
        // through to ScrollView.
        if (key == ' ') {
            pageDown();
            return true;
        }
        else if (key == '@') {
            pageUp();
            return true;
        }
        return super.eventKeyRepeat(key, e);
    }

    public boolean eventKeyUp(char key, Event e)
    {
        if (key == ' ') {
            pageDown();
            return true;
        }
        else if (key == '@') {
            pageUp();
            return true;
        }
        return super.eventKeyUp(key, e);
    }

    public boolean receiveEvent(Event e)
    {
        // The cast assumes the parent is a ScreenWindow, as DangerLicenseWindow is; any other
        // parent throws ClassCastException here.
        if (e.type == CMD_BACK) {
            ((ScreenWindow)getParent()).hide();
            return true;
        }

        return(super.receiveEvent(e));
    }

    public void reset()
    {
        setOrigin(0, 0);
        setFocusedChild(mTopButton);
    }

    public DangerLicenseView()
    {
        setHasScrollbar(true);
    }
}
