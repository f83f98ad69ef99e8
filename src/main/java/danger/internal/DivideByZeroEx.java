package danger.internal;

/**
 * Exception for division by zero.
 */
public class DivideByZeroEx extends Exception
{
	/**
	 * Package-private, so it can only be constructed inside danger.internal.
	 */
	DivideByZeroEx()
	{
	}
}
