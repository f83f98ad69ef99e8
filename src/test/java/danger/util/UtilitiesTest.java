/*
 * Exercises the library's text and number utilities directly: zone-aware date formatting,
 * font-width line breaking, inflating deflated data, engineering notation, string helpers,
 * fixed-point math and chained input filters. The shortcut test boots the system app first, and
 * the special-characters test runs on the system app's thread because it opens a window. The
 * time-zone test changes the shared default zone and its setting, so it restores both before
 * asserting anything.
 */
package danger.util;

import danger.app.Application;
import danger.app.SystemAppFixture;
import danger.helpers.SpecialCharacterHelper;
import danger.internal.Date;
import danger.internal.FloatNumber;
import danger.internal.TimeZone;
import danger.system.Settings;
import danger.ui.EditText;
import danger.ui.Font;
import danger.ui.Window;
import danger.util.format.DateFormat;
import danger.util.format.StringFormat;

import java.util.zip.Deflater;

import junit.framework.TestCase;

/**
 * The library's text utilities through their own code: dates formatted in a zone of the table,
 * across the daylight rule; lines broken at spaces, line feeds and inside a long word; data
 * inflated with and without the zlib wrapper; numbers in engineering form; a chain of input
 * filters given to a buffer as a whole; the special characters opened from a text field.
 */
public class UtilitiesTest extends TestCase
{
    public void testTimeZonesLineBreakingAndDecompression() throws Exception {
        TimeZone previous = TimeZone.getDefault();
        // Read before any setDefault so that, if no zone was stored (the 0 fallback), the setting
        // can be removed again afterwards rather than left holding the last ID set.
        int savedID = Settings.getIntValue(Settings.TIME_ZONE_ID, 0);
        // Each zone is obtained by making its ID the default and reading it back; the previous
        // zone's ID is restored right after.
        TimeZone.setDefault(4);
        TimeZone pacific = TimeZone.getDefault();
        TimeZone.setDefault(32);
        TimeZone india = TimeZone.getDefault();
        TimeZone.setDefault(previous.getID());
        if (savedID == 0)
            Settings.remove(Settings.TIME_ZONE_ID);

        String format = "yyyy-MM-dd HH:mm z";
        assertEquals("2004-01-15 04:00 -0800", DateFormat.withFormat(format, new Date(1074168000, pacific)));
        assertEquals("2004-07-04 05:00 -0700", DateFormat.withFormat(format, new Date(1088942400, pacific)));
        // daylight time starts at 2 am on the first Sunday of April
        assertEquals("2004-04-04 01:59 -0800", DateFormat.withFormat(format, new Date(1081072799, pacific)));
        // At this instant the clock jumps from 01:59 to 03:00 and the offset from -0800 to -0700,
        // while the GMT instant given stays unchanged, which the next assert checks.
        Date summer = new Date(1081072800, pacific);
        assertEquals("2004-04-04 03:00 -0700", DateFormat.withFormat(format, summer));
        assertEquals(1081072800, summer.getUnixTimeGMT());
        assertEquals("2004-07-04 17:30 +0530", DateFormat.withFormat(format, new Date(1088942400, india)));

        Font font = Font.findSystemFont();
        String text = "The quick brown\nfox jumps";
        // The width is that of "The quick brow", one character short of "brown", so the first
        // break falls after the space before "brown", and lineWidth counts that trailing space.
        // The second line ends just past the line feed, the third at the end of the text.
        LineBreaker breaker = new LineBreaker(text, font, width(font, "The quick brow"));
        assertEquals("The quick ".length(), breaker.nextLineBreak());
        assertEquals(width(font, "The quick "), breaker.lineWidth());
        assertEquals("The quick brown\n".length(), breaker.nextLineBreak());
        assertEquals(text.length(), breaker.nextLineBreak());
        // a word wider than the line is cut where it stops fitting
        breaker = new LineBreaker("supercalifragilistic", font, width(font, "supercal"));
        assertEquals("supercal".length(), breaker.nextLineBreak());
        // a space that overflows the line is itself the break
        breaker = new LineBreaker("aaa aaa aaa", font, width(font, "aaa aaa"));
        assertEquals("aaa aaa ".length(), breaker.nextLineBreak());

        byte[] data = "hello, hello, hello, world".getBytes();
        // Runs once with the zlib wrapper (nowrap false) and once raw, giving the Decompressor the
        // same flag so each format round-trips.
        for (int nowrap = 0; nowrap < 2; nowrap++) {
            Deflater deflater = new Deflater(9, nowrap == 1);
            deflater.setInput(data);
            deflater.finish();
            byte[] packed = new byte[100];
            int packedLength = deflater.deflate(packed);
            Decompressor decompressor = new Decompressor(nowrap == 1);
            decompressor.setInput(packed, 0, packedLength);
            byte[] out = new byte[100];
            // inflate returns the count of bytes written, which must equal the original length.
            assertEquals(data.length, decompressor.inflate(out));
            assertTrue(decompressor.finished());
            assertEquals(new String(data), new String(out, 0, data.length));
        }
    }

    public void testEngineeringFormatBelowOne() {
        // The exponent is kept a multiple of three, so values below one take negative exponents:
        // 0.05 becomes 50.00e-3 and 0.5 becomes 500.0e-3.
        assertEquals("12.50e3", new FloatNumber("12500").toStringEngr(3));
        assertEquals("50.00e-3", new FloatNumber("0.05").toStringEngr(3));
        assertEquals("500.0e-3", new FloatNumber("0.5").toStringEngr(3));
    }

    public void testStringUtils() {
        assertEquals("caf%E9", StringUtils.urlEncode("caf\u00e9"));
        // Text whose lines already end in CRLF must pass through without a second CR being added.
        assertEquals("x\r\ny\r\n", StringUtils.toStringCRLF("x\r\ny\r\n"));
        assertEquals("112th", StringUtils.getOrdinalNumberString(112));
        // 1572864 bytes is 1.5 times 1048576, shown with one decimal.
        assertEquals("1.5MB", StringUtils.makeSizeString(1572864));
    }

    public void testStringTokenizerPeeksTwice() {
        StringTokenizer tokenizer = new StringTokenizer("a b");
        // Two checks in a row must not consume a token, so nextToken still returns the first one.
        tokenizer.hasMoreTokens();
        tokenizer.hasMoreTokens();
        assertEquals("a", tokenizer.nextToken());
    }

    public void testFormatsAndDates() {
        // A placeholder with no matching argument, here ^1, is replaced by nothing.
        assertEquals("tea and ", StringFormat.withFormat("^0 and ^1", "tea"));
        Date date = new Date(2005, 3, 1);
        // The pattern k writes the hour of a time just after midnight as 24.
        date.setTime(30 * 60);
        assertEquals("24", DateFormat.withFormat("k", date));
        date.setTime(0);
        // Going back 24 hours from midnight on 2005-03-01 crosses the month end into February of a
        // non-leap year, landing on the 28th.
        date.addHours(-24);
        assertEquals("2005-02-28 00:00:00", DateFormat.withFormat("yyyy-MM-dd HH:mm:ss", date));
    }

    public void testShortcutRemovedByItsKey() throws Exception {
        SystemAppFixture.boot();
        ShortcutDictionary shortcuts = ShortcutDictionary.getInstance();
        shortcuts.put("Lol", "laughing out loud");
        assertEquals("laughing out loud", shortcuts.remove("Lol"));
    }

    public void testFixed() {
        // One third as a fixed-point value is 65536 / 3, allowed to differ by one for rounding.
        assertEquals(65536 / 3, Fixed.fromReal(0, 1, 3), 1);
        // sin 30 and cos 60 degrees are both exactly one half, so the results must equal
        // FIXED_ONE_HALF.
        assertEquals(Fixed.FIXED_ONE_HALF, Fixed.sinf(Fixed.fromInt(30)));
        assertEquals(Fixed.FIXED_ONE_HALF, Fixed.cosf(Fixed.fromInt(60)));
    }

    public void testZeroPlusAndMinusValueBelowOne() {
        FloatNumber zero = new FloatNumber("0");
        FloatNumber half = new FloatNumber("0.5");
        // Both paths to minus one half must keep the sign when the integer part is zero.
        assertEquals("-0.5", zero.subtract(half).toString());
        assertEquals("-0.5", zero.add(half).unaryMinus().toString());
    }

    public void testFilterChainGivenToBuffer() {
        // Filters attached to the first run as one chain: the alpha filter drops the 1, the caps
        // filter upper-cases, and the length filter stops at three, so "ab1cde" becomes "ABC".
        TextInputFilter filter = TextInputFilter.newAlphaFilter();
        filter.attach(TextInputFilter.newAllCapsFilter());
        filter.attach(TextInputFilter.newLengthFilter(3));
        TextBuffer text = new TextBuffer();
        text.setInputFilter(filter);
        text.insert("ab1cde");
        assertEquals("ABC", text.toString());
    }

    /** The first special characters ever opened, on a selected space, show the recent row. */
    public void testSpecialCharactersFirstOpenedOnSelectedSpace() throws Exception {
        // Runs on the system app's thread, where the text field opens its helper window, and hides
        // that window so later tests start without it.
        SystemAppFixture.onSystemApp(new Runnable() {
            public void run() {
                EditText text = new EditText();
                text.setText(" ");
                text.selectAll();
                assertTrue(text.eventShortcut(' ', null));
                Window helper = Application.getCurrentApp().getFrontWindow();
                assertTrue(helper instanceof SpecialCharacterHelper);
                helper.hide();
            }
        });
    }

    /**
     * Sums the font's width of each character, so the line widths given to LineBreaker fall
     * exactly on chosen character boundaries.
     */
    private static int width(Font font, String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++)
            width += font.charWidth(s.charAt(i));
        return width;
    }
}
