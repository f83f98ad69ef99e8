package danger.internal;

import danger.app.Event;
import danger.app.IPCMessage;
import danger.app.Listener;
import danger.app.Registrar;
import danger.ui.ListSelectMenu;
import danger.ui.MenuItem;
import danger.util.TextFinder;

import java.util.Vector;

/**
 * This class queries the contacts application for names matching the text of the dial field and fills the context
 * menu with their phone numbers.
 * 
 * @see DialTextField
 * */
class DialTextFinder extends Listener implements TextFinder
{
	/**
	 * Event code for the completed contacts query
	 */
	private static final int CMD_QUERY_COMPLETE = 1001;
	/**
	 * Token of the pending contacts query. 0 means none is pending, and replies with any other
	 * token are ignored.
	 */
	private int mLastToken = 0;
	/**
	 * Reference to the DialTextField object which owns this class
	 * */
	DialTextField mTextField;
	/**
	 * Cached menu reference for queries in progress
	 * */
	private ListSelectMenu mMenu;

	/**
	 * Starts a contacts query for names starting with the given text when the field is in the search state. The menu is
	 * updated when the query result arrives.
	 * 
	 * @param menu
	 *            Menu which will get update when the query is done
	 * @param text
	 *            The query string
	 */
	public void search(ListSelectMenu menu, String text)
	{
		if (mTextField == null)
		{
			return;
		}
		if (text.length() > 0 && mTextField.mFieldState == DialTextField.STATE_SEARCH)
		{
			String[] types = {"phone", "phone-label"};
			// Set the message
			IPCMessage msg = new IPCMessage();
			msg.addItem("type", "startswith");
			msg.addItem("queryfield", "name");
			msg.addItem("query", text);
			msg.addItem("addfields", types);
			// Set the fast path entry initially to get things looking good
			// immediately on screen
			String numText = PhoneUtils.filterStringForDial(text);
			if (numText.length() > 0)
			{
				MenuItem item;
				MenuItem[] items = new MenuItem[1];
				item = new MenuItem(numText, DialTextField.CMD_LIST_ITEM_SELECT, 0, numText, mTextField);
				items[0] = item;
				menu.updateMenuContents(items);
			}
			// Remember the context
			// See receiveEvent for the eventual caller of updateMenuContents
			mMenu = menu;
			// A newer search replaces the token, so a late reply to an older query is dropped.
			mLastToken = Registrar.sendMessage("Contacts", msg, new Event(this, CMD_QUERY_COMPLETE));
		}
		else
		{
			// Clear the menu
			menu.updateMenuContents(new MenuItem[0]);
			// Stop any previous pending query
			mLastToken = 0;
		}
	}

	/**
	 * Compose the menu from search results
	 * */
	public boolean receiveEvent(Event e)
	{
		// Replies only to the latest query. Outdated replies fall through to the superclass.
		if (e.type == CMD_QUERY_COMPLETE && e.data == mLastToken)
		{
			boolean sawNumber = false;
			// Build up the context menu
			MenuItem item;
			Vector items = new Vector();
			IPCMessage msg = (IPCMessage)e.argument;
			IPCMessage[] results = msg.findMessageArray("results");
			if (results != null)
			{
				// It was not an error response
				String numText = PhoneUtils.filterStringForDial(msg.findString("query"));
				// If there are any possible characters to dial - add a fastpath
				// item for the menu
				if (numText.length() > 0)
				{
					item = new MenuItem(numText, DialTextField.CMD_LIST_ITEM_SELECT, 0, numText, mTextField);
					items.addElement(item);
				}
				// Parse the results message
				for (int curr = 0; curr < results.length; curr++)
				{
					IPCMessage person = results[curr];
					String name = person.findString("name");
					// Look up phone numbers for this person
					String[] phones = person.findStringArray("phones");
					if (phones != null)
					{
						String[] labels = person.findStringArray("phone-labels");
						if (labels != null)
						{
							// Add a divider for the names if this is the first one
							if (sawNumber == false && phones.length > 0)
							{
								sawNumber = true;
								items.addElement(MenuItem.newDivider());
							}
							// Is a valid phone number, so add to the items
							for (int phCurr = 0; phCurr < phones.length; phCurr++)
							{
								// labels is indexed in step with phones, so it must be at least as
								// long as phones.
								if (labels[phCurr] == null)
								{
									item = new MenuItem(name, DialTextField.CMD_LIST_ITEM_SELECT, 0, phones[phCurr], mTextField);
								}
								else
								{
									item = new MenuItem(name + ':' + labels[phCurr], DialTextField.CMD_LIST_ITEM_SELECT, 0, phones[phCurr], mTextField);
								}
								items.addElement(item);
							}
						}
					}
				}
			}
			// Even an error reply, with no results, clears the menu to an empty list.
			mMenu.updateMenuContents(items);
			mTextField.sendEvent();
			mMenu = null;
			mLastToken = 0;
			return (true);
		}
		return (super.receiveEvent(e));
	}
}
