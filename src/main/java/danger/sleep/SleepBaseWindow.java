/*
 * Base for the sleep-mode windows: it fixes margins and spacing, and loads the regular and bold
 * system fonts with their metrics into static fields on the first construction, so every later
 * window reuses the same measurements.
 */
package danger.sleep;

import danger.SystemStrings;
import danger.app.ResourceIDs;
import danger.ui.Font;
import danger.ui.ScreenWindow;

public class SleepBaseWindow extends ScreenWindow implements SystemStrings, ResourceIDs
{
    static boolean sDrawHighPriorityAlert = false;

    protected static Font sFont;            protected static int sFontDescent;
    protected static Font sBoldFont;        protected static int sBoldFontAscent;
    protected static int sBoldFontDescent;  protected static int sBoldFontHeight;

    static final int LEFT_MARGIN = 2;
    static final int TOP_MARGIN = 2;
    static final int RIGHT_MARGIN = 2;
    static final int BOTTOM_MARGIN = 2;
    static final int SPACING = 2;

    static final int NOTIFICATION_RIGHT_MARGIN = 50;

    protected void recalcSize() { }

    public SleepBaseWindow() {
        super(false);
        // Checking only sFont works because all six font fields are filled together in this block,
        // so the loading runs once per process.
        if (sFont == null) {
            sFont = Font.findSystemFont();
            sFontDescent = sFont.getDescent();

            sBoldFont = Font.findBoldSystemFont();
            sBoldFontAscent = sBoldFont.getAscent();
            sBoldFontDescent = sBoldFont.getDescent();
            // Height is ascent plus descent; for example, ascent 10 and descent 3 give 13.
            sBoldFontHeight = sBoldFontAscent + sBoldFontDescent;
        }
    }
}
