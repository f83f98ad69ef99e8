package danger.sleep;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.ResourceDatabase;
import danger.app.Timer;
import danger.internal.BitmapIDs;
import danger.system.Hardware;
import danger.system.Preferences;
import danger.system.Strings;
import danger.ui.Bitmap;
import danger.ui.Button;
import danger.ui.DialogWindow;
import danger.ui.Font;
import danger.ui.ImageView;
import danger.ui.Layout;
import danger.ui.ProgressBar;
import danger.ui.Screen;
import danger.ui.StaticText;
import danger.ui.StaticTextBox;
import danger.util.StringUtils;

public class WrongPasscodeWindow extends DialogWindow implements SystemStrings,
        BitmapIDs {
    static Font mFont;
    static Font mBoldFont;
    static int mBoldFontAscent;
    static int mBoldFontDescent;
    StaticText mPasscodeText;
    StaticText mHelpText;
    StaticTextBox mLuggageText;
    ProgressBar mProgress;
    Button mOKButton;
    int mDelay;
    int mDelayExpired;
    String mPasscode;
    boolean mDisabled;
    boolean mCodeVisible;
    Timer mTimer;
    static Bitmap sLuggageTagBitmap;
    static final int LEFT_MARGIN = 0;
    static final int TOP_MARGIN = 3;
    static final int RIGHT_MARGIN = 0;
    static final int BOTTOM_MARGIN = 0;
    static final int LUGGAGE_TEXT_X = 44;
    static final int LUGGAGE_TEXT_WIDTH = 133;
    static final int LUGGAGE_TEXT_HEIGHT = 50;
    static final int EVENT_OK_BUTTON = 1000;

    void showDisabled() {
        mHelpText.hide();
        mProgress.show();
        mOKButton.disable();
        mDisabled = true;
    }

    public void reset() {
        if (mTimer != null) {
            mTimer.stop();
            mTimer = null;
        }
        mDisabled = false;
        mPasscodeText.setText(Strings.get(-9180));
        mProgress.hide();
        mHelpText.show();
        mOKButton.enable();
        setFocusedChild(mOKButton);
    }

    void updateLuggageTag() {
        String string = Preferences.getStringValue("LTAG");
        if (StringUtils.isEmpty(string) || StringUtils.isEmpty(string.trim())) {
            mLuggageText.hide();
        } else {
            mLuggageText.setText(string);
            if (!mLuggageText.isVisible()) {
                mLuggageText.show();
            }
        }
    }

    public void setPasscode(String code) {
        mPasscode = code;
    }

    void unveilPasscodeText(boolean yes) {
        mCodeVisible = yes;
        if (yes) 
            mPasscodeText.setText(mPasscode);
        else
            mPasscodeText.setText(Strings.get(-9180));
        invalidate();
    }

    public void setDelay(int delay) {
        mDelay = delay;
    }

    public void show() {
        if (isVisible()) {
            return;
        }
        updateLuggageTag();
        if (mDelay > 0) {
            showDisabled();
            mDelayExpired = Hardware.getAbsoluteTime() + mDelay;
            idleProgressbar();
        }
        super.show();
    }

    void idleProgressbar() {
        if (mDelayExpired < Hardware.getAbsoluteTime()) {
            reset();
            invalidate();
            return;
        } else {
            if (mTimer == null) {
                mTimer = new Timer(100, true, this);
                mTimer.start();
            }
            mProgress.advanceState();
        }
    }

    public boolean receiveEvent(Event event) {
        boolean handled = true;
        switch (event.type) {
        case Event.EVENT_TIMER:
            idleProgressbar();
            handled = true;
            break;
        case EVENT_OK_BUTTON:
            hide();
            handled = true;
            break;
        default:
            handled = super.receiveEvent(event);
            break;
        }
        return handled;
    }

    // holding the space key shows the passcode
    public boolean eventKeyUp(char key, Event e) {
        if (key == ' ') {
            unveilPasscodeText(false);
            return true;
        }
        return super.eventKeyUp(key, e);
    }

    public boolean eventKeyDown(char key, Event e) {
        if (key == ' ') {
            unveilPasscodeText(true);
            return true;
        }
        return super.eventKeyDown(key, e);
    }

    public WrongPasscodeWindow() {
        super(Strings.get(-9349), 0, false);
        if (sLuggageTagBitmap == null)
            sLuggageTagBitmap = ResourceDatabase.getSysBitmap(ID_LUGGAGETAG);
        if (mFont == null) {
            mFont = Font.findSystemFont();
            mBoldFont = Font.findBoldSystemFont();
            mBoldFontAscent = mBoldFont.getAscent();
            mBoldFontDescent = mBoldFont.getDescent();
        }
        int right;
        int maxWidth = Screen.getWidth() - 10;
        mPasscodeText = new StaticText(Strings.get(-9180));
        mPasscodeText.setPosition(2, TOP_MARGIN);
        mPasscodeText.setFont(mBoldFont);
        addChild(mPasscodeText);
        mPasscodeText.show();
        right = 10 + mPasscodeText.getWidth();
        mHelpText = new StaticText(Strings.get(-9347));
        Layout.positionBelow(mHelpText, mPasscodeText, TOP_MARGIN);
        mHelpText.setLeft(2);
        mHelpText.setFont(mBoldFont);
        mHelpText.setStyleColor(6, mStyle.getTextColor(false, false));
        addChild(mHelpText);
        mHelpText.show();
        int width = (maxWidth - 5 -  mPasscodeText.getWidth()) - 10;
        mProgress = new ProgressBar(0, 0, 100);
        Layout.alignVertical(mProgress, mPasscodeText);
        mProgress.setWidth(width);
        mProgress.setLeft(right);
        mProgress.setValue(-1);
        addChild(mProgress);
        int top = sLuggageTagBitmap.getHeight() - 10;
        ImageView image = new ImageView(sLuggageTagBitmap);
        Layout.positionBelow(image, mHelpText, TOP_MARGIN+3);
        image.setLeft(0);
        addChild(image);
        image.show();
        int luggageTextTop = 3;
        mLuggageText = new StaticTextBox("");
        mLuggageText.setPosition(LUGGAGE_TEXT_X - 5 + image.getLeft(), image.getTop() + luggageTextTop);
        mLuggageText.setSize(LUGGAGE_TEXT_WIDTH, LUGGAGE_TEXT_HEIGHT);
        mLuggageText.setAcceptFocus(false);
        mLuggageText.setHasBorder(false);
        mLuggageText.setTransparent(true);
        mLuggageText.setFont(mFont);
        mLuggageText.setAutoResize(false);
        addChild(mLuggageText);
        
        mLuggageText.show();
        
        mOKButton = addBottomFrameButton(Strings.get(-9170),
                EVENT_OK_BUTTON, 0, null, '\u0002');
        setDefaultFrameButton(mOKButton);
        snapToChildren(LEFT_MARGIN, TOP_MARGIN, RIGHT_MARGIN, BOTTOM_MARGIN);
    }
}
