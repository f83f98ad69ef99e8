/*
 * Models an integer rectangle whose left and top edges are inside and whose right and bottom edges
 * are outside, as contains shows. Most methods change the receiver in place. clip, clipAdjust and
 * intersection write into the receiver or into a supplied result and return it, so callers can
 * chain calls without allocating. Width and height are derived as right minus left and bottom
 * minus top, and no method keeps left at or below right, so callers use isEmpty to detect a
 * degenerate or inverted rectangle.
 */
package danger.ui;

public class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect() {
	}

	public Rect(Rect other) {
		this.top = other.top;
		this.bottom = other.bottom;
		this.left = other.left;
		this.right = other.right;
	}

	/**
	 * Anchors the rectangle at the origin, so Rect(240, 160) spans 0..240 by 0..160.
	 */
	public Rect(int right, int bottom) {
		this.left = 0;
		this.top = 0;
		this.right = right;
		this.bottom = bottom;
	}

	public Rect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Turns a size into outside edges: newXYWH(10, 20, 30, 40) gives (10,20)-(40,60).
	 */
	public static Rect newXYWH(int x, int y, int width, int height) {
		return new Rect(x, y, x + width, y + height);
	}

	public final void translate(int dx, int dy) {
		this.left += dx;
		this.right += dx;
		this.top += dy;
		this.bottom += dy;
	}

	public final void translate(Point point) {
		this.left += point.h;
		this.right += point.h;
		this.top += point.v;
		this.bottom += point.v;
	}

	/**
	 * Writes the shifted source into this rectangle and leaves the receiver's old coordinates
	 * unused; source may be this.
	 */
	public final void translate(Rect source, int dx, int dy) {
		this.left = source.left + dx;
		this.top = source.top + dy;
		this.right = source.right + dx;
		this.bottom = source.bottom + dy;
	}

	/**
	 * Grows this rectangle into the bounding box of both. Edges are compared directly with no
	 * emptiness check, so an empty other still widens the box when its edges lie outside.
	 */
	public final void union(Rect other) {
		if (other.left < this.left) {
			this.left = other.left;
		}

		if (other.right > this.right) {
			this.right = other.right;
		}

		if (other.top < this.top) {
			this.top = other.top;
		}

		if (other.bottom > this.bottom) {
			this.bottom = other.bottom;
		}

	}

	/**
	 * Clamps each edge of source to bounds and stores the result in this rectangle. When source
	 * lies wholly outside bounds the result comes out inverted, so check isEmpty afterwards.
	 * Example: source (0,0)-(50,50) with bounds (10,10)-(40,40) gives (10,10)-(40,40).
	 */
	public final Rect clip(Rect source, Rect bounds) {
		if (source.left < bounds.left) {
			this.left = bounds.left;
		} else {
			this.left = source.left;
		}

		if (source.right > bounds.right) {
			this.right = bounds.right;
		} else {
			this.right = source.right;
		}

		if (source.top < bounds.top) {
			this.top = bounds.top;
		} else {
			this.top = source.top;
		}

		if (source.bottom > bounds.bottom) {
			this.bottom = bounds.bottom;
		} else {
			this.bottom = source.bottom;
		}

		return this;
	}

	/**
	 * Clamps like clip, then subtracts dx and dy so the result is relative to (dx, dy). Example:
	 * source (5,5)-(30,30), bounds (10,10)-(40,40), dx = dy = 10 gives (0,0)-(20,20).
	 */
	public final Rect clipAdjust(Rect source, Rect bounds, int dx, int dy) {
		if (source.left < bounds.left) {
			this.left = bounds.left - dx;
		} else {
			this.left = source.left - dx;
		}

		if (source.right > bounds.right) {
			this.right = bounds.right - dx;
		} else {
			this.right = source.right - dx;
		}

		if (source.top < bounds.top) {
			this.top = bounds.top - dy;
		} else {
			this.top = source.top - dy;
		}

		if (source.bottom > bounds.bottom) {
			this.bottom = bounds.bottom - dy;
		} else {
			this.bottom = source.bottom - dy;
		}

		return this;
	}

	/**
	 * Keeps the size. right and bottom must be computed before left and top are overwritten.
	 * Example: (10,10)-(30,40) moved to (0,5) becomes (0,5)-(20,35).
	 */
	public final void setPosition(int left, int top) {
		this.right = this.right - this.left + left;
		this.left = left;
		this.bottom = this.bottom - this.top + top;
		this.top = top;
	}

	/**
	 * left and top stay fixed; only the outside edges move.
	 */
	public final void setSize(int width, int height) {
		this.bottom = this.top + height;
		this.right = this.left + width;
	}

	public final void setTo(Rect other) {
		this.setTo(other.left, other.top, other.right, other.bottom);
	}

	public final void setTo(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * A positive amount shrinks both sides and a negative one grows them, so the width changes by
	 * twice dx.
	 */
	public final void inset(int dx, int dy) {
		this.left += dx;
		this.right -= dx;
		this.top += dy;
		this.bottom -= dy;
	}

	public final void inset(int amount) {
		this.left += amount;
		this.right -= amount;
		this.top += amount;
		this.bottom -= amount;
	}

	public final int getWidth() {
		return this.right - this.left;
	}

	public final int getHeight() {
		return this.bottom - this.top;
	}

	/**
	 * A point on the right or bottom edge is outside: (0,0)-(10,10) contains (9,9) but not (10,5).
	 */
	public final boolean contains(int x, int y) {
		if (x >= this.left && x < this.right && y >= this.top && y < this.bottom) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean contains(Point point) {
		return this.contains(point.h, point.v);
	}

	/**
	 * Edges compare inclusively, so an identical rectangle counts as contained.
	 */
	public final boolean contains(Rect other) {
		if (other.left < this.left) {
			return false;
		} else if (other.top < this.top) {
			return false;
		} else if (other.right > this.right) {
			return false;
		} else if (other.bottom > this.bottom) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean intersects(Rect other) {
		return this.intersects(other.left, other.top, other.right, other.bottom);
	}

	/**
	 * Rectangles that only touch do not intersect: for (0,0)-(10,10) against (10,0)-(20,10), left
	 * >= otherRight returns false.
	 */
	public final boolean intersects(int otherLeft, int otherTop, int otherRight, int otherBottom) {
		if (this.top >= otherBottom) {
			return false;
		} else if (this.bottom <= otherTop) {
			return false;
		} else if (this.left >= otherRight) {
			return false;
		} else if (this.right <= otherLeft) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Takes the larger left and top and the smaller right and bottom. Each edge reads only the
	 * matching edge of both inputs, so result may be this or other. Example: (0,0)-(10,10) and
	 * (5,5)-(20,20) give (5,5)-(10,10).
	 */
	public final Rect intersection(Rect other, Rect result) {
		if (this.left > other.left) {
			result.left = this.left;
		} else {
			result.left = other.left;
		}

		if (this.top > other.top) {
			result.top = this.top;
		} else {
			result.top = other.top;
		}

		if (this.right < other.right) {
			result.right = this.right;
		} else {
			result.right = other.right;
		}

		if (this.bottom < other.bottom) {
			result.bottom = this.bottom;
		} else {
			result.bottom = other.bottom;
		}

		// When there is no overlap, every field is zeroed instead of leaving inverted edges.
		if (result.left >= result.right || result.top >= result.bottom) {
			result.left = result.top = result.right = result.bottom = 0;
		}

		return result;
	}

	public final boolean isEmpty() {
		if (this.left >= this.right) {
			return true;
		} else {
			return this.top >= this.bottom;
		}
	}

	/**
	 * Compares all four edges, so two empty rectangles at different coordinates are unequal.
	 */
	public final boolean equals(Rect other) {
		boolean equal = false;
		if (this.left == other.left && this.right == other.right && this.top == other.top && this.bottom == other.bottom) {
			equal = true;
		}

		return equal;
	}

	public String toString() {
		return new StringBuffer("<rect (").append(this.left).append(',').append(this.top).append(") -> (").append(this.right).append(',').append(this.bottom).append(")>").toString();
	}
}
