/*
 * A contract for slider state: a title, a description, a value inside a min and max range, a
 * slider width, a type and a set of bitmaps. Implementations supply both the setters and the
 * getters.
 */
package danger.ui;

public interface ISliderData
{
    void setTitle( String title );
    void setValue( int value );
    void setMinValue( int value );
    void setMaxValue( int value );
    void setSliderPortionWidth( int width );
    void setSliderType( int type );
    void setBitmaps( Bitmap[] bitmaps );
    void setDescription( String description );
    
    String getTitle();
    int getValue();
    int getMinValue();
    int getMaxValue();
    int getSliderPortionWidth();
    int getSliderType();
    Bitmap[] getBitmaps();
    String getDescription();

    /**
     * Possible values for the slider type passed to setSliderType.
     */
    static final int COMPRESSED = 1;
    static final int UNCOMPRESSED = 2;
    static final int WINDOW_ONLY = 3;
}
