package danger.ui;

/**
 * Drawing surface with a stack of saved states; push and pop reuse saved Pen objects through a
 * free list to avoid new allocations.
 */
public abstract class Pen
{
	private Pen freelist;
	private Pen statestack;

	public abstract void drawPoint(int i, int j);

	public abstract void drawLine(int i, int j, int k, int l);

	public abstract void drawRect(int i, int j, int k, int l);

	public abstract void fillRect(int i, int j, int k, int l);

	public abstract void drawOval(int i, int j, int k, int l);

	public abstract void fillOval(int i, int j, int k, int l);

	public abstract int drawChar(int i, int j, char c);

	public abstract int drawText(int i, int j, String s);

	public int drawText(int i, int j, String s, int k, int l)
	{
		return drawText(i, j, s.substring(k, k + l));
	}

	public int drawText(int i, int j, byte abyte0[], int k, int l)
	{
		return drawText(i, j, new String(abyte0, k, l));
	}

	public int drawText(int i, int j, char ac[], int k, int l)
	{
		return drawText(i, j, new String(ac, k, l));
	}

	public abstract void drawBitmap(int i, int j, Bitmap bitmap);

	public abstract void drawBitmap(int i, int j, Bitmap bitmap, int k, int l, int i1, int j1);

	public void drawBitmap(int i, int j, Bitmap bitmap, Rect rect)
	{
		drawBitmap(i, j, bitmap, rect.left, rect.top, rect.right, rect.bottom);
	}

	public abstract void drawBitmap(int i, int j, Bitmap bitmap, boolean flag);

	public abstract void drawBitmap(int i, int j, Bitmap bitmap, int k, Bitmap bitmap1, int l);

	public abstract void drawRoundRect(int i, int j, int k, int l, int i1, int j1);

	public abstract void fillRoundRect(int i, int j, int k, int l, int i1, int j1);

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

	public void drawRoundRect(Rect rect, int i, int j)
	{
		drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, i, j);
	}

	public void fillRoundRect(Rect rect, int i, int j)
	{
		fillRoundRect(rect.left, rect.top, rect.right, rect.bottom, i, j);
	}

	public abstract void drawPoly(int ai[], int ai1[]);

	public abstract void fillPoly(int ai[], int ai1[]);

	public abstract void offset(int i, int j);

	public abstract Rect getClipGlobal();

	public abstract Rect getClip();

	public abstract void setColorAlpha(int i);

	public void setColor(int i)
	{
		// Colours without alpha are made fully opaque.
		setColorAlpha(i | 0xff000000);
	}

	public void setColor(int i, int j, int k)
	{
		setColor(0xff000000 | (i & 0xff) << 16 | (j & 0xff) << 8 | k & 0xff);
	}

	public void setColor(int i, int j, int k, int l)
	{
		// The fourth argument is alpha and goes in the top byte; setColor(int) then forces the top
		// byte to 0xff, so it has no effect.
		setColor((l & 0xff) << 24 | (i & 0xff) << 16 | (j & 0xff) << 8 | k & 0xff);
	}

	public void setColor(Color color)
	{
		setColor(color.toPacked());
	}

	public abstract int getColor();

	public abstract void setTextOutlineColor(int i);

	public void setTextOutlineColor(int i, int j, int k)
	{
		setTextOutlineColor(0xff000000 | (i & 0xff) << 16 | (j & 0xff) << 8 | k & 0xff);
	}

	public void setTextOutlineColor(Color color)
	{
		setTextOutlineColor(color.toPacked());
	}

	public abstract int getTextOutlineColor();

	public abstract void setFont(Font font);

	public abstract Font getFont();

	public abstract void setSize(int i, int j);

	public abstract void setClipGlobal(int i, int j, int k, int l);

	public boolean isClipEmpty()
	{
		return false;
	}

	/**
	 * Converts local clip coordinates to global by adding this pen's left and top.
	 */
	public void setClip(int i, int j, int k, int l)
	{
		int i1 = getLeft();
		int j1 = getTop();
		setClipGlobal(i + i1, j + j1, k + i1, l + j1);
	}

	protected abstract int getTop();

	protected abstract int getLeft();

	public abstract Pen clonePen();

	public abstract void getVisibleRect(Rect rect);

	public abstract int getVisibleTop();

	public abstract int getVisibleBottom();

	protected abstract void copy(Pen pen);

	public void push()
	{
		Pen pen;
		if(freelist == null)
		{
			pen = clonePen();
			// A fresh clone must not share this pen's free list.
			pen.freelist = null;
		} else
		{
			pen = freelist;
			// A reused saved pen is overwritten with the current state before it is unlinked.
			pen.copy(this);
			freelist = pen.freelist;
			pen.freelist = null;
		}
		pen.statestack = statestack;
		statestack = pen;
	}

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
		catch(NullPointerException nullpointerexception)
		{
			// pop with nothing pushed throws UIException instead of a NullPointerException.
			throw new UIException("Pen.Pop(): empty statestack");
		}
	}

	/**
	 * Counts pens waiting for reuse, not the current stack depth.
	 */
	public int maxStack()
	{
		int i = 0;
		for(Pen pen = freelist; pen != null; pen = pen.freelist)
			i++;

		return i;
	}

	public void popAll()
	{
		Pen pen = null;
		// Walks to the bottom entry, the state from the first push, and restores it. Those saved
		// pens are not moved to the free list.
		for(; statestack != null; statestack = pen.statestack)
			pen = statestack;

		statestack = null;
		if(pen != null)
			copy(pen);
	}
}
