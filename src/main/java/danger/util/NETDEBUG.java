package danger.util;

/**
 * Debug output of the networking code (service, dropbox, object streams, AT driver). Like DEBUG,
 * every p() overload ends up writing a line to System.err.
 */
public class NETDEBUG {

	/**
	 * Lines passed with a level below this are dropped. The callers use 0 for routine traffic
	 * and 1 for notable events, and they already keep their packet and AT traces behind their
	 * own switches, so both levels are printed.
	 */
	private static final int MIN_LEVEL = 0;

	public static void p(String str, int level) {
		if (level >= MIN_LEVEL)
			p(str);
	}

	public static void p(String str) {
		System.err.println(str);
	}

}
