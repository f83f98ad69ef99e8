package danger.util;

public class Pasteboard {

// This is a a clipboard mechanism for Java apps.
	private static String sString = "";	

// Get the clipboard contents, possibly empty.
	public static String getString() {
		return sString;
		}
	
// Update the clipboard contents with the specified string.
	public static void setString(String str) {
		// A null or empty string leaves the contents unchanged. The null case surfaces as the
		// caught NullPointerException.
		try {
			if (str.length() != 0)
				sString = str;
			}
		catch (NullPointerException e) {}
		}
}
