package danger.ui;

/**
 * Thrown when a user interface object is used in a way it does not allow, such as adding a
 * null child or registering a pending icon twice.
 */
public class UIException extends RuntimeException
{
	/**
	 * Unchecked, so the many UI calls that may throw it need not declare it.
	 */
	public UIException(String message)
	{
		super(message);
	}
}
