/*
 * Paints an ellipse in the view bounds, filling first so the frame is drawn over the fill.
 */
package danger.ui.geometry;

import danger.ui.Geometry;
import danger.ui.Pen;
import danger.ui.Rect;

public class Oval extends Geometry {

	public void paint( Pen p ) {
		Rect bounds = getBounds();
		if ( isFilled() ) {
			p.setColor( getFillColor() );
			p.fillOval( bounds );
		}

		if ( isFramed() ) {
			p.setColor( getFrameColor() );
			p.drawOval( bounds );
		}
	}

	public Oval() {
	}
	
}
