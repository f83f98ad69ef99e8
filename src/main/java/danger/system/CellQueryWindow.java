/*
 * Dialog that shows the given oper, lac and cid values and asks the user to type a location.
 * Pressing OK sends a CellLocation built from those three strings and the typed text to the
 * service, but only if the field is not empty, and then closes the dialog.
 */
package danger.system;

import danger.app.Event;
import danger.io.Service;
import danger.io.ServiceObjects.CellLocation;
import danger.ui.Button;
import danger.ui.DialogWindow;
import danger.ui.Rect;
import danger.ui.StaticText;
import danger.ui.TextField;

class CellQueryWindow extends DialogWindow {
    String mOper, mLac, mCid;
    TextField mTF;

    private static final int EVENT_OK = 1;

    public boolean receiveEvent(Event e) {
	switch (e.type) {
	case EVENT_OK:
	    // send off the entered location
	    if (!mTF.toString().equals("")) {
		Service.send(new CellLocation(mOper, mLac, mCid, mTF.toString()), false);
	    }
	    hide();
	    return true;
	}
	return super.receiveEvent(e);
    }

    CellQueryWindow(String oper, String lac, String cid) {
	super("Unknown Cell");

	mOper = oper;
	mLac = lac;
	mCid = cid;

	Rect content = getContentRect();

	int h_offset = content.left;
	int v_offset = 10;

	// The three values appear on one line, separated by single spaces.
	StaticText cellInfo = new StaticText(new StringBuffer().append(oper).append(' ').append(lac).append(' ').append(cid).toString());
	cellInfo.setPosition(h_offset, v_offset);
	addChild(cellInfo);
	cellInfo.show();

	StaticText prompt = new StaticText("Please enter your location:");
	// Rows are stacked 15 pixels apart: the info line at 10, the prompt at 25, the field at 40,
	// then the button 25 lower at 65.
	prompt.setPosition(h_offset, v_offset += 15);
	addChild(prompt);
	prompt.show();

	mTF = new TextField();
	mTF.setPosition(h_offset, v_offset += 15);
	mTF.setWidth(200);
	addChild(mTF);
	mTF.show();

	v_offset += 25;

	Button ok = new Button("OK");
	ok.setTop(v_offset);
	// Right-aligned: the 50-pixel button ends exactly at the content's right edge.
	ok.setLeft(content.right - 50);
	ok.setWidth(50);
	ok.setEvent(new Event(this, EVENT_OK));
	addChild(ok);
	ok.show();

	// Resizes the window around its children with a 5-pixel margin on each side.
	snapToChildren(5, 5, 5, 5);

	// Focus starts in the text field so the user can type at once.
	setFocusedChild(mTF);
    }
}
