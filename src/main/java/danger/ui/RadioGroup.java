package danger.ui;

import danger.app.Event;

/**
 * A group of RadioButtons. This behaves like a single View with an event
 * output. Its children may be viewed as 'inside' of the RadioGroup, but they
 * don't receive detailed input events. 
 */

public class RadioGroup extends CheckBoxGroup {
/*
 ************************
 * INSTANCE METHODS
 ************************
 */
 
    /** Sets the title and labels of the radio group and resizes the 
     *  group to accomodate them. The group view is resized to a minumum
     *  enclosing rectangle. The title is optional.
     *  @param title The title for the radio group. May be null.
     *  @param labels The labels for the radio buttons. If null, no buttons are added.
     *  @param ids The ids for the radio buttons. May be null.
     *  @param value The index of the radio button which is selected.
     *  @param margin The number of vertical pixels to add between each 
     *  successive RadioButton.
     */
    public void setLabels(String title, String labels[], int[] ids, int value, int margin) {
        int border = getHasBorder() ? 5 : 0;
        int y = border;
        int minWidth = 0;

        Font font = mStyle.getLabelFont(true);

        if (null != title && title.length() != 0) {
            setTitle(title);
            y += 7;
            minWidth = 2 + font.getWidth(title);            
        }

        mValue = value;

        if (null == labels)
            return;


        int which;
        int rbHeight = 0;
        
        for (which = 0; which < labels.length; which += 1) {
            RadioButton rb = new RadioButton(labels[which]);
            int width = rb.getWidth();
            if (width > minWidth) {
                minWidth = width;
            }
            
            if (ids != null)
                addChild(rb, ids[which]);
            else
                addChild(rb);
            
            rb.setPosition(5, y);
            rb.show();
            if (which == value)
                rb.setValue(1);
            rbHeight = rb.getHeight();
            y += rbHeight + margin;
        }

        y -= margin; // subtract off the extra margin after the last RadioButton

        int count = childCount();
        View child;
        
        for (which = 0; which < count; which += 1) {
            child = getChildAt(which);
            ((RadioButton) child).resize(minWidth);
        }

        minWidth += 10;
        setSize(minWidth, y + border);
    }

    /**
     * @see danger.ui.View
     **/
    public boolean eventKeyUp(char code, Event e) {
        if (code < '\u0001') {
            return false;
        } else if ('\r' == code) {
            selectFocusedButton();
            return true;
        } else {
            return false;
        }
    }
        
    /**
     * @see danger.ui.View
     **/
    public boolean eventWidgetUp(int which, Event e) {
        switch (which) {
            case -2:
                selectFocusedButton();
                return true;
            default:
                return super.eventWidgetUp(which, e);
        }
    }

    /**
     * Dehighlight the current RadioButton, and make the focused RadioButton
     * the current one.  Then send an event.
     **/
    protected void selectFocusedButton() {
        selectButton((RadioButton) getFocusedChild());
    }

    /**
     * Selects the given button by index, and unselected all other buttons. This
     * acts as though the user had selected the button, and thus causes an
     * event to be sent to the appliation. This will highlight the requested
     * button regardless of whether the group is visible.
     **/
    public void setValue(int valueIndex) {
        selectButton((RadioButton) getChildAt(valueIndex));
    }

    /**
     * If a RadioButton with the given id is found, that button is selected,
     * and all other buttons are unselected. This acts as though the user had
     * selected the button, and thus causes an event to be sent to the
     * appliation. This will highlight the requested button regardless of
     * whether the group is visible.
     */
    public void selectItemWithID(int id) {
        View child = getChildWithID(id);
        if (child != null)
            selectButton((RadioButton) child);
    }
    
    /**
     * Returns the ID of the selected RadioButton in this RadioGroup.
     */
    public int getIDOfSelectedItem() {
        View checkedChild = getChildAt(mValue);
        return mWindow.getIDOfChild(checkedChild);
    }

    /**
     * Dehighlight the current RadioButton, and make the specified RadioButton
     * highlighted, then send an event, and draw.
     **/
    protected void selectButton(RadioButton rb) {
        RadioButton button = (RadioButton) getChildAt(mValue);
        button.setValue(0);
        rb.setValue(1);
        mValue = getChildIndex(rb);
        sendEvent();
        invalidate();
    }
/*
 ************************
 * CONSTRUCTORS
 ************************
 */
    /** Creates an empty radio group.
      **/
    public RadioGroup() {
        this(null, null, 0);
    }
  
    /** Creates a simple group of radio buttons with the passed in titles.
     *  @param title The title for the radio group. May be null.
     *  @param labels The labels for the radio buttons. May be null.
     *  @param value The index of the radio button which is selected.
     */
    public RadioGroup(String title, String[] labels, int value) {
        this(title, labels, value, 0);
    }
  
    /** Creates a simple group of radio buttons with the passed in titles.
     *  @param title The title for the radio group. May be null.
     *  @param labels The labels for the radio buttons. May be null.
     *  @param value The index of the radio button which is selected.
     *  @param margin The number of vertical pixels to add between each successive
     *  RadioButton.
     */
    public RadioGroup(String title, String[] labels, int value, int margin) {
        this(title, labels, null, value, margin);
    }

    /** Creates a simple group of radio buttons with the passed in titles.
     *  @param title The title for the radio group. May be null.
     *  @param labels The labels for the radio buttons. May be null.
     *  @param ids The ids for the radio buttons. May be null.
     *  @param value The index of the radio button which is selected.
     *  @param margin The number of vertical pixels to add between each successive
     *  RadioButton.
     */
    public RadioGroup(String title, String[] labels, int[] ids, int value, int margin) {
        setLabels(title, labels, ids, value, margin);
    }

}
