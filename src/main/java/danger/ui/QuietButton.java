package danger.ui;

import danger.audio.Meta;

/**
 * A <code>QuietButton</code> is a {@link Button} subclass that
 * mutes the click sounds while it has the focus.
 */
public class QuietButton extends Button
{
    /**
     * This method is used by the framework and should not be called by
     * applications.
     */
    public void takeFocus (boolean refresh)
    {
	// Muting starts before the base focus handling runs and lasts until loseFocus.
	suppressClickSounds();
        super.takeFocus (refresh);
    }
    
    
    /**
     * This method is used by the framework and should not be called by
     * applications.
     */
    public void loseFocus()
    {
	restoreClickSounds();
        super.loseFocus();
    }


    /**
     * Turns on the {@code Widget}'s sound effects. 
     * (cf. {@link #suppressClickSounds()})
     */
    public void restoreClickSounds()
    {
	// These must be the same two IDs that suppressClickSounds mutes.
	Meta.unmuteID (1879048212);
        Meta.unmuteID (1879048216);
    }
    
    /**
     * Turns off the {@code Widget}'s sound effects.
     * (cf. {@link #restoreClickSounds()})
     */
    public void suppressClickSounds()
    {
	Meta.muteID (1879048212);
	Meta.muteID (1879048216);
    }

    /**
     * Creates a quiet button with text label <code>iTitle</code>.
     * @param iTitle  The text attached to the button.
     */
    public QuietButton (String iTitle)
    {
	super (iTitle);
    }
}
