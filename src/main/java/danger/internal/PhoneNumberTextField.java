/*
 * Keeps a text field's contents formatted as a phone number. Each typed character or inserted
 * string makes PhoneNumberFormatter reformat the whole text, and findNewInsertionPoint then moves
 * the caret so it stays after the same kept character. The mInSetText flag is raised around each
 * programmatic setText, so insert(String) skips reformatting for that time.
 */
package danger.internal;

import danger.ui.TextField;

public class PhoneNumberTextField extends TextField {

    public void setPhoneNumber(String phoneNumber) {
        clear();
        // A null number yields empty text, since the formatter returns an empty string for null.
        setText(PhoneNumberFormatter.formatPhoneNumber(phoneNumber));
    }

    public void insert(String s) {
        super.insert(s);
        if (!mInSetText)
            formatPastedText();
    }
    
    public void insert(char c) {
        super.insert(c);
        // Format the number
        String n = toString();
        int oldPosition = getInsertionPoint();
        String newStr = PhoneNumberFormatter.formatPhoneNumber(n);
        try {
            mInSetText = true;
            setText(newStr);
        } finally {
            mInSetText = false;            
        }

        //Set the insertion position.
        int i = PhoneNumberFormatter.findNewInsertionPoint(n, oldPosition, newStr);
        setInsertionPoint(i);
        
		invalidate();
    }
    
    private void formatPastedText() {
        String number = toString();

        //Save current location of the insertion point.
        int oldPosition = getInsertionPoint();

        //Format the number
        String newStr = PhoneNumberFormatter.formatPhoneNumber(number);
        try {
            mInSetText = true;
            setText(newStr);
        } finally {
            mInSetText = false;            
        }
        
        //Set the insertion position.
        int i = PhoneNumberFormatter.findNewInsertionPoint(number, oldPosition, newStr);
        setInsertionPoint(i);
        
		invalidate();
    }

    //-----------------------------------------------------
    // private fields & methods
    //-----------------------------------------------------
    private final void initFields() {
        mInSetText = false;
    }
    boolean mInSetText;

    //-----------------------------------------------------
    // constructor
    //-----------------------------------------------------
    public PhoneNumberTextField() {
        initFields();
    }
}
