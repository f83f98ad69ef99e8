package danger.net;

import junit.framework.TestCase;

/**
 * The URLs an app is handed are parsed by the system's handler for their protocol.
 */
public class URLTest extends TestCase
{
    public void testParsedByProtocolHandlers() {
        URL http = new URL("http://127.0.0.1:8099/a/b?q=1");
        assertEquals("127.0.0.1", http.getHost());
        assertEquals(8099, http.getPort());
        // The file drops the leading slash and keeps the query string.
        assertEquals("a/b?q=1", http.getFile());

        // The %40 is decoded to '@', and the query after '?' is not part of the file.
        assertEquals("a@b.example", new URL("mailto:a%40b.example?subject=hi").getFile());
    }

    public void testArgumentWithoutValueKeepsTheNext() {
        URL url = new URL("http://127.0.0.1:8099/a?flag&q=1");
        assertEquals("1", url.getArgument("q"));
        // An argument with no '=' reads as the empty string, and the argument after it still
        // parses.
        assertEquals("", url.getArgument("flag"));
    }
}
