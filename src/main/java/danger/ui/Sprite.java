package danger.ui;

/**
 * Base class for movable sprites. The position is kept in 16.16 fixed point;
 * the velocity (an (h, v) pair) is added to it on every advance().
 * Subclasses implement paint(Pen).
 */
public abstract class Sprite {

	int mX, mY;
	Point mVelocity = new Point(0, 0);
	Point mHotSpot = new Point(0, 0);
	
	/**
	 * Set the hot spot as a point.
	 */
	public void setHotSpot(Point p){
		setHotSpot(p.h, p.v);
	}
		
	/**
	 * Set the hot spot.
	 */
	public void setHotSpot(int x,int y){
		mHotSpot.h = x;
		mHotSpot.v = y;	
	}
		
	/**
	 * Set the velocity, specifying p.h to apply to X, and p.v to Y.
	 */
	public void setVelocity(Point p){
		setVelocity(p.h, p.v);
	}
	
	/**
	 * Set the velocity, in the same fixed-point units as the position.
	 */
	public void setVelocity(int x, int y){
		mVelocity.h = x;
		mVelocity.v = y;
	}
		
	/**
	 * Move the sprite based on its velocity.
	 */
	public void advance(){
		mX += mVelocity.h;
		mY += mVelocity.v;
	}
		
	/**
	 * Set the sprite position as a point.
	 */
	public void setPosition(Point p){
		setPosition(p.h, p.v);
	}
	
	/**
	 * Set the sprite position (stored as 16.16 fixed point).
	 */
	public void setPosition(int x,int y){
		// Whole pixels go into the upper 16 bits, e.g. x = 3 becomes 196608. A velocity of 65536
		// moves one pixel per advance(). Only about ±32767 pixels fit.
		mX = x<<16;
		mY = y<<16;
	}
		
	/**
	 * Gets the sprite position. (A new point is made). 
	 */
	public Point getPosition(){
		return getPosition(new Point(mX>>16, mY>>16));
	}
		
	/**
	 * Gets the sprite position. (The given point is modified).
	 */
	public Point getPosition(Point p){
		// The arithmetic shift rounds toward negative infinity, so -1.5 px reads as -2.
		p.h = mX>>16;
		p.v = mY>>16;
		return p;
	}

	/**
	 * Draw the sprite.
	 */
	public abstract void paint(Pen p);
}
