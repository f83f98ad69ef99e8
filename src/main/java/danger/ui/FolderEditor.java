package danger.ui;

import danger.app.Event;
import danger.app.Listener;
import danger.app.ResourceDatabase;
import danger.app.ResourceIDs;
import danger.system.Strings;
import danger.util.TextInputFilter;

/**
 * FolderEditor class - A predefined Folder editor window
 */
public class FolderEditor extends ScreenWindow implements ResourceIDs
{
    static final int DIVIDER1 = 1;
    static final int MENU_ADD_ENTRY = 2;
    static final int MENU_DELETE_ENTRY = 3;

    static final int CMD_ADD_ENTRY = 1;
    static final int CMD_EDIT_ENTRY = 2;
    static final int CMD_DELETE_ENTRY = 3;
    static final int CMD_DONE = 4;

    FoldersView mView;
    View mHeaderView;
    ListView mStaticList;
    ListView mCustomList;

    String mItemName;
    String mPluralName;
    Bitmap mIcon;
    boolean mAutoText;
    boolean mAutoCap;
    int mMaxCustomItems;
    TextInputFilter mNameFilter;

    protected Listener mListener;
    int mAddCommand;
    int mEditCommand;
    int mDeleteCommand;

public FolderEditor(String singularName, String pluralName, Bitmap icon)
{
    initDefaults();
    Menu menu = getActionMenu();
    setTitle(pluralName);
    setIcon(icon);

    mItemName = singularName;
    mPluralName = pluralName;
    mIcon = icon;

    MenuItem item = menu.addItem(Strings.get(-9071), CMD_DONE, 0, null, this);
    item.setShortcut('\u0002');
    menu.addDivider();
    menu.addItem(Strings.get(-9154) +
                 ' ' + mItemName +
                 '\u2026', CMD_ADD_ENTRY, 0, null, this).setShortcut('N');
    menu.addItem(Strings.get(-9061) + '\u2026', CMD_DELETE_ENTRY , 0, null, this).setShortcut('\b');

    mView = new FoldersView();
    mView.setPosition(0, 0);
    mView.setActualSize(getWidth(), getHeight());
    addChild(mView);
    mView.init(mHeaderView, mStaticList, mCustomList);
    mView.show();
    setFocusedChild(mView);
}

private final void initDefaults()
{
    mAutoCap = true;
    mMaxCustomItems = 99999; //no limit really.
}

public final void setAutoCap(boolean state)
{
    mAutoCap = state;
}

public final void setAutoText(boolean state)
{
    mAutoText = state;
}

void displayDeleteDialog()
{
    MenuItem i = mCustomList.getSelectedItem();
    AlertWindow w = ResourceDatabase.getSysAlert(-11191, this);
    w.setMessageFormatText(i.getTitle());
    w.setTitleFormatText(mItemName);
    // confirming sends the delete command back with data set, so it goes to the listener
    w.setEventForControlWithID(1, 
                                      new Event(CMD_DELETE_ENTRY, 0, 1, i.getEvent().argument));
    w.show();
}

public void setItemInputFilter(TextInputFilter filter)
{
    mNameFilter = filter;
}

public void setMaxCustomItems(int max)
{
    mMaxCustomItems = max;
}

public void setEvents(int addid, int editid, int deleteid)
{
    mAddCommand = addid;
    mEditCommand = editid;
    mDeleteCommand = deleteid;
}

public void setListener(Listener listener)
{
    mListener = listener;
}

public boolean receiveEvent(Event event)
{
    boolean handled = true;
    switch (event.type)
        {
        case CMD_DONE:
            hide();
            break;
        case CMD_ADD_ENTRY:
            if (event.data == 0)
                {
                    AddDialog d = new AddDialog(Strings.get(-9154) +
                                                    ' ' + mItemName,
                                                    mIcon,
                                                    this);
                    d.show();
                }
            else
                {
                    sendEventToWindow(new Event(mListener, mAddCommand, 0, 0, event.argument));
                }
            mView.setFocusedChild(mCustomList);
            break;

        case CMD_EDIT_ENTRY:
            if (event.data == 0)
                {
                    EditDialog d = new EditDialog(Strings.get(-9072) +
                                                    ' ' + mItemName,
                                                    mIcon,
                                                    this);
                    d.show();
                }
            else
                {
                    sendEventToWindow(new Event(mListener, mEditCommand, 0, 0, event.argument));
                }
            break;

        case CMD_DELETE_ENTRY:
            if (event.data == 0)
                displayDeleteDialog();
            else
                sendEventToWindow(new Event(mListener, mDeleteCommand, 0, 0, event.argument));
            break;
        default:
            handled = super.receiveEvent(event);
            break;

        }
    return handled;
}

public void setCustomList(ListView list)
{
    mCustomList = list;
    mView.init(mHeaderView, mStaticList, mCustomList);
}

public void setStaticList(ListView list)
{
    mStaticList = list;
    mStaticList.setAcceptFocus(false);
    mView.init(mHeaderView, mStaticList, mCustomList);
}

public void setHeaderView(View view)
{
    mHeaderView = view;
    mHeaderView.setAcceptFocus(false);
    mView.init(mHeaderView, mStaticList, mCustomList);
}

public boolean eventKeyUp(char key, Event event)
{
    boolean handled = true;
    if (mCustomList.getSelectedItem() == null)
        {
            handled = false;
        }
    else
        {
            switch (key)
                {
                case 0x08:
                    sendEventToWindow(new Event(this, CMD_DELETE_ENTRY));
                    break;
                case 0x0d:
                    sendEventToWindow(new Event(this, CMD_EDIT_ENTRY));
                    break;
                default:
                    handled = false;
                    break;
                }
        }
    return handled;
}

public boolean eventWidgetUp(int index, Event event)
{
    boolean handled = true;
    switch (index)
        {
        case -2:
            if (mCustomList.getSelectedItem() != null)
                sendEventToWindow(new Event(this, CMD_EDIT_ENTRY));
            else
                handled = super.eventWidgetUp(index, event);
            break;
        default:
            handled = super.eventWidgetUp(index, event);
            break;
        }
    return handled;
}

public void adjustActionMenuState()
{
    Menu m = getActionMenu();
    if (mCustomList.getSelectedItem() == null)
        m.getItem(MENU_DELETE_ENTRY).disable();
    else
        m.getItem(MENU_DELETE_ENTRY).enable();

    /* disable add once the custom list is full */
    MenuItem i = m.getItem(MENU_ADD_ENTRY);
    if (mCustomList.itemCount() < mMaxCustomItems)
        i.enable();
    else
        i.disable();
}

}
