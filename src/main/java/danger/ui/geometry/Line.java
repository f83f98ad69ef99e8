/*
 * Draws a straight segment inside the view, either solid with the pen or, when a stipple pattern
 * is set, point by point with an incremental error-term walk. Endpoints come from the coordinate
 * constructor or from computeLineBasedOnSize, which derives them from the current width, height
 * and line type; setStipple picks which paint path runs.
 */
package danger.ui.geometry;

import danger.ui.Geometry;
import danger.ui.Pen;

public class Line extends Geometry {
	int x1;
	int y1;
	int x2;
	int y2;
	int mStipple;
	boolean mStippled;

	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 2;
	public static final int TOP_LEFT_DIAG = 3;
	public static final int TOP_RIGHT_DIAG = 4;
	protected int m_lineType;

	public void setLineType(int type) {
		m_lineType = type;
	}
	
	/**
	 * Overwrites any earlier endpoints, so call it after the size changes; e.g. w=10, h=5 with
	 * TOP_RIGHT_DIAG gives (10,0) to (0,5). Unknown types fall through to the VERTICAL case.
	 */
	public void computeLineBasedOnSize() {
		int w = getWidth();
		int h = getHeight();
		switch (m_lineType) {
		case HORIZONTAL :
			x1 = 0;
			x2 = w;
			y1 = 0;
			y2 = 0;
			break;
		case VERTICAL :
		default :
			x1 = 0;
			x2 = 0;
			y1 = 0;
			y2 = h;
			break;
			
		case TOP_LEFT_DIAG :
			x1 = 0;
			y1 = 0;
			x2 = w;
			y2 = h;
			break;
			
		case TOP_RIGHT_DIAG :
			x1 = w;
			y1 = 0;
			x2 = 0;
			y2 = h;
			break;
			
		}
	}

	public void paint( Pen p ) {
		if ( mStippled ) {
			drawStippleLine( p, x1, y1, x2, y2 );
		}
		else {
			p.setColor( getFrameColor() );
			p.drawLine( x1, y1, x2, y2 );
		}
	}

	/**
	 * Steps along the longer axis, drawing dx+1 or dy+1 points; d chooses a straight or diagonal
	 * step. Example (0,0) to (4,2): dx=4, dy=2, d=0, incr1=4, incr2=-4, giving points
	 * (0,0),(1,1),(2,1),(3,2),(4,2).
	 */
	void drawStippleLine( Pen thePen, int x0, int y0, int xi, int yi ) {
		int incr1, incr2, d, x, y, xend, xdirflag, ydirflag, xdiag, ydiag;
		int dx = Math.abs(xi-x0);
		int dy = Math.abs(yi-y0);
		int i = 0;
		
		if (dx >= dy) {
			d = 2*dy - dx; 
			incr1 = 2*dy; 
			incr2 = 2*(dy - dx); 
			xdirflag = 1;
			ydirflag = 0;

			xend = dx + 1;
		} else {
			d = 2*dx - dy;
			incr1 = 2*dx; 
			incr2 = 2*(dx - dy); 
			xdirflag = 0;
			ydirflag = 1;

			xend = dy + 1;
		}
		// diagonal step taken when d >= 0
		xdiag = 1;
		ydiag = 1;
		
		x = x0;
		y = y0;
		
		if (x0 > xi) { 	//right to left 
			xdirflag = -xdirflag; 
			xdiag = -xdiag; 
		}
		if (y0 > yi) { 	//bottom to top 
			ydirflag = -ydirflag; 
			ydiag = -ydiag; 
		}
		
		while (i < xend) {
			// Point i tests bit 15-(i%16), so the pattern starts at its top bit and repeats every
			// 16 points.
			if (( mStipple & (1<<(15-(i % 16)))) != 0 ) {
				thePen.setColor( getFrameColor() );
				thePen.drawPoint(x, y);
			} else {
				if ( isFilled() ) {
					thePen.setColor( getFillColor() );
					thePen.drawPoint(x, y);
				}
			}
			if (d < 0) {
				d = d + incr1;
				x = x + xdirflag;
				y = y + ydirflag;
			}
			else {
				d = d + incr2; 
				x = x + xdiag; 
				y = y + ydiag;
			}
			++i;
		}
	}
	
	/** Sets the 16-bit stipple pattern. Set bits are drawn in the frame color, clear bits in the fill color if filled. All bits set gives a solid line. */
	public void setStipple( int stipple ) {
		// (char)-1 is 0xFFFF, so only the low 16 bits are kept; a pattern with all 16 bits set
		// switches paint back to the solid path.
		mStipple = stipple & (char) -1;
		if ( (char) -1 == mStipple ) {
			mStippled = false;
		}
		else {
			mStippled = true;
		}
	}

	public int getStipple() {
		return mStipple;
	}
	
	private final void initDefaults() {
		mStipple = (char) -1;
		m_lineType = VERTICAL;
	}

	public Line() {
		initDefaults();
	}

	public Line( int x1, int y1, int x2, int y2 ) {
		initDefaults();
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		
		// Size counts pixels inclusively: (2,3) to (5,3) gives width 4, height 1.
		setSize( Math.abs(this.x2 - this.x1) + 1, Math.abs(this.y2 - this.y1) + 1 );
	}

}
