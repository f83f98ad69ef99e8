/*
 * Paints a rounded rectangle whose corner arcs come from setArc, filling before framing.
 */
package danger.ui.geometry;

import danger.ui.Geometry;
import danger.ui.Pen;
import danger.ui.Rect;

public class RoundedRect extends Geometry {

    int mRadiusWidth;
    int mRadiusHeight;
	
    public void paint( Pen p )
    {
	Rect bounds = getBounds();
	// Right and bottom edges are pulled in by one before both the fill and the frame use the
	// bounds.
	--bounds.bottom;
	--bounds.right;
	if ( isFilled() ) {
	    p.setColor( getFillColor() );
	    p.fillRoundRect( bounds, mRadiusWidth, mRadiusHeight );
	}
	
	if ( isFramed() ) {
	    p.setColor( getFrameColor() );
	    p.drawRoundRect( bounds, mRadiusWidth, mRadiusHeight );
	}
    }
    
    public void setArc(int radWidth, int radHeight)
    {
		mRadiusWidth = radWidth;
		mRadiusHeight = radHeight;
    }
    
}
