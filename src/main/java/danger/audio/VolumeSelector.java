package danger.audio;

/**
 * An object containing a class or specifier for audio device
 *
 */
public interface VolumeSelector
{
	/** System wide volume control */
	public int MASTER = 0;
	/** Tones associated with user focused foreground applications */
	public int FOREGROUND = 1;
	/** Tones associated with all background applications */
	public int BACKGROUND = 2;
	/** Tones associated with currently running application */
	public int APPS = 3;
	/** Tones associated with system software */
	public int SYSTEM = 4;
	/** User authored key strokes */
	public int KEYS = 5;
	/** Phone related audio */
	public int PHONE = 6;
	/** Notification overide for buzzer */
	public int BUZZER = 7;
	/** Notification overide for flash */
	public int FLASHER = 8;
}
