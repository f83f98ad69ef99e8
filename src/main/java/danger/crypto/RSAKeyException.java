package danger.crypto;

/**
 * RSAKeyException contains all the exceptions that are created within
 * the sign, verify, encrypt, and decrypt class methods
 */
public class RSAKeyException	extends Exception	{

	/*
	**	constructor
	*/
public	RSAKeyException ()
{
        super ();
}

/*
**	constructor
*/
public	RSAKeyException (String msg)
{
        // RSAKey uses the message to say which key part is missing or why the input was refused.
        super (msg);
}

}
