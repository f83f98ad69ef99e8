package danger.ui;

import danger.app.Event;
import danger.system.Strings;
import danger.util.StringUtils;

/**
 * The dialog a FolderEditor shows to add an entry: a name field beside the editor's icon. Its
 * frame button, like the back key, hands a non-empty name to the editor and closes the dialog.
 */
class AddDialog
extends DialogWindow
{
  static final int EVENT_ADD = 1;
  static final int NAME_WIDTH = 150;
  static final int ICON_GAP = 4;

  FolderEditor mEditor;
  TextField mName;
  
  public boolean receiveEvent(Event event)
  {
    switch (event.type)
    {
      case EVENT_ADD:
        // The name goes to the editor as an add command with data set, which the editor passes
        // on to its listener.
        if (!StringUtils.isEmpty(mName.toString()))
        {
          sendEventToWindow(new Event(mEditor, FolderEditor.CMD_ADD_ENTRY, 0, 1, mName.toString()));
        }
        hide();
        return true;
    }
    return super.receiveEvent(event);
  }
  
  AddDialog(String text, Bitmap icon, FolderEditor editor)
  {
    super(text);
    mEditor = editor;

    int left = 0;
    if (icon != null)
    {
      ImageView image = new ImageView(icon);
      image.setPosition(0, 0);
      addChild(image);
      image.show();
      left = image.getWidth() + ICON_GAP;
    }

    // The field follows the editor's settings for entry names.
    mName = new TextField();
    mName.setAutoText(editor.mAutoText);
    mName.setAutoCap(editor.mAutoCap);
    mName.setInputFilter(editor.mNameFilter);
    mName.setWidth(NAME_WIDTH);
    mName.setPosition(left, 0);
    addChild(mName);
    mName.show();

    addBottomFrameButton(Strings.get(-9071), EVENT_ADD, 0, null, '\u0002');
    setBackEvent(new Event(this, EVENT_ADD, 0, 0, null));
    setFocusedChild(mName);
  }
}
