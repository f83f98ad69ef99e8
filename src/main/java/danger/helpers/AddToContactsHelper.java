package danger.helpers;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.IPCMessage;
import danger.app.Registrar;
import danger.system.Strings;
import danger.ui.Button;
import danger.ui.CheckBox;
import danger.ui.DialogWindow;
import danger.ui.Screen;
import danger.ui.StaticText;
import danger.ui.TextField;
import danger.ui.View;
import danger.util.TextInputFilter;
import danger.util.format.StringFormat;

public class AddToContactsHelper extends DialogWindow implements SystemStrings
{
    private static final int LABEL_RIGHT        = 30;
    private static final int TYPE_EMAIL         = 1;
    private static final int TYPE_PHONE         = 2;
    private static final int CMD_PREV           = 1;
    private static final int CMD_NEXT           = 2;
    private static final int CMD_ADD            = 3;
    private static final int LIMIT_FIRST_NAME   = 32;
    private static final int LIMIT_LAST_NAME    = 32;
    private static final int LIMIT_NICKNAME     = 32;
    private static final int LIMIT_MIDDLE_NAME  = 32;
    private static final int LIMIT_COMPANY      = 32;
    private static final int LIMIT_PHONE        = 32;
    private static final int LIMIT_MAIL         = 40;

    public static final int INCLUDE_FIRSTNAME                  =  1;
    public static final int INCLUDE_MIDDLENAME                 =  2;
    public static final int INCLUDE_LASTNAME                   =  4;
    public static final int INCLUDE_NICKNAME                   =  8;
    public static final int INCLUDE_COMPANY                    =  16;
    public static final int INCLUDE_PHONE                      =  32;
    public static final int INCLUDE_MAIL                       =  64;
    public static final int INCLUDE_ALL                        =  119; // all but nickname

    // You can't have any more fields than this
    static final int MAX_FIELDS = 6;

    // index of the recipient currently shown
    private int mIndex;
    // text fields - one up per field
    private TextField[] mTextFields;
    // information on entries - one elt per recipient
    private Info[] mInfo;
    private int mNumFields; // how many fields?
    private CheckBox mInclude;
    private Button mPrev,mNext;
    private Event mOnAddEvent;
    private String  mMofNFormat; // format string for "M of N"


    public static final AddToContactsHelper newEmailInterface( int numRecipients)
    {
        int includeFlags =
            INCLUDE_FIRSTNAME
            | INCLUDE_MIDDLENAME
            | INCLUDE_LASTNAME
            | INCLUDE_NICKNAME
            | INCLUDE_COMPANY
            | INCLUDE_MAIL;

        AddToContactsHelper returnValue = new AddToContactsHelper();

        returnValue.initCommon(numRecipients,includeFlags);

        return returnValue;
    }

    public static final AddToContactsHelper newPhoneInterface( int numRecipients)
    {
        int includeFlags =
            INCLUDE_FIRSTNAME
            | INCLUDE_MIDDLENAME
            | INCLUDE_LASTNAME
            | INCLUDE_NICKNAME
            | INCLUDE_COMPANY
            | INCLUDE_PHONE;

        AddToContactsHelper returnValue = new AddToContactsHelper();

        returnValue.initCommon(numRecipients,includeFlags);

        return returnValue;
    }

    public static final AddToContactsHelper newContactHelper
        ( int includeFlags, int numRecipients )
    {
        AddToContactsHelper returnValue = new AddToContactsHelper();

        returnValue.initCommon(numRecipients,includeFlags);

        return returnValue;
    }


    private final void initCommon( int numPossible, int includeFlags )
    {
        // figure out how many fields we'll have to display
        boolean
            includeFirst = false, includeLast  = false,
            includeMiddle= false, includeNick  = false,
            includeComp  = false, includePhone = false,
            includeEmail = false;

        int index = 0;
        int fieldsIncluded = 0;

        if (includeFirstName(includeFlags))
        {
            fieldsIncluded++;
            includeFirst = true;
        }
        if (includeLastName(includeFlags))
        {
            fieldsIncluded++;
            includeLast = true;
        }
        if (includeMiddleName(includeFlags))
        {
            fieldsIncluded++;
            includeMiddle = true;
        }
        if (includeNickName(includeFlags))
        {
            fieldsIncluded++;
            includeNick = true;
        }
        if (includeCompany(includeFlags))
        {
            fieldsIncluded++;
            includeComp = true;
        }
        if (includePhone(includeFlags))
        {
            fieldsIncluded++;
            includePhone = true;
        }
        if (includeEmail(includeFlags))
        {
            fieldsIncluded++;
            includeEmail = true;
        }

        // too many fields - drop the nickname
        if ( fieldsIncluded > MAX_FIELDS )
        {
            fieldsIncluded = MAX_FIELDS;
            includeNick = false;
        }

        mNumFields = fieldsIncluded;
        String[]         labels  = new String[mNumFields];
        TextInputFilter[] filters = new TextInputFilter[mNumFields];

        // allocate fields
        mTextFields = new TextField[mNumFields];

        index = 0;

        // labels and filters.

        if (includeFirst)
        {
            labels[index] = Strings.get(-9361);
            filters[index] = TextInputFilter.newLengthFilter( LIMIT_FIRST_NAME );
            index++;
        }
        if (includeMiddle)
        {
            labels[index] = Strings.get(-9362);
            filters[index] = TextInputFilter.newLengthFilter(LIMIT_MIDDLE_NAME);
            index++;
        }
        if (includeLast)
        {
            labels[index] = Strings.get(-9363);
            filters[index] =
                TextInputFilter.newLengthFilter(LIMIT_LAST_NAME);
            index++;
        }
        if (includeNick)
        {
            labels[index] = Strings.get(-9364);
            filters[index] = TextInputFilter.newLengthFilter(LIMIT_NICKNAME);
            index++;
        }
        if (includeComp)
        {
            labels[index] = Strings.get(-9365);
            filters[index] = TextInputFilter.newLengthFilter(LIMIT_COMPANY);
            index++;
        }
        if (includeEmail)
        {
            labels[index] = Strings.get(-9366);
            filters[index] = TextInputFilter.newLengthFilter(LIMIT_MAIL);
            index++;
        }
        if (includePhone)
        {
            labels[index] =  Strings.get(-9367);
            filters[index] = TextInputFilter.newLengthFilter(LIMIT_PHONE);
        }

        mMofNFormat = Strings.get(-9370);

        setTitle( Strings.get(-9371) );
        setWidth( Screen.getWidth() - 10);

        // the info as well
        // note that since we use arrays of references here,
        // some of these elements may be null for now.
        if (numPossible < 1)
            numPossible = 1;
        mInfo = new Info[numPossible];
        for (int i=0;i< numPossible;i++)
        {
            mInfo[i] = new Info();
            mInfo[i].setInclude(Info.INDEX_FIRSTNAME,includeFirst);
            mInfo[i].setInclude(Info.INDEX_MIDDLENAME,includeMiddle);
            mInfo[i].setInclude(Info.INDEX_LASTNAME,includeLast);
            mInfo[i].setInclude(Info.INDEX_NICKNAME,includeNick);
            mInfo[i].setInclude(Info.INDEX_COMPANY,includeComp);
            mInfo[i].setInclude(Info.INDEX_MAIL,includeEmail);
            mInfo[i].setInclude(Info.INDEX_PHONE,includePhone);
        }

        // do the "include this entry" checkbox
        // [ required only for more than one entry.
        if (numPossible > 1)
        {
            mInclude = new CheckBox(
                StringFormat.withFormat(mMofNFormat,"1",String.valueOf(numPossible)));
            mInclude.setValue(1);
            addChild(mInclude);
            mInclude.show();
        }
        else
        {
            mInclude = null;
        }

        // add all the rows
        // first row goes below the checkbox
        mTextFields[0] = addRow(labels[0],mInclude);
        mTextFields[0].setInputFilter(filters[0]);
        for (int i=1;i<fieldsIncluded;i++)
        {
            mTextFields[i] = addRow(labels[i],mTextFields[i-1]);
            mTextFields[i].setInputFilter(filters[i]);
        }

        String addButtonTitle;
        if (numPossible > 1)
            addButtonTitle = Strings.get(-9369);
        else
            addButtonTitle = Strings.get(-9368);

        Button addButton = addBottomFrameButton(addButtonTitle,CMD_ADD,0,null,'\u0002');


        // prev / next buttons ( required only for more than one
        // recipient ).
        if (numPossible > 1)
        {
            mNext     = addBottomFrameButton(Strings.get(-9163),0,0,null,'\0');
            mNext.setEvent(this,CMD_NEXT);
            mPrev      = addBottomFrameButton(Strings.get(-9203),0,0,null,'\0');
            mPrev.setEvent(this,CMD_PREV);
        }


        snapToChildren(5,1,5,1);

        // set the "initial" position on the screen
        if (numPossible > 1)
            setFocusedChild(mInclude);
        else
           setFocusedChild(addButton);

    }

    private final boolean includeFirstName(int includeFlags)
    {
        if ((includeFlags & INCLUDE_FIRSTNAME) != 0)
            return true;
        else
            return false;
    }
    private final boolean includeLastName(int includeFlags)
    {
        if ((includeFlags & INCLUDE_LASTNAME) != 0)
            return true;
        else
            return false;
    }
    private final boolean includeMiddleName(int includeFlags)
    {
        if ((includeFlags & INCLUDE_MIDDLENAME) != 0)
            return true;
        else
            return false;
    }
    private final boolean includeNickName(int includeFlags)
    {
        if ((includeFlags & INCLUDE_NICKNAME) != 0)
            return true;
        else
            return false;
    }
    private final boolean includeCompany(int includeFlags)
    {
        if ((includeFlags & INCLUDE_COMPANY) != 0)
            return true;
        else
            return false;
    }
    private final boolean includeEmail(int includeFlags)
    {
        if ((includeFlags & INCLUDE_MAIL) != 0)
            return true;
        else
            return false;
    }
    private final boolean includePhone(int includeFlags)
    {
        if ((includeFlags & INCLUDE_PHONE) != 0)
            return true;
        else
            return false;
    }

    // create a text field, a static text on the left with "label"
    // and add it to window and return it to user.
    private final TextField addRow(String label, View linkTarget)
    {
        // the label. Sits to the left of the text field.
        StaticText stext = new StaticText(label);
        int top;
        if ( linkTarget == null )
        {
            top = 0;
        }
        else
        {
            top = linkTarget.getTop() + linkTarget.getHeight() + 2;
        }
        stext.setPosition(LABEL_RIGHT - stext.getWidth(), top + 2);
        addChild(stext);
        stext.show();

        // the text field to the right of that.

        TextField textfield = new TextField(false,true);
        textfield.setPosition(LABEL_RIGHT + 2,
                              top - 1);
        textfield.setWidth(this.getWidth() - LABEL_RIGHT - LABEL_RIGHT);
        addChild(textfield);
        textfield.show();
        return textfield;
    }

    public final void show()
    {
        // set up the first info entry
        populate();
        super.show();
    }


    private final void populate()
    {

        Info info = mInfo[mIndex];

        for (int i = 0; i< mNumFields; i++)
        {
            mTextFields[i].setText( info.getIncludedStringByIndex(i) );
        }

        if (mInfo.length > 1)
        {
            if (info.mIncluded)
                mInclude.setValue(1);
            else
                mInclude.setValue(0);

            mInclude.setTitle(StringFormat.withFormat(mMofNFormat,
                                                      String.valueOf(mIndex + 1),
                                                      String.valueOf(mInfo.length)));

            // fix the focus: move it off a button that is about to
            // be disabled.

            if (mIndex == 0)
            {
                if (getFocusedChild() == mPrev)
                {
                    mNext.enable();
                    setFocusedChild(mNext);
                }
                mPrev.disable();
            }
            else
            {
                mPrev.enable();
            }
            if (mIndex == mInfo.length - 1)
            {
                if (getFocusedChild() == mNext)
                {
                    mPrev.enable();
                    setFocusedChild(mPrev);
                }
                mNext.disable();
            }
            else
            {
                mNext.enable();
            }
        } // endif we were part of an M Of N setup
        invalidate();
    }

    private final void record()
    {
        // store the data we have into recipient fields.

        Info info = mInfo[mIndex];

        for (int i=0;i<mNumFields;i++)
            info.setIncludedStringByIndex(i,mTextFields[i].toString());

        if (mInfo.length > 1)
        {
            boolean newInclude = false;

            if (mInclude.getValue() == 1)
                newInclude = true;
            else
                newInclude = false;

            info.mIncluded = newInclude;
        }
    }


    // after an add, send this event.
    public void setOnAddEvent(Event e)
    {
        mOnAddEvent = e;
    }


    public final void setName(int index, String name)
    {
        int len;

        if ( name != null)
            len = name.length();
        else
            return;

        int commaPos;

        if ( ( commaPos = name.indexOf(',')) > 0)
        {
            setLastName(index, name.substring(0,commaPos));

            // seek to first name.
            commaPos++;
            while (commaPos < len && name.charAt(commaPos) == ' ')
                commaPos++;
            if (commaPos < len)
            {
                int spacePos = name.indexOf(' ',commaPos);
                if (spacePos == -1)
                {
                    setFirstName(index,name.substring(commaPos));
                }
                else
                {
                    setFirstName(index,name.substring(commaPos,spacePos));
                    // seek to middle name
                    while (spacePos < len && name.charAt(spacePos) == ' ')
                        spacePos++;

                    setMiddleName(index,name.substring(spacePos));
                }
            }
        }
        else
        {
            // no comma - a straight "first middle last" line.

            int spacePos = name.indexOf(' ');
            if (spacePos == -1)
            {
                setFirstName(index,name);
            }
            else
            {
                setFirstName(index,name.substring(0,spacePos));
                // fastforward to first nonspace

                while ( spacePos < len && name.charAt(spacePos) ==' ')
                {
                    spacePos++;
                }

                if (spacePos < len)
                {
                    int spacePos2 = name.indexOf(' ',spacePos);
                    if (spacePos2 != -1)
                    {
                        setMiddleName(index,name.substring(spacePos,spacePos2));
                        // fast forward again
                        while (spacePos2 < len && name.charAt(spacePos2) == ' ')
                            spacePos2++;
                        setLastName(index, name.substring(spacePos2));
                    }
                    else
                    {
                        setLastName(index, name.substring(spacePos));
                    }
                }
            }
        }
    }


    public final void setFirstName(int index, String s)
    {
        mInfo[index].mFields[Info.INDEX_FIRSTNAME] = s;
    }

    public final void setMiddleName(int index, String s)
    {
        mInfo[index].mFields[Info.INDEX_MIDDLENAME] = s;
    }

    public final void setLastName(int index, String s)
    {
        mInfo[index].mFields[Info.INDEX_LASTNAME] = s;
    }

    public final void setNickname(int index, String s)
    {
        mInfo[index].mFields[Info.INDEX_NICKNAME] = s;
    }

    public final void setCompany(int index, String s)
    {
        mInfo[index].mFields[Info.INDEX_COMPANY] = s;
    }

    public final void setEmail(int index, String s)
    {
        mInfo[index].mFields[Info.INDEX_MAIL] = s;
    }

    public final void setPhone(int index, String s)
    {
        mInfo[index].mFields[Info.INDEX_PHONE] = s;
    }


    public final boolean receiveEvent( Event event )
    {
        switch  (event.type)
        {
        case CMD_PREV:
            {
                record();
                mIndex--;
                populate();
            }
            return true;

        case CMD_NEXT:
            {
                record();
                mIndex++;
                populate();
            }
            return true;

        case CMD_ADD:
            {
                record();
                addEntries();
                if (mOnAddEvent != null)
                    sendEventToWindow(mOnAddEvent);
                hide();
            }
            break;


        default:
            break;
        } // end of event.type switch


        return super.receiveEvent(event);
    }

    // widget -3 also triggers the add.

    public boolean eventWidgetUp( int id, Event event)
    {
        switch (id)
        {
            case -3:
                sendEventToWindow(new Event(this,CMD_ADD));
                return true;
        }
        return super.eventWidgetUp(id,event);
    }

    private final void addEntries()
    {
        for (int i = 0; i < mInfo.length; i++)
        {
            if (mInfo[i].mIncluded == false)
                continue;
            IPCMessage outMessage;
            outMessage = new IPCMessage();
            outMessage.addItem("type","new");
            if (mInfo[i].getInclude(Info.INDEX_FIRSTNAME) == true)
                addField(outMessage,"firstname",mInfo[i].mFields[Info.INDEX_FIRSTNAME]);
            if (mInfo[i].getInclude(Info.INDEX_MIDDLENAME) == true)
                addField(outMessage,"middlename",mInfo[i].mFields[Info.INDEX_MIDDLENAME]);
            if (mInfo[i].getInclude(Info.INDEX_LASTNAME) == true)
                addField(outMessage,"lastname",mInfo[i].mFields[Info.INDEX_LASTNAME]);
            if (mInfo[i].getInclude(Info.INDEX_NICKNAME) == true)
                addField(outMessage,"nickname",mInfo[i].mFields[Info.INDEX_NICKNAME]);
            if (mInfo[i].getInclude(Info.INDEX_COMPANY) == true)
                addField(outMessage,"company",mInfo[i].mFields[Info.INDEX_COMPANY]);
            if (mInfo[i].getInclude(Info.INDEX_MAIL) == true)
                addFieldArray(outMessage,"email",mInfo[i].mFields[Info.INDEX_MAIL]);
            if (mInfo[i].getInclude(Info.INDEX_PHONE) == true)
                addFieldArray(outMessage,"phone",mInfo[i].mFields[Info.INDEX_PHONE]);

            Registrar.sendMessage("Contacts",outMessage,null);
        }
    }


    private final void addField(IPCMessage msg, String key, String value)
    {
        if (value != null && value.length() > 0)
            msg.addItem(key,value);
    }

    private final void addFieldArray(IPCMessage msg, String key, String value)
    {
        if (value != null && value.length() > 0)
            msg.addItem(key,new String[] { value } );
    }
}
