/*
 * Locks the device behind a passcode entered on a simulated combination dial: widget events turn
 * the selected digit, and each entry goes to a Security object. When Security reports the code
 * complete, a short timer leads to doValidateCode. That call either unlocks and leaves keyguard
 * mode, or updates the title and shows a WrongPasscodeWindow with a computed delay. Typing '*'
 * starts an MMI sequence that shows an IMEI alert on *#06#, and a modified key press arms a jump
 * to the phone application's emergency screen.
 */
package danger.sleep;

import danger.SystemStrings;
import danger.app.Application;
import danger.app.Bundle;
import danger.app.Event;
import danger.app.Registrar;
import danger.app.ResourceDatabase;
import danger.app.Timer;
import danger.audio.Meta;
import danger.internal.BitmapIDs;
import danger.system.Hardware;
import danger.system.PhoneException;
import danger.system.Security;
import danger.system.Strings;
import danger.ui.AlertWindow;
import danger.ui.Bitmap;
import danger.ui.Pen;
import danger.ui.Point;
import danger.ui.Rect;
import danger.util.DEBUG;
import danger.util.format.StringFormat;

// Passcode entry window.  This simulates a safe combination type of
// passcode entry.
class SecurityScreen extends SleepBaseWindow 
    implements SystemStrings, BitmapIDs {
	
    static final int DIALER_CENTER_X = 207;
    static final int DIALER_CENTER_Y = 56;

    static final int SUPER_SIZE_DIGIT_X = 176;
    static final int SUPER_SIZE_DIGIT_Y = 56;

    static final int NUM_ANIM_STEPS = 8;
    static final int ANIM_DELAY = 4;
    static final int PASSCODE_COMBO_BUTTON_INNER_DIAMATER = 23;

    static final boolean DRAW_HIPTOP_LOGO = false;

    int[] mDigitColors;
    Point[] mDigitPositions;
    Rect mDialerRingBoundingBox;
    Bitmap sComboWidget;
    Bitmap sPasswordOvalBitmap;
    Bitmap sLargeAsterisk;

    Bitmap[] sDigits;
    Security mSecurity;
    WrongPasscodeWindow mAlertWindow;

    /**
     * Armed by a modified key-down and consumed by the matching key-up, which then opens the
     * emergency screen.
     */
    boolean mEmergencyScreenTrigger;
    /**
     * Characters typed since '*', or null when no sequence is in progress.
     */
    String mMMIKey;
    /**
     * Digit 0..9 shown large at the centre of the dial; rotation changes it and entry submits it.
     */
    int mCurrentSelection;
    int mComboWidget_x, mComboWidget_y;
    int mStatusText_x, mStatusText_y;
    int mEmergencyHelpText_x, mEmergencyHelpText_y;
    String mStatusText;
    		
    // Load the bitmaps if they aren't already loaded.
    void initBitmaps() {
	// Bitmaps load once; a non-null combo widget means this whole block has already run.
	if (sComboWidget == null) {
	    sComboWidget = ResourceDatabase.getSysBitmap(ID_PRIVACYSCREEN_WIDGET);
	    sPasswordOvalBitmap = ResourceDatabase.getSysBitmap(ID_PRIVACYSCREEN_OVAL);
	    sLargeAsterisk = ResourceDatabase.getSysBitmap(ID_LARGE_ASTERISK);

		sDigits = new Bitmap[10];
		sDigits[0] = ResourceDatabase.getSysBitmap(ID_DIGIT_ZERO);
		sDigits[1] = ResourceDatabase.getSysBitmap(ID_DIGIT_ONE);
		sDigits[2] = ResourceDatabase.getSysBitmap(ID_DIGIT_TWO);
		sDigits[3] = ResourceDatabase.getSysBitmap(ID_DIGIT_THREE);
		sDigits[4] = ResourceDatabase.getSysBitmap(ID_DIGIT_FOUR);
		sDigits[5] = ResourceDatabase.getSysBitmap(ID_DIGIT_FIVE);
		sDigits[6] = ResourceDatabase.getSysBitmap(ID_DIGIT_SIX);
		sDigits[7] = ResourceDatabase.getSysBitmap(ID_DIGIT_SEVEN);
		sDigits[8] = ResourceDatabase.getSysBitmap(ID_DIGIT_EIGHT);
		sDigits[9] = ResourceDatabase.getSysBitmap(ID_DIGIT_NINE);
	}	
    }
	
    void computeStatusTextCoordinates() {
	mStatusText_x = (getWidth() - sBoldFont.getWidth(mStatusText))/2;
	// Centred horizontally and 30 pixels below the combo widget, so mComboWidget_y and mStatusText
	// must be set first.
	mStatusText_y = mComboWidget_y + sComboWidget.getHeight() + 30;
    }

    void reset() {
	updateStatus();
	mCurrentSelection = 0;
    }

    public boolean receiveEvent(Event event) {
	switch (event.type) {
	case Event.EVENT_TIMER:
	    // Only the validation timer from validateCode is created with an argument; a timer event
	    // without one just repaints.
	    if (event.argument != null) {
		doValidateCode();
	    } else {
		invalidate();
	    }
	    return true;
	    
	default:
	    return super.receiveEvent(event);
	}
    }

    public boolean eventWidgetUp(int key_code, Event event) {
	int until;
	switch (key_code) {
	case -10:
	case -1:
	    // A wheel count of 0 still moves one step.
	    if ((until= event.getWheelCount()) == 0)
		until = 1;
	    advanceHilite(until);
	    return true;

	case -9:
	case -4:
	    DEBUG.p("WidgetUp() mEmergencyScreenTrigger = " 
		    + (mEmergencyScreenTrigger ? "true" : "false"));
	    // Clears both the security state and the dial before launching the phone app and sending
	    // it the show-emergency event; the thread then pauses half a second before hiding.
	    if (mEmergencyScreenTrigger) {
		mEmergencyScreenTrigger = false;
		mSecurity.reset();
		reset();

		Bundle bundle = Registrar.getPhoneBundle();
		if (bundle != null) {
		    Application.launchApp(bundle);
		    Registrar.bringToForeground(bundle, true);
		    bundle.sysSendEvent(new Event(Event.EVENT_SHOW_EMERGENCY_SCREEN));
		}

		// Pause briefly before hiding.
		try {
		    Thread.sleep(500);		  
		} catch (InterruptedException e) { }

		hide();
		return true;
	    } else if (key_code == -9) {
		Meta.play(1879048194);
		return true;
 	    }
	    break;
	    
	case -3:
	    // With no code entered and the phone off hook or ringing, this key returns to the phone
	    // app instead of deleting a character.
	    if (mSecurity.isEmpty() && Hardware.getPhoneInterface().isOffHookOrRinging()) {
	    	Registrar.bringToForeground(Registrar.getPhoneBundle(), true);
		hide();
	    } else {
		// clean up code entered so far
		Meta.play(1879048193);
		mSecurity.removeLastChar();
		invalidate();
	    }
	    return true;

	case -2:
	    Meta.play(1879048193);
	    invalidate();
	    validateCode();
	    return true;

 	default:
	    break;
	}
	return super.eventWidgetUp(key_code, event);
    }
	
    public boolean eventWidgetDown(int key_code, Event event) {
	int until;

	switch (key_code) {
	case -10:
	case -1:
	    if ((until= event.getWheelCount()) == 0)
		until = 1;
	    reverseHilite(until);
	    return true;
		
	case -8:
	    reverseHilite(1);
	    return true;

	case -9:
	    if (event.modifierIsActive(16))
		mEmergencyScreenTrigger = true;
	    return true;
		
	case -6:
	    advanceHilite(1);
	    return true;

	case -4:
	    if (event.modifierIsActive(32))
		mEmergencyScreenTrigger = true;
	    return true;
	    
	default:
	    break;
	}
	return super.eventWidgetDown(key_code, event);
    }

    public boolean eventKeyUp(char key, Event event) {
	if (key < 0)
	    return false;
 	
	// While an MMI sequence is open, every key goes into it rather than into the passcode;
	// backspace or return cancels it, and a new '*' restarts it as just "*".
	if (mMMIKey != null) {
	    if (key == '\b' || key == '\r') {
		mMMIKey = null;
	    } else {
		if (key == '*') {
		    //reset mMMIKey to zero if we get more than one * in a row
		    mMMIKey = new String();
		    mMMIKey += key;
		} else {
		    mMMIKey += key;
		}

		// Checked only when '#' arrives; if the IMEI cannot be read, the alert keeps its stored
		// message.
		if (key == '#' && mMMIKey.equals("*#06#")) {
		    String imei = null;
		    try {
			imei = Hardware.getPhoneInterface().getIMEI();
		    } catch (PhoneException e) {}

		    AlertWindow alert = ResourceDatabase.getSysAlert(-8002);
		    if (imei != null)
			alert.setMessage(imei);
		    alert.show();
		    mMMIKey = null;
		}
	    }
	    return true;
	}

	if (key == '\b') {
	    mSecurity.removeLastChar();
	    invalidate();
	} else if (Character.isDigit(key)) {
	    int lastSelection = mCurrentSelection;
	    // A typed digit jumps the dial straight to it and is entered at once; e.g. typing 4 sets
	    // the selection to 4 and passes 4 to keyEntry.
	    mCurrentSelection = key - '0';
	    Meta.play(1879048193);
	    invalidate();
	    validateCode();
	} else if (key == '\r') {
	    Meta.play(1879048193);
	    invalidate();
	    validateCode();
	} else if (key == '*') {
	    mMMIKey = new String();
	    mMMIKey += key;
	} else {
	    Meta.play(1879048194);
	}
	return true;
    }

    // arg 1 == the number of positions to jump.
    void advanceHilite(int until) {
	int lastDigit = mCurrentSelection;

	// Large steps are reduced mod 10, so 23 acts as 3; a step of exactly 10 is kept and wraps back
	// to the same digit. From 7, advancing 5 gives 12, then 12 - 10 = 2.
	if (until > 10)
	    until %= 10;

	mCurrentSelection += until;
	if (mCurrentSelection > 9)
	    mCurrentSelection -= 10;
	updateDigits(lastDigit, mCurrentSelection);
    }

    void reverseHilite(int until) {
	int lastDigit = mCurrentSelection;

	if (until > 10)
	    until %= 10;

	// From 2, reversing 5 gives -3, then -3 + 10 = 7.
	mCurrentSelection -= until;
	if (mCurrentSelection < 0)
	    mCurrentSelection += 10;
	updateDigits(lastDigit, mCurrentSelection);
    }

    void validateCode() {
	// Validation is deferred: a timer with delay 300 aimed at this window carries a non-null
	// argument, and receiveEvent turns that into doValidateCode.
	if (mSecurity.keyEntry(mCurrentSelection)) {
	    final Object lock = new Object();
	    Timer t = new Timer(300, false, this, lock);
	    t.start();
	}
    }

    void doValidateCode() {
	if (mSecurity.verifyCode()) {
	    // Password was correct
	    reset();
	    hide();
	    mSecurity.reset();
	    Sleep.sMe.exitKeyGuardMode();
	} else {
	    // The alert reads the entered code before clearPasscode erases it.
	    updateStatus();
	    showAlertWindow();
	    mSecurity.clearPasscode();
	}
    }
	
    void showAlertWindow() {
	if (mAlertWindow == null)
	    mAlertWindow = new WrongPasscodeWindow();
		
	mAlertWindow.setPasscode(mSecurity.getLastPassCodeEntered());
	mAlertWindow.reset();
 	mAlertWindow.setDelay(mSecurity.computeDelay());
	mAlertWindow.show();
    }
	
    public void show() {
	updateStatus();
		
	initFrame();
	mMMIKey = null;
	super.show();
    }

    public void hide() {
	if (mAlertWindow != null && mAlertWindow.isVisible())
	    mAlertWindow.hide();
	super.hide();
    }

    void updateDigits(int lastDigit, int newDigit) {
	invalidate();
    }

    void updateStatus() {
	int attempts = mSecurity.getPasscodeAttempts();
	// At 2 or more attempts the title is formatted with the count; below that a fixed string is
	// used.
	if (attempts >= 2) {
	    String format = StringFormat.fromRsrc(-9277, String.valueOf(attempts));
			
	    setTitle(format);
	} else {
	    setTitle(Strings.get(-9205));
	}
    }
	
    public void paint(Pen p) {
	super.paint(p);
	p.setFont(sBoldFont);

	drawPasscodeWidget(p);
	drawDialerDigits(p);
	drawStatusText(p);
	drawEmergencyHelpText(p);
    }
	
    void drawEmergencyHelpText(Pen p) {
	p.setColor(mStyle.getLabelColor(false, false));
	p.drawText(mEmergencyHelpText_x,
		   mEmergencyHelpText_y,
		   Strings.get(-9074));
    }
	
    void drawStatusText(Pen p) {
	p.setColor(mStyle.getLabelColor(false));
	p.drawText(mStatusText_x,
		   mStatusText_y, 
		   mStatusText);						
    }
	
    void drawPasscodeWidget(Pen p) {
	p.drawBitmap(mComboWidget_x, mComboWidget_y, sComboWidget);

	int spaceBetweenOvals = 30;

	int x = mComboWidget_x + 15;
	int y = mComboWidget_y + 13;
		
 	// Filled slots come from the right: with one character, slots 0 and 1 show ovals and slot 2 an
 	// asterisk; three or more characters give three asterisks.
 	int strLength = mSecurity.getLastPassCodeEntered().length();

	for (int i = 0 ; i < 3; i++) {
	    // The second and third slots sit 30 and 31 pixels past the one before, starting 15 pixels
	    // into the widget.
	    if (i == 1)
		x += spaceBetweenOvals;
	    else if (i == 2)
		x += spaceBetweenOvals+1;

	    if (i < (3-strLength))
		p.drawBitmap(x, y, sPasswordOvalBitmap);
	    else
		p.drawBitmap(x + 7, y + 6, sLargeAsterisk);
	}
    }
	
    void drawDialerDigits(Pen p) {
	int workingSelection = mCurrentSelection;
		
	// Draw the bit map for each character around the dial.
	Bitmap bit = sDigits[workingSelection];
	// The current digit is a bitmap centred on point 0; the ring then shows text for the digits
	// after it.
	p.drawBitmap(mDigitPositions[0].h - bit.getWidth()/2,
		     mDigitPositions[0].v - bit.getHeight()/2,
		     bit);
	
	if (++workingSelection > 9)
	    workingSelection = 0;
			
	p.setFont(sBoldFont);
	String temp;
	int x, y;
			
	for (int i = 1; i < 5; i++) {
	    temp = new StringBuffer().append(workingSelection).toString();
	    int width = sBoldFont.getWidth(temp);

	    x = mDigitPositions[i].h - width/2;
	    y = mDigitPositions[i].v - sBoldFontHeight/2 + sBoldFontAscent - 1;
				
	    p.setColor(mDigitColors[i]);
	    p.drawText(x, y, temp);
						
	    if (++workingSelection > 9)
		workingSelection = 0;
	} 
	
	// Point 5 gets no digit because the counter skips one value there. From selection 7, points
	// 1-4 show 8, 9, 0, 1, then 2 is skipped, and points 6-9 show 3, 4, 5, 6.
	if (++workingSelection > 9)
	    workingSelection = 0;
				
	for (int i = 6; i < 10; i++) {
	    temp = new StringBuffer().append(workingSelection).toString();
	    int width = sBoldFont.getWidth(temp);
					
	    x = mDigitPositions[i].h - width/2;
	    y = mDigitPositions[i].v - sBoldFontHeight/2 + sBoldFontAscent - 1;
	    p.setColor(mDigitColors[i]);
	    p.drawText(x, y, temp);
						
	    if (++workingSelection > 9)
		workingSelection = 0;
	} 	
    }

    void buildPositionsTable() {
	mDigitPositions = new Point[10];
		
	// Point 0 is the dial centre for the large digit; points 1-4 lie above it and 6-9 below. The
	// colours lighten from the end points 1 and 9 toward the middle of the ring.
	mDigitPositions[0] = new Point(SUPER_SIZE_DIGIT_X, SUPER_SIZE_DIGIT_Y);
	mDigitPositions[1] = new Point(182, 21);
	mDigitPositions[2] = new Point(200, 16);
	mDigitPositions[3] = new Point(220, 15);
	mDigitPositions[4] = new Point(236, 24);
	mDigitPositions[5] = new Point(307, 56);
	mDigitPositions[6] = new Point(236, 88);
	mDigitPositions[7] = new Point(220, 97);
	mDigitPositions[8] = new Point(200, 96);
	mDigitPositions[9] = new Point(182, 91);
		
	mDialerRingBoundingBox = new Rect(166, 9, 240, 103);
		
	mDigitColors = new int[10];
	mDigitColors[0] = 0x222222;
	mDigitColors[1] = 0x444444;
	mDigitColors[2] = 0x666666;
	mDigitColors[3] = 0x888888;
	mDigitColors[4] = 0xAAAAAA;
	mDigitColors[5] = 0xAAAAAA;
	mDigitColors[6] = 0x888888;
	mDigitColors[7] = 0x666666;
	mDigitColors[8] = 0x444444;
	mDigitColors[9] = 0x222222;
    }

    public boolean blocksChooser() {
	return true;
    }
	
    private final void initFrame() { 
	mFrame = -1; 
    }
    
    private int mFrame;

    public SecurityScreen() {
	initFrame();

	initBitmaps();

	setIcon(ResourceDatabase.getSysBitmap(ID_LOCK_ICON2));

	mSecurity = new Security();
	buildPositionsTable();

	int screenWidth = getWidth();
	int screenHeight = getHeight();

	mComboWidget_x = 5;
	// The widget is centred vertically, then raised 11 pixels; the help text baseline sits 2
	// pixels above the bottom edge.
	mComboWidget_y = (screenHeight - sComboWidget.getHeight())/2 - 11;
		
	mEmergencyHelpText_x = (screenWidth - sBoldFont.getWidth(Strings.get(-9074)))/2;
	mEmergencyHelpText_y = screenHeight - 2;
	mStatusText = Strings.get(-9334);
		
	computeStatusTextCoordinates();
	reset();
	recalcSize();
    }

    private Timer mAnimTimer;
}
