/*
 * Builds a button that shows an image on the left and a text label to its right, and sizes itself
 * so the whole thing fits within a given maximum width. The label is a SlashTextBox, whose line
 * breaker uses '/' as its hyphen character. The constructor runs initDefaults first, because the
 * padding values feed every width and height calculation. It then measures the label with the
 * system font, sizes the button and positions both child views. paint draws a rounded box over the
 * full bounds, recolours the label for the current enabled and focus state, then paints the two
 * children.
 */
package danger.internal;

import danger.ui.Bitmap;
import danger.ui.Button;
import danger.ui.Font;
import danger.ui.ImageView;
import danger.ui.Pen;
import danger.ui.Rect;
import danger.ui.StaticTextBox;
import danger.ui.Style;
import danger.util.LineBreaker;

public class URLButton extends Button {

    //
    //  Inner classes
    //
    static class SlashTextBox extends StaticTextBox {

        final URLButton urlButton;

        /**
         * Takes the default line breaker and only changes its hyphen character to '/'.
         */
        protected LineBreaker newLineBreaker() {
            LineBreaker lineBreaker = super.newLineBreaker();
            lineBreaker.setHyphenChar('/');
            return lineBreaker;
        }

        SlashTextBox(URLButton url) {
            urlButton = url;
        }
    }

    //
    //  Fields
    //
    SlashTextBox mText;
    ImageView mImage;

    int mCornerSize;
    String mString;

    /**
     * Layout spacing set by initDefaults: SIDE_PADDING is the left margin and half the total
     * horizontal margin, TOP_PADDING is the top and bottom margin, and CENTER_PADDING is the gap
     * between image and text.
     */
    int SIDE_PADDING;
    int TOP_PADDING;
    int CENTER_PADDING;

    //
    //  Methods
    //
    public void paint(Pen pen) {
        Rect bounds = getBounds();

        // The box covers the whole button, so its outline follows whatever size the constructor
        // chose; mCornerSize controls the rounding.
        Style.drawRoundedBox(pen, mStyle,
               bounds.left, bounds.top, bounds.right, bounds.bottom,
               isEnabled(), isFocused(), mCornerSize, true);

        // Set label color
        mText.setStyleColor(6,
                            mStyle.getLabelColor(isEnabled(), isFocused()));

        // Finally, paint subviews.
        paintChildren(pen);
    }

    public String getString() {
        return mString;
    }

    /**
     * Converts the image top to the parent's coordinates by adding the button's own top. For
     * example, button top 100, image top 3 and image height 20 put the image at 103..123, so
     * bounds 0..120 give false.
     */
    public boolean willFocusWithin(Rect bounds) {
        // Focusable only if the whole image lies inside the given bounds
        int top = getTop() + mImage.getTop();
        int bottom = top + mImage.getHeight();
        return (top >= bounds.top) && (bottom <= bounds.bottom);
    }


    private final void initDefaults() {
        mCornerSize = 4;
        SIDE_PADDING = 6;
        TOP_PADDING = 3;
        CENTER_PADDING = 5;
    }

    public URLButton(Bitmap image, String string, int maxWidth)  {
        super();

        // Must come before the layout code below, which reads the padding fields.
        initDefaults();

        mImage = new ImageView(image);
        mText = new SlashTextBox(this);

        mString = string;
        mText.setHasBorder(false);
        mText.setAutoResize(true);
        mText.setText(string);
        mText.setTransparent(true);

        Font systemFont = Font.findSystemFont();

        // Width taken by everything except the text
        int paintRequiredWidthNonText = (SIDE_PADDING * 2) + CENTER_PADDING + mImage.getWidth();

        // Check if text fits on one line
        int singleLineWidth = systemFont.getWidth(string);
        // Example: padding 6*2 + 5 = 17 plus a 16-wide image gives 33 non-text pixels. With text
        // 200 wide the total is 233; against maxWidth 150 that is too wide, so the text box gets
        // 150 - 33 = 117.
        int w = paintRequiredWidthNonText + singleLineWidth;
        if (w >  maxWidth) {
                // The label gets whatever width is left after padding and image, so long text no
                // longer fits on one line.
                mText.setWidth(maxWidth - paintRequiredWidthNonText);
        } else {
                mText.setWidth(systemFont.getWidth(string));
        }

        // The button width equals maxWidth when the text was narrowed, otherwise the natural
        // single-line width plus the non-text parts.
        setWidth(mText.getWidth() + paintRequiredWidthNonText);
        // Set height to max of image and paint str height
        int textPaintSpacing = mImage.getHeight() - systemFont.getAscent() - systemFont.getDescent();

        // textPaintSpacing is the image height minus one font line (ascent plus descent), and it
        // is negative when the font is taller than the image. Example: image 20, ascent 10,
        // descent 3 give spacing 7. A text box 13 high then tests 20 > 20, which is false, so the
        // else branch sets height 13 + 6 + 7 = 26.
        if (mImage.getHeight() > (textPaintSpacing + mText.getHeight())) {
           // Case where the image is taller: the height is the image plus top and bottom padding,
           // and the text is centred vertically in it.
           setHeight(mImage.getHeight() + TOP_PADDING * 2);
           mImage.setPosition(SIDE_PADDING, TOP_PADDING);
           mText.setPosition(SIDE_PADDING + CENTER_PADDING +  mImage.getWidth(), (getHeight() - mText.getHeight()) / 2);
        } else {
            // Case where the text dominates: the height includes the spacing, and the text is
            // pushed down by half of it.
            setHeight(mText.getHeight() + TOP_PADDING * 2 + textPaintSpacing);
            mImage.setPosition(SIDE_PADDING, TOP_PADDING);
            mText.setPosition(SIDE_PADDING + CENTER_PADDING +  mImage.getWidth(),
                 TOP_PADDING + textPaintSpacing / 2);
        }


        // Showing and adding both views as children is what lets paintChildren in paint draw them.
        mImage.show();
        addChild(mImage);

        mText.show();
        addChild(mText);
    }

}
