/*
 * Paints the view bounds as a rectangle, filling before framing so the outline lands over the
 * fill.
 */
package danger.ui.geometry;

import danger.ui.Geometry;
import danger.ui.Pen;
import danger.ui.Rect;

public class Rectangle extends Geometry {
	
	public void paint( Pen p ) {
		Rect bounds = getBounds();

		if ( isFilled() ) {
			p.setColor( getFillColor() );
			p.fillRect( bounds );
		}
		
		if ( isFramed() ) {
			p.setColor( getFrameColor() );
			p.drawRect( bounds );
		}
	}

	public Rectangle() {
	}
	
}
