/*
 * Renames the item selected in the folder editor's custom list, starting the name field at the
 * item's title. Frame button 0 and the back action both post event 2, and receiveEvent then hides
 * the dialog. Before hiding, it sends CMD_EDIT_ENTRY with the item's event argument and the new
 * name and retitles the item, but only when the name changed and is not empty.
 */
package danger.ui;

import danger.app.Event;
import danger.util.StringUtils;

class EditDialog
extends AddDialog
{
  String mOldName;
  MenuItem mItem;
  
  public boolean receiveEvent(Event event)
  {
    switch (event.type)
    {
      case 2:
        if (!mOldName.equals(mName.toString()) && !StringUtils.isEmpty(mName.toString()))
        {
          sendEventToWindow(new Event(mEditor, FolderEditor.CMD_EDIT_ENTRY, 0, 1, new Object[]{mItem.getEvent().argument, mName.toString()}));
          mItem.setTitle(mName.toString());
        }
        hide();
        return true;
    }
    return super.receiveEvent(event);
  }
  
  EditDialog(String text, Bitmap icon, FolderEditor editor)
  {
    super(text, icon, editor);
    MenuItem item = editor.mCustomList.getSelectedItem();
    mOldName = item.getTitle();
    mItem = item;
    mName.setText(item.getTitle());
    setEventForFrameButtonWithID(0, new Event(this, 2, 0, 0, null));
    setBackEvent(new Event(this, 2, 0, 0, null));
  }
}
