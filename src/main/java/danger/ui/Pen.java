/*
 * An abstract drawing surface. Subclasses supply the primitives for shapes, text, bitmaps, colour,
 * clipping and copying state. The concrete helpers turn Rects, Points, arrays and colour
 * components into calls on those primitives. push and pop save and restore pen state on a stack of
 * pens linked through statestack. Popped pens are recycled through a second list linked through
 * freelist, so later pushes avoid cloning.
 */
package danger.ui;

public abstract class Pen
{
	private Pen freelist;
	private Pen statestack;

	public abstract void drawPoint(int x, int y);

	public abstract void drawLine(int x1, int y1, int x2, int y2);

	public abstract void drawRect(int left, int top, int right, int bottom);

	public abstract void fillRect(int left, int top, int right, int bottom);

	public abstract void drawOval(int left, int top, int right, int bottom);

	public abstract void fillOval(int left, int top, int right, int bottom);

	public abstract int drawChar(int x, int y, char c);

	public abstract int drawText(int x, int y, String s);

	public int drawText(int x, int y, String s, int offset, int length)
	{
		// The end index is offset + length, so offset 2 and length 3 draw characters 2 to 4.
		return drawText(x, y, s.substring(offset, offset + length));
	}

	public int drawText(int x, int y, byte bytes[], int offset, int length)
	{
		// The bytes are decoded with the platform's default charset.
		return drawText(x, y, new String(bytes, offset, length));
	}

	public int drawText(int x, int y, char chars[], int offset, int length)
	{
		return drawText(x, y, new String(chars, offset, length));
	}

	public abstract void drawBitmap(int x, int y, Bitmap bitmap);

	public abstract void drawBitmap(int x, int y, Bitmap bitmap, int left, int top, int right, int bottom);

	public void drawBitmap(int x, int y, Bitmap bitmap, Rect rect)
	{
		drawBitmap(x, y, bitmap, rect.left, rect.top, rect.right, rect.bottom);
	}

	public abstract void drawBitmap(int x, int y, Bitmap bitmap, boolean invert);

	public abstract void drawBitmap(int x, int y, Bitmap bitmap, int transparent, Bitmap bitmap2, int transparent2);

	public abstract void drawRoundRect(int left, int top, int right, int bottom, int radiusX, int radiusY);

	public abstract void fillRoundRect(int left, int top, int right, int bottom, int radiusX, int radiusY);

	public void drawRect(Rect rect)
	{
		drawRect(rect.left, rect.top, rect.right, rect.bottom);
	}

	public void drawPoint(Point point)
	{
		drawPoint(point.h, point.v);
	}

	public void fillRect(Rect rect)
	{
		fillRect(rect.left, rect.top, rect.right, rect.bottom);
	}

	public void drawOval(Rect rect)
	{
		drawOval(rect.left, rect.top, rect.right, rect.bottom);
	}

	public void fillOval(Rect rect)
	{
		fillOval(rect.left, rect.top, rect.right, rect.bottom);
	}

	public void drawRoundRect(Rect rect, int radiusX, int radiusY)
	{
		drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, radiusX, radiusY);
	}

	public void fillRoundRect(Rect rect, int radiusX, int radiusY)
	{
		fillRoundRect(rect.left, rect.top, rect.right, rect.bottom, radiusX, radiusY);
	}

	public abstract void drawPoly(int xs[], int ys[]);

	public abstract void fillPoly(int xs[], int ys[]);

	public abstract void offset(int dx, int dy);

	public abstract Rect getClipGlobal();

	public abstract Rect getClip();

	public abstract void setColorAlpha(int argb);

	public void setColor(int rgb)
	{
		// The top byte is forced to 0xff, so the colour is fully opaque.
		setColorAlpha(rgb | 0xff000000);
	}

	public void setColor(int red, int green, int blue)
	{
		// Each component is masked to 8 bits and packed as 0xAARRGGBB: (255, 128, 0) becomes
		// 0xFFFF8000.
		setColor(0xff000000 | (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff);
	}

	public void setColor(int red, int green, int blue, int alpha)
	{
		setColor((alpha & 0xff) << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff);
	}

	public void setColor(Color color)
	{
		setColor(color.toPacked());
	}

	public abstract int getColor();

	public abstract void setTextOutlineColor(int color);

	public void setTextOutlineColor(int red, int green, int blue)
	{
		setTextOutlineColor(0xff000000 | (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff);
	}

	public void setTextOutlineColor(Color color)
	{
		setTextOutlineColor(color.toPacked());
	}

	public abstract int getTextOutlineColor();

	public abstract void setFont(Font font);

	public abstract Font getFont();

	public abstract void setSize(int width, int height);

	public abstract void setClipGlobal(int left, int top, int right, int bottom);

	public boolean isClipEmpty()
	{
		// The default reports a non-empty clip; subclasses may override it.
		return false;
	}

	public void setClip(int left, int top, int right, int bottom)
	{
		// The arguments are relative to the pen's origin and are shifted by getLeft and getTop
		// into global coordinates.
		int originX = getLeft();
		int originY = getTop();
		setClipGlobal(left + originX, top + originY, right + originX, bottom + originY);
	}

	protected abstract int getTop();

	protected abstract int getLeft();

	public abstract Pen clonePen();

	public abstract void getVisibleRect(Rect rect);

	public abstract int getVisibleTop();

	public abstract int getVisibleBottom();

	protected abstract void copy(Pen pen);

	/**
	 * Saves the current state as the new top of statestack. A pen from freelist is reused and
	 * given this pen's state; when freelist is empty, a fresh clone is made.
	 */
	public void push()
	{
		Pen pen;
		if(freelist == null)
		{
			pen = clonePen();
			pen.freelist = null;
		} else
		{
			pen = freelist;
			pen.copy(this);
			freelist = pen.freelist;
			pen.freelist = null;
		}
		pen.statestack = statestack;
		statestack = pen;
	}

	/**
	 * Restores the top saved state into this pen and moves that saved pen onto freelist. Popping
	 * an empty stack raises UIException.
	 */
	public void pop()
	{
		try
		{
			Pen pen = statestack;
			copy(pen);
			statestack = pen.statestack;
			pen.statestack = null;
			pen.freelist = freelist;
			freelist = pen;
		}
		catch(NullPointerException e)
		{
			throw new UIException("Pen.Pop(): empty statestack");
		}
	}

	public int maxStack()
	{
		// Counts the saved pens waiting on freelist for reuse. For example, push, push, pop, pop
		// gives 2.
		int count = 0;
		for(Pen pen = freelist; pen != null; pen = pen.freelist)
			count++;

		return count;
	}

	public void popAll()
	{
		Pen pen = null;
		// Walks to the bottom of the stack and restores the oldest saved state, the one from
		// before the first push. The unlinked pens are not added to freelist.
		for(; statestack != null; statestack = pen.statestack)
			pen = statestack;

		statestack = null;
		if(pen != null)
			copy(pen);
	}
}
