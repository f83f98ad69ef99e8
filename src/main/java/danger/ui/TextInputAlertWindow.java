package danger.ui;

import danger.app.Event;
import danger.app.IPCMessage;
import danger.app.ResourceDatabase;
import danger.system.Hardware;
import danger.system.PhoneException;
import danger.util.StringUtils;
import danger.util.TextInputFilter;

import java.util.Vector;

/** 
 * The TextInputAlertWindow class encapsulates a dialog window with a message
 * area, a text field and a set of localized buttons. It is similar to the AlertWindow
 * class, except for the addition of one or more text fields.
 *
 * Alert window and text input alert window should always be created by
 * {@link danger.app.ResourceDatabase#getSysAlert} method. This
 * method will return you a text input alert window object whose buttons have
 * already been localized in the resource.
 *
 * @see ResourceDatabase#getSysAlert(int)
 */

public final class TextInputAlertWindow extends AlertWindow
{
    //
    // static fields
    //
    static Font sBoldFont;

    //
    // constants
    //
    /**
     * Key used to access the message retrieved from TextField1.
     * @see danger.app.IPCMessage#findString
     */
    public static final String TEXT_FIELD_KEY1 = "textfield1"; 
    /**
     * Key used to access the message retrieved from TextField2.
     * @see danger.app.IPCMessage#findString
     */
    public static final String TEXT_FIELD_KEY2 = "textfield2"; 
    /**
     * Key used to access the message retrieved from TextField3.
     * @see danger.app.IPCMessage#findString
     */
    public static final String TEXT_FIELD_KEY3 = "textfield3"; 
    /**
     * Gap 1 used for gap between widgets
     */
    public static final int GAP1 = 1;
    
    /**
     * Gap 4 use for looks
     */
    public static final int GAP4 = 4;

    //
    // package private constants
    //
    static final int EVENT_TEXT_FIELD_CHANGED = -32776;
    
    //
    // protected fields
    //

    protected TextField mTextField1;
    protected TextField mTextField2;
    protected TextField mTextField3;
    protected int m_fieldID1;
    protected int m_fieldID2;
    protected int m_fieldID3;
    protected StaticText mTextFieldLabel1;
    protected StaticText mTextFieldLabel2;
    protected StaticText mTextFieldLabel3;
    protected int mTextFieldMaxChar1;
    protected int mTextFieldMaxChar2;
    protected int mTextFieldMaxChar3;
    /**
     * When set, '#' submits or shows the IMEI (see eventKeyDown).
     */
    protected boolean mGSMMode;

    // these are used for support disabling buttons on empty fields.
    protected Vector m_disabledPairs;
    /**
     * Kept beside m_disabledPairs so updateButtons can re-enable every tracked button before
     * disabling again.
     */
    protected Vector m_disabledButtons;

    //
    // public methods
    //
    /**
     * Add a text field to the text input alert widget. This method
     * positions the field under previously added fields.
     * 
     * @param label the text to display next to the field.
     * @param initialValue the initial string that should appear in the field
     * @param maxChars the maximum number of chars the field accepts; it also
     * limits the width of the field. If 0 is specified, no limit is applied
     * and the field uses the available width.
     * @param showDot
     *            if you want the field to echo a dot entry (use for password
     *            fields)
     * @return true if the field can be added, false if this is not possible (if all 3 text fields have been added)
     */
    public final boolean addTextField(String label, 
                                    String initialValue, 
                                    int maxChars,
                                    boolean showDot)
    {
        return addTextField(label, initialValue, maxChars, showDot, false);
    }

    /**
     * Variant method used for disabled fields. 
     * @see danger.ui.TextInputAlertWindow#addTextField(String,String,int,boolean)
     */
    public final boolean addTextField(
        String  label, 
        String  initialValue, 
        int maxChars,
        boolean showDot,
        boolean disabled)
    {
        return addTextField(label, initialValue, maxChars, showDot, disabled, 0);
    }

    /**
     * Variant method used for giving fields ID's.
     * 
     * @see danger.ui.TextInputAlertWindow#addTextField(String,String,int,boolean)
     * 
     * @param fieldID integer ID used for enabling and disabling button on empty fields
     * @return true if the field can be added, false if it can't be added
     */
    public final boolean addTextField(
        String  label, 
        String  initialValue, 
        int maxChars,
        boolean showDot,
        boolean disabled,
        int fieldID)
    {
        final StaticText labelWidget;
        final TextField textField;
        
        if (showDot)
            textField = new PasswordTextField("");
        else  
            textField = new TextField("");
            
        if (initialValue != null) {
            textField.insert(initialValue);
        }
        labelWidget = ((label != null) ?
            new StaticText(label, sBoldFont) :
            null);
            
        // A length filter is applied only when maxChars is positive; 0 or negative means no limit.
        if (maxChars > 0)
            textField.setInputFilter(TextInputFilter.newLengthFilter(maxChars));
        
        // disable it if we're told to:
        if (disabled)
        {
            textField.disable();
        }
            
        // changing the contents of a text field sends this event so the
        // buttons can be updated
        textField.setEvent(new Event(this, EVENT_TEXT_FIELD_CHANGED));
        
        // Fields fill slots 1 to 3 in order; a fourth call returns false and the field built above
        // is discarded.
        if (mTextField1 == null) // 1st text field
        {
            mTextField1 = textField;
            mTextFieldLabel1 = labelWidget;
            mTextFieldMaxChar1 = maxChars;
            m_fieldID1 = fieldID;
        }
        else if (mTextField2 == null) // 2nd text field
        {
            mTextField2 = textField;
            mTextFieldLabel2 = labelWidget;
            mTextFieldMaxChar2 = maxChars;
            m_fieldID2 = fieldID;
        }
        else if (mTextField3 == null) // 3rd text field
        {
            mTextField3 = textField;
            mTextFieldLabel3 = labelWidget;
            mTextFieldMaxChar3 = maxChars;
            m_fieldID3 = fieldID;
        }
        else
            return false; // can't add any more fields.
            
        // let the parent know that a layout is necessary
        
        mNeedLayout = true;
        return true;
    }

    
    /**
     * Disables the given button whenever the field is empty.
     * 
     * @param buttonId the button to disable
     * @param fieldId the field that needs to be empty for it to be disabled
     */
    public final void disableButtonOnEmptyField(int buttonId, int fieldId)
    {
        final Button button;
        final TextField field;
        final ButtonFieldPair pair;
        // A missing button id throws on the cast only if the found view is not a Button; a null
        // button or field makes updateButtons fail later.
        button = (Button) getDescendantWithID(buttonId);
        field = getTextFieldWithID(fieldId);
        pair = new ButtonFieldPair(button, field);
        
        if (m_disabledPairs == null)
        {
            m_disabledPairs = new Vector();
            m_disabledButtons = new Vector();
        }
        m_disabledPairs.addElement(pair);
        m_disabledButtons.addElement(button);
    }
    /**
     * Informs TextInputAlertWindow that we are going to use in GSM
     * mode. In this mode the '#' key submits the first field, and entering
     * "*#06" shows the IMEI.
     * 
     * @param gsmModeOn <code>true</code> when GSM mode is used. Default is <code>false</code>
     */
    public final void setGSMPINPUKMode(boolean gsmModeOn)
    {
        mGSMMode = gsmModeOn;
    }
    
    // this is overridden here because there are text fields now embedded
    // in the alert
    // we subtract out the heights of the textfields (and the spacing) to determine
    // the max height for the message, then we rely on super to do the actual
    // limiting
    protected final int getMaxMessageHeight()
    {
        int max = super.getMaxMessageHeight();
        // Each field takes its height plus the three pixel gap from the message area.
        if (mTextField1 != null) max -= mTextField1.getHeight() + GAP4 - GAP1;
        if (mTextField2 != null) max -= mTextField2.getHeight() + GAP4 - GAP1;
        if (mTextField3 != null) max -= mTextField3.getHeight() + GAP4 - GAP1;
        return max;
    }
    
    
    protected final int layoutTextField(int x, int width, int y)
    {
        int textFieldWidth;
        int textLabelMaxWidth = 0;
        int usedHeight = 0;
        StaticText textLabel;
        TextField textField;

        // find largest label to determine positioning for text fields.
        if (mTextFieldLabel1 != null) 
            textLabelMaxWidth = mTextFieldLabel1.getWidth();
        if (mTextFieldLabel2 != null && 
            mTextFieldLabel2.getWidth() > textLabelMaxWidth)
            textLabelMaxWidth = mTextFieldLabel2.getWidth();
        if (mTextFieldLabel3 != null && 
            mTextFieldLabel3.getWidth() > textLabelMaxWidth)
            textLabelMaxWidth = mTextFieldLabel3.getWidth();
            
        // adjust some numbers for positioning.
        if (textLabelMaxWidth > 0)
            textLabelMaxWidth += GAP4;
        x += textLabelMaxWidth;
        // x already holds the caller's left edge, so it is subtracted here along with the gap.
        width -= (x + GAP4 - GAP1);
            
        if (mTextField1 != null)
        {
            textField = mTextField1;
            textFieldWidth = width;
            // if we have restrict the text area, let size text field.
            if (mTextFieldMaxChar1 > 0)
            {
                // The width cap uses the width of 'W' times maxChars. Example: 'W' 8 px, 10 chars
                // gives 80 px, used only when narrower than the space available.
                int maxWidth = textField.mFont.charWidth('W') * mTextFieldMaxChar1;
                if (maxWidth < width)
                    textFieldWidth = maxWidth;
            }
            textField.setWidth(textFieldWidth);
            textField.setPosition(x, y + GAP4 - GAP1);
                
            if ((textLabel = mTextFieldLabel1) != null)
            {
                // Labels are aligned with y plus five, whatever gap the field itself uses.
                Layout.positionToLeft(textLabel, textField, y + GAP1 + GAP4, GAP4);
                textLabel.show();
                addChild(textLabel);
            }
            textField.show();
            addChild(textField, m_fieldID1);
            // The first field is offset by 3 px, later ones by 1 px.
            y += textField.getHeight() + GAP4 - GAP1;
            usedHeight += textField.getHeight();
            
        }
        if (mTextField2 != null)
        {
            textField = mTextField2;
            textFieldWidth = width;
            // if we have restrict the text area, let size text field.
            if (mTextFieldMaxChar2 > 0)
            {
                int maxWidth = textField.mFont.charWidth('W') * mTextFieldMaxChar2;
                if (maxWidth < width)
                    textFieldWidth = maxWidth;
            }
            textField.setWidth(textFieldWidth);
            textField.setPosition(x, y + GAP1);
        
            if ((textLabel = mTextFieldLabel2) != null)
            {
                Layout.positionToLeft(textLabel, textField, y + GAP1 + GAP4, GAP4);
                textLabel.show();
                addChild(textLabel);
            }
            textField.show();
            addChild(textField, m_fieldID2);
            y += textField.getHeight() + GAP1;
            usedHeight += textField.getHeight() + GAP1;
            
        }  
        if (mTextField3 != null)
        {
            textField = mTextField3;
            textFieldWidth = width;
            // if we have restrict the text area, let size text field.
            if (mTextFieldMaxChar3 > 0)
            {
                int maxWidth = textField.mFont.charWidth('W') * mTextFieldMaxChar3;
                if (maxWidth < width)
                    textFieldWidth = maxWidth;
            }
            textField.setWidth(textFieldWidth);
            textField.setPosition(x, y + GAP1);
        
            if ((textLabel = mTextFieldLabel3) != null)
            {
                Layout.positionToLeft(textLabel, textField, y + GAP1 + GAP4, GAP4);
                textLabel.show();
                addChild(textLabel);
            }
            textField.show();
            addChild(textField, m_fieldID3);
            usedHeight += textField.getHeight() + GAP1;
            
        }
        return usedHeight;
    }
    
    
    // we override layout because we have to add our text field in
    // somewhere in there, and the cleanest way is to just reimplement it
    protected final boolean layout()
    {
        int x, y;
        int width;
        final int gap = GAP4 - GAP1;
        // Layout rebuilds the child list from nothing, so fields and labels are added again on
        // every pass.
        removeAllChildren();
        final Rect content = getContentRect();
        y = content.top + gap;
        width = content.right - content.left;
        layoutBitmap(content);
        if (mImageViewWidth != 0) x = mImageViewWidth + gap;
        else x = 0;
        width -= x;
        // Text fields start below both the message and the bitmap, whichever is taller.
        y += layoutMessage(content.left + x, width, content.top + gap, content.top + gap + mImageViewHeight);

        // layout text field below the message
        layoutTextField(content.left + x, width, y);

        // layout buttons
        if (mButtons[0] == null)
        {
            // With no buttons defined, one default button is added so the alert can still be
            // closed.
            addFrameButton(0, null, 4, 0, 0, null, '\002');
        }

        // Focus goes to the first enabled field; if all are disabled, focus is left as it was.
        if (mTextField1 != null && mTextField1.isEnabled()) {
            setFocusedChild(mTextField1);
        } else if (mTextField2 != null && mTextField2.isEnabled()) {
            setFocusedChild(mTextField2);
        } else if (mTextField3 != null && mTextField3.isEnabled()) {
            setFocusedChild(mTextField3);
        }
        // Buttons are updated after focus is set so that initial empty fields disable their
        // buttons.
        updateButtons();
        mNeedLayout = false;
        return true;
    }
    
    public final boolean eventKeyDown(char key, Event eventObject)
    {
        if (mGSMMode && key == '#') 
        {
            final String string;
            // "*#06" followed by '#' shows the IMEI in a system alert and clears the field.
            if (mTextField1 != null && mTextField1.toString().equals("*#06")) 
            {
                try {
                    string = Hardware.getPhoneInterface().getIMEI();
                    if (string != null) {
                        final AlertWindow alert = 
                            ResourceDatabase.getSysAlert(-8002);
                        alert.setMessage(string);
                        alert.show();
                    }
                } catch (PhoneException e) {
                    ; // do nothing...user will see empty field
                }
                mTextField1.clear();
                
            } else if (mTextField1 != null && mTextField1.toString().equals("*")) {
                return super.eventKeyDown(key, eventObject);
            } else {
                // Any other text makes '#' act as the first button.
                sendEventToWindow(new Event(this, EVENT_BUTTON1));
            }
            return true;
        }
        
        return super.eventKeyDown(key, eventObject);
    }
    // this method updates the m_disabledButtons vector
    // firstly, we enable all buttons.  Then, we walk through the
    // m_disabledPairs Vector, and disable button as appropriate.
    protected final void updateButtons()
    {
        if (m_disabledPairs == null) return;
        int i;
        
        // reenable em all
        i = m_disabledButtons.size();
        // Every button is enabled first, so a button tied to several fields is disabled if any one
        // of them is empty.
        while (i --> 0)
        {
            ((Button) m_disabledButtons.elementAt(i)).enable();
        }
        i = m_disabledPairs.size();
        while (i --> 0)
        {
            ButtonFieldPair pair = (ButtonFieldPair) m_disabledPairs.elementAt(i);
            
            if (StringUtils.isEmpty(pair.m_field.toString()))
                pair.m_button.disable();
        }
    }
    
    public final boolean receiveEvent(Event eventObject) {
        Event actionEvent = null;
        Object argument = null;
        switch(eventObject.type) {
        case EVENT_TEXT_FIELD_CHANGED:
            updateButtons();
            return true;
        case Event.EVENT_KEY_UP:
            // Shortcut keys turn into a copy of that button's event; a negative index means no
            // button.
            int selectedButton = convertShortcutKeyToButtonIndex(eventObject);
            if (selectedButton >= 0 && mButtonEvents[selectedButton] != null) {
                actionEvent = new Event(mButtonEvents[selectedButton]);
                actionEvent.what = eventObject.what;
            }
            break;
        case EVENT_BUTTON1: // first button, also sent by '#' in GSM mode
            if (mListener != null && mButtonEvents[0] != null) {
                actionEvent = new Event(mButtonEvents[0]);
                actionEvent.what = eventObject.what;
            }
            break;
        case EVENT_BUTTON2: // second button
            if (mListener != null && mButtonEvents[1] != null) {
                actionEvent = new Event(mButtonEvents[1]);
                actionEvent.what = eventObject.what;
            }
            break;
        case EVENT_BUTTON3: // third button
            if (mListener != null && mButtonEvents[2] != null) {
                actionEvent = new Event(mButtonEvents[2]);
                actionEvent.what = eventObject.what;
            }
            break;
        }
        if (actionEvent != null) {
            // pass the field contents along with the button event
            if (mTextField1 != null) {
                IPCMessage m = new IPCMessage();
                m.addItem(TEXT_FIELD_KEY1, mTextField1.toString());
                if (m_fieldID1 != 0) {
                    m.addItem(Integer.toString(m_fieldID1), mTextField1.toString());
                }
                if (mTextField2 != null) {
                    m.addItem(TEXT_FIELD_KEY2, mTextField2.toString());
                    if (m_fieldID2 != 0) {
                        m.addItem(Integer.toString(m_fieldID2), mTextField2.toString());
                    }
                }
                if (mTextField3 != null) {
                    m.addItem(TEXT_FIELD_KEY3, mTextField3.toString());
                    if (m_fieldID3 != 0) {
                        m.addItem(Integer.toString(m_fieldID3), mTextField3.toString());
                    }
                }
                argument = m;    
            } else {
                argument = eventObject.argument;
            }
            actionEvent.setArgument(argument);
            actionEvent.setListener(mListener);
            sendEventToWindow(actionEvent); 
            // Any button action closes the window after the event is sent.
            hide();
            return true;
        }
        return super.receiveEvent(eventObject);
    }

    /** 
     * Retrieves the <code>TextField</code> with the specified field ID.
     * @param id field ID
     * @return the <code>TextField</code> if found, <code>null</code> otherwise. 
     * @see #addTextField(String,String,int,boolean,boolean,int) 
     */
    public final TextField getTextFieldWithID(int id)
    {
        TextField field = null;
        // Fields given no id have id 0, so looking up id 0 returns the first such field, checked
        // in order 1 to 3.
        if (id == m_fieldID1)
            field = mTextField1;
        else if (id == m_fieldID2)
            field = mTextField2;
        else if (id == m_fieldID3)
            field = mTextField3;
        return field;
    }
    
    /** 
     * Sets the contents of the text field with the specified field ID. Does nothing if no such text field exists.
     * @param id field ID
     * @param value new text field contents
     * @see #addTextField(String,String,int,boolean,boolean,int) 
     */
    public final void setTextField(int id, String value)
    {
        TextField field = getTextFieldWithID(id);
        if (field != null)
            field.setText(value);
    }
    
    /** 
     * Enables or disables the text field with the specified field ID. Does nothing if no such text field exists.
     * @param id field ID
     * @param enable <code>true</code> to enable, <code>false</code> to disable
     * @see #addTextField(String,String,int,boolean,boolean,int) 
     */
    public final void enableTextField(int id, boolean enable)
    {
        TextField field = getTextFieldWithID(id);
        if (field != null) {
            if (enable)
                field.enable();
            else
                field.disable();
        }
    }
    
    /** 
     * Sets the contents of the text field with the specified field key. Does nothing if no such text field exists.
     * The keys can <code>TEXT_FIELD_KEY1</code>, <code>TEXT_FIELD_KEY2</code>, or <code>TEXT_FIELD_KEY3</code>.
     * @param key field key
     * @param value new text field contents
     * @see #addTextField(String,String,int,boolean,boolean,int) 
     */
    public final void setTextField(String key, String value)
    {
        if (key.equals(TEXT_FIELD_KEY1) && mTextField1 != null) {
            mTextField1.setText(value);
            // Setting the first field moves focus to the second if it is enabled.
            if (mTextField2 != null && mTextField2.isEnabled())
                setFocusedChild(mTextField2);
        }
        else if (key.equals(TEXT_FIELD_KEY2) && mTextField2 != null) {
            mTextField2.setText(value);
        }
        
        else if (key.equals(TEXT_FIELD_KEY3) && mTextField3 != null) {
            mTextField3.setText(value);
        }
    }
    
    /** 
     * Sets the text field with the given key to be focused.
     * The keys can <code>TEXT_FIELD_KEY1</code>, <code>TEXT_FIELD_KEY2</code>, or <code>TEXT_FIELD_KEY3</code>.
     * @param key field key
     * @see #addTextField(String,String,int,boolean,boolean,int) 
     */
    public final void setFocusedField(String key)
    {
        if (key.equals(TEXT_FIELD_KEY1) && mTextField1 != null)
            setFocusedChild(mTextField1);
        else if (key.equals(TEXT_FIELD_KEY2) && mTextField2 != null)
            setFocusedChild(mTextField2);
        else if (key.equals(TEXT_FIELD_KEY3) && mTextField3 != null)
            setFocusedChild(mTextField3);
    }

    /**
     * Retrieve message stored in the IPCMessage object by field ID. 
     * @param m message that contain text field data 
     * @param FieldID the field ID
     * @return String message represent field content.
     * @see TextInputAlertWindow#addTextField(String,String,int,boolean, boolean, int)
     */
    public final static String getTextFieldValue(IPCMessage m, int FieldID)
    {
        String key = Integer.toString(FieldID);
        return m.findString(key);
    }

    private final void this_()
    {
        
        mGSMMode = false;
    }
    /**
     * Create a text input alert widget. The <code>text</code> is displayed right
     * above the text field in a message area.
     *<p>
     * The size of the window depends on the custom content you add to it and
     * may expand with the size of the font being used. The cursor defaults to
     * the first enabled text field and you can add new text fields to it by calling
     * {@link #addTextField}.
     * 
     * @param text the text to show in the input text window, usually a prompt that
     * requests the user to enter information.
     */
    public TextInputAlertWindow(String text)
    {
        this( 0, text);
    }
    /**
     * Create a text input alert widget. Pass 0 to the <code>customBitmap</code>
     * parameter if you don't want to have a graphic object in this window.
     * @param customBitmap 
     * @param text the text to show in the input text window, usually a prompt that
     * requests the user to enter information.
     */
    public TextInputAlertWindow(int customBitmap, String text)
    {
        this(customBitmap, text, true);
    }

    /**
     * Create a text input alert widget.
     * @param customBitmap 
     * @param text the text to show in the message area
     * @param addButtonMessage passed on to the AlertWindow constructor
     */
    public TextInputAlertWindow(int customBitmap, String text, boolean addButtonMessage)
    {
        super("",text, addButtonMessage, customBitmap);
        this_();
        setBitmap(null);
        
        // the bold system font is cached for all instances
        if (sBoldFont == null) sBoldFont = Font.findBoldSystemFont();
    }

    // private helper class
    class ButtonFieldPair
    {
        Button m_button;
        TextField m_field;
        
        ButtonFieldPair(Button button, TextField field)
        {
            m_button = button;
            m_field = field;
        }
    }
}
