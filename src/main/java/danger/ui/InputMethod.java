package danger.ui;

import danger.app.Event;

/**
 * An input method takes over the keys and widgets of an EditText while it is switched on.
 * EditText keeps one prototype and asks it for an instance bound to the field when the method
 * is switched on, and calls done() on that instance when it is switched off again.
 */
public abstract class InputMethod
{
	/** The field this instance edits; null in the prototype. */
	protected EditText mEditText;

	/**
	 * Returns a new instance of this input method working on the given field.
	 */
	public abstract InputMethod createInstance(EditText editText);

	/**
	 * Called when the input method is switched off for its field.
	 */
	public abstract void done();

	/**
	 * Handlers use mEditText, so they belong on instances from createInstance; the prototype has
	 * no field.
	 */
	public abstract boolean eventKeyDown(char ch, Event event);

	public abstract boolean eventWidgetDown(int keyCode, Event event);

	public abstract boolean eventWidgetUp(int keyCode, Event event);

	/**
	 * The prototype is built with a null field; createInstance gives each working instance its own
	 * EditText.
	 */
	protected InputMethod(EditText editText)
	{
		mEditText = editText;
	}
}
