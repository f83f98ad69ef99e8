package danger.audio;

import danger.app.Event;
import danger.app.Listener;
import danger.app.ResourceDatabase;
import danger.app.ResourceEvents;
import danger.app.ResourceIDs;
import danger.ui.DialogWindow;
import danger.ui.MenuItem;
import danger.ui.PopupMenu;
import danger.ui.StaticTextBox;
import danger.util.format.StringFormat;

import java.util.Vector;

/**
 * Dialog that inquires about a single ringtone delete
 *
 * @see ToneGallery
 */
public class DeleteRingToneDialog extends DialogWindow
    implements ResourceIDs, ResourceEvents
{
    /**
     * Fills popup 3 with every custom tone (class 8), grouped by gallery group. Each item carries
     * its group name as user data, so a receiver of the selection event can find the tone by name
     * and group.
     */
    public void onDecoded()
    {
        String name;
        Vector names;

        PopupMenu menu = mMenu = (PopupMenu) getDescendantWithID(3);

        // .. find all custom tones...
        Vector groups = ToneGallery.getGroupNames(8, 0);

        // foreach group
        for (int i = 0, size = groups.size(); i < size; i++)
        {
            name = (String)groups.elementAt(i); // group name
            // copy populated name vector of group
            names = ToneGallery.getNamesFromGroup(name, 8, 0);

            // .. add to popup
            for (int ii = 0, isize = names.size(); ii < isize; ii++)
            {
                MenuItem item = new MenuItem((String)names.elementAt(ii));
                item.setUserData(name); // stash group name
                menu.addItem(item);
            }
        }
    }

    public String getSleepScreenMessage()
    {
        StaticTextBox text = (StaticTextBox) getDescendantWithID(2);
        return (text.getText());
    }

    /**
     * Initialize the delete dialog variables.
     *
     * @param tone name of tone
     * @param reply external listener
     * @param replyWhat identifier of message sent back to listener
     * @param success event to fire back with 0 err if ok
     * @param failure event to fire back with err if failed
     */
    void init(String tone, Listener reply, int replyWhat, Event success, Event failure)
    {
        String tmp;
        StaticTextBox text = (StaticTextBox) getDescendantWithID(2);

        // With no tone name, a system string is substituted into the dialog text instead of a
        // quoted name.
        if (tone == null || tone.length() == 0)
            tmp = ResourceDatabase.getSysString(-8034);
        else
            tmp = "\"" + tone + '"';

        // The static text is used as a format template. It is consumed on the first call, so init
        // should run once per dialog.
        text.setText(StringFormat.withFormat(text.getText(), tmp));
        mTarget = reply;
        mCallbackResult = replyWhat;

        m_successCallback = success;
        m_failureCallback = failure;
    }

    public boolean receiveEvent(Event e)
    {
        switch (e.type)
        {
            // On cancel the listener gets the reply event with no item. The failure callback, if
            // any, receives error -8.
            case EVENT_CANCEL_REPLACE_RING_TONE: // cancel
                mTarget.sendEvent(new Event(mCallbackResult, 0, 0, null));
                if (m_failureCallback != null)
                    ToneGallery.pSendEventWithError(m_failureCallback, -8);
                break;
            // A missing item still hides the dialog and fires the success callback with 0. Only
            // the reply to the listener is skipped.
            case EVENT_REPLACE_RING_TONE: // menu selection
                int val = mMenu.getValue();
                MenuItem item = mMenu.getItem(val);
                if (item != null)
                {
                    mTarget.sendEvent(new Event(mCallbackResult, 0, 0, item));
                }
                hide();
                if (m_successCallback != null)
                    ToneGallery.pSendEventWithError(m_successCallback, 0);
                return (true);
        }
        return (super.receiveEvent(e));
    }

    private Listener mTarget;
    private int mCallbackResult;

    private Event m_successCallback;
    private Event m_failureCallback;

    private PopupMenu mMenu;
}
