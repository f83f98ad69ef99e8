package danger.ui;

/**
   <code>Point</code> is used to represent a two-dimensional
   point and provides support for a variety of geometrical operations 
   on this class.
   
   <p>
   The coordinate system is specified relative to the screen's 
   top-left coordinate i.e., (0,0). As such, values of (x=10, y=19) 
   represent the point where x=10, y=19.
   @see danger.ui.Rect
*/
public class Point
{
    /**
     * The horizontal coordinate of the point
     */
    public int h;

    /**
     * The vertical coordinate of the point
     */
    public int v;


    /**
     * Translates the horizontal and vertical coordinates of a <code>Point</code>.
     * E.g., translate(2, 4) will translate the point from (x=0, y=1) to (x=2, y=5)
     * @param offsetH The value by which to translate <code>h</code>
     * @param offsetV The value by which to translate <code>v</code>
     */
    public final void translate (int offsetH, int offsetV)
    {
        // Changes this point in place, so every holder of this reference sees the move.
        h += offsetH;
        v += offsetV;
    }

    /**
     * Translates a <code>Point</code> by another Point's coordinates.
     * E.g., translate (p1 = (2,5)) translates the p1 point by 2 on the 
     * horizontal axis and 5 on the vertical axis
     * @param pt The point by which to translate this point.
     */
    public final void translate (Point pt)
    {
        // pt is only read; passing this point itself doubles both coordinates.
        h += pt.h;
        v += pt.v;
    }

    /**
     * Returns a representation of <code>Point</code> as a string.
     */
    public String toString()
    {
        // For (3,4) this gives "<point (3,4)".
        return new StringBuffer ("<point (")
            .append(h).append(',').append(v).append(')').toString();
    }

    /**
     * Creates a new <code>Point</code> at (0,0).
     */
    public Point()
    {
        h = 0;
        v = 0;
    }

    /**
     * Creates a point by copying another <code>Point</code>.
     * @param pt The point to copy.
     */
    public Point (Point pt)
    {
        // pt must not be null; later changes to pt do not affect the copy.
        v = pt.v;
	h = pt.h;
    }

    /**
     * Creates a <code>Point</code> with the given coordinates.
     * @param x The horizontal value of the Point.
     * @param y The vertical value of the Point.
     */
    public Point (int x, int y)
    {
        h = x;
        v = y;
    }
}
