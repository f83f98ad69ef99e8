/*
 * Checks that EditText.getStringCRLF rewrites every line break in the text given to setText as a
 * CRLF pair, covering lone CR, lone LF, CRLF and LF-CR breaks, as well as doubled breaks, trailing
 * breaks and empty text.
 */
package tests.danger.ui.EditText;

import danger.ui.EditText;

import junit.framework.TestCase;

public class TEST extends TestCase {
    public TEST () {
    }

    public void test_getStringCRLF () {
        EditText text = new EditText();

        // Two separate CRs give two CRLFs, while the single LF gives one.
        text.setText ("Foo\r\rbar\nbaz");
        assertEquals ("(#1)", "Foo\r\n\r\nbar\r\nbaz", text.getStringCRLF ());

        text.setText ("Foo\r\n\r\nbar\n\rbaz");
        assertEquals ("(#2)", "Foo\r\n\r\nbar\r\nbaz", text.getStringCRLF ());

        text.setText ("Foo\r\rbar\n");
        assertEquals ("(#3)", "Foo\r\n\r\nbar\r\n", text.getStringCRLF ());

        text.setText ("Foo\n\nbar\r");
        assertEquals ("(#4)", "Foo\r\n\r\nbar\r\n", text.getStringCRLF ());

        // A trailing LF-CR pair counts as one break, not two.
        text.setText ("Foo\r\n\r\nbar\n\r");
        assertEquals ("(#5)", "Foo\r\n\r\nbar\r\n", text.getStringCRLF ());

        // Here "\n\r\n\r" is read as two LF-CR pairs, so it gives exactly two CRLFs, and the
        // trailing CRLF stays as one.
        text.setText ("Foo\n\r\n\rbar\r\n");
        assertEquals ("(#6)", "Foo\r\n\r\nbar\r\n", text.getStringCRLF ());

        text.setText ("");
        assertEquals ("(#7)", "", text.getStringCRLF ());

        text.setText ("\r");
        assertEquals ("(#8)", "\r\n", text.getStringCRLF ());

        text.setText ("\n");
        assertEquals ("(#9)", "\r\n", text.getStringCRLF ());

        text.setText ("\n\r");
        assertEquals ("(#10)", "\r\n", text.getStringCRLF ());

        text.setText ("\r\n");
        assertEquals ("(#11)", "\r\n", text.getStringCRLF ());
    }
}
