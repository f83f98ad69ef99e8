package danger.util;

/**
 * Debug output of the networking code (service, dropbox, object streams, AT driver). Like DEBUG,
 * every p() overload ends up writing a line to System.err.
 */
public class NETDEBUG {

	/**
	 * The callers use level 0 for routine traffic and 1 for notable events, and they already
	 * keep their packet and AT traces behind their own switches, so every level is printed.
	 */
	public static void p(String str, int level) {
		// level is ignored; both overloads print the same line.
		p(str);
	}

	public static void p(String str) {
		// Standard error keeps this apart from output on System.out.
		System.err.println(str);
	}

}
