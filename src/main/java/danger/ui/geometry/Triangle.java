/*
 * Fills and frames a triangle by sorting its vertices top to bottom, precomputing 16.16
 * fixed-point x slopes for each edge, then drawing one horizontal line per row. The constructor
 * does all setup; paint only reads the stored vertices and slopes.
 */
package danger.ui.geometry;

import danger.ui.Geometry;
import danger.ui.Pen;
import danger.ui.Point;

public class Triangle extends Geometry
{
	private int x1;
	private int x2;
	private int x3;
	private int y1;
	private int y2;
	private int y3;
	private int d1;
	private int d2;
	private int d3;

	public void paint( Pen p )
	{
		getBounds();
		
		if (isFilled()) {
			p.setColor( getBackgroundColor() );
			// Both ends start at the top vertex in fixed point; the upper rows walk edge 1-2
			// against the long edge 1-3, then the lower rows restart one end at vertex 2 along
			// edge 2-3.
			int lft = x1 << 16;
			int rgt = lft;
			for (int y = y1; y < y2; ++y) {
				p.drawLine( lft >> 16, y, rgt >> 16, y );
				lft += d1;
				rgt += d3;
			}
			lft = x2 << 16;
			for (int y = y2; y < y3; ++y) {
				p.drawLine( lft >> 16, y, rgt >> 16, y );
				lft += d2;
				rgt += d3;
			}            
		}
		 
		if (isFramed()) {
			p.setColor( getFrameColor() );
			p.drawLine( x1, y1, x2, y2 );
			p.drawLine( x1, y1, x3, y3 );
			p.drawLine( x2, y2, x3, y3 );
		}
 	}
 
	/**
	 * Three compare-swaps leave y1 <= y2 <= y3, swapping x with y so each vertex stays paired.
	 */
	private final void sortVertices()
	{
		int tmp;
		if (y1 > y2) {
			tmp = y1;
			y1 = y2;
			y2 = tmp;
			tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		if (y1 > y3) {
			tmp = y1;
			y1 = y3;
			y3 = tmp;
			tmp = x1;
			x1 = x3;
			x3 = tmp;
		}
		if (y2 > y3) {
			tmp = y2;
			y2 = y3;
			y3 = tmp;
			tmp = x2;
			x2 = x3;
			x3 = tmp;
		}
	}
	
	public Triangle( Point p1, Point p2, Point p3 ) {
		this( p1.h, p1.v, p2.h, p2.v, p3.h, p3.v );
	}
	
	public Triangle( int x1, int y1, int x2, int y2, int x3, int y3 )
	{
		this.x1 = x1;
		this.x2 = x2;
		this.x3 = x3;
		this.y1 = y1;
		this.y2 = y2;
		this.y3 = y3;
		sortVertices();

		int dx = this.x2 - this.x1;
		int dy = this.y2 - this.y1;
		int dx1 = this.x3 - this.x2;
		int dy1 = this.y3 - this.y2;
		int dx2 = this.x1 - this.x3;
		int dy2 = this.y1 - this.y3;

		// A flat edge keeps slope 0 and its row loop runs zero times. Example: (0,0) to (4,8)
		// gives (4<<16)/8 = 32768, half a pixel per row.
		if (dy != 0)
			d1 = (dx << 16) / dy;
		if (dy1 != 0)
			d2 = (dx1 << 16) / dy1;
		if (dy2 != 0)
			d3 = (dx2 << 16) / dy2;
		setHeight(this.y3 - this.y1);
		setWidth((Math.max(Math.max(this.x1,this.x2),this.x3)-Math.min(Math.min(this.x1,this.x2),this.x3))+1);
	}
}
