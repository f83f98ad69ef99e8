/*
 * A rectangular view that carries a frame color and two flags, framed and filled. The fill color
 * is kept as the view's own background color, so it has no field of its own. Defaults come from
 * the view style.
 */
package danger.ui;

/**
 * The <code>Geometry</code> view is a rectangular
 * view with definable <code>stroke</code> and <code>fill</code>
 * colors.
 */
public class Geometry extends View
{
    private int mFrameColor;
    boolean mFramed;
    boolean mFilled;

public void setFillColor(int newColor)
{
    setBackgroundColor(newColor);
}

public int getFillColor()
{
    return getBackgroundColor();
}

public void setFrameColor(int newColor)
{
    mFrameColor = newColor;
}

public int getFrameColor()
{
    return mFrameColor;
}

public void setFramed(boolean framed)
{
    mFramed = framed;
}

public boolean isFramed()
{
    return mFramed;
}

public void setFilled(boolean filled)
{
    mFilled = filled;
}

public boolean isFilled()
{
    return mFilled;
}

public Geometry()
{
    // Both colors start from the style's non-highlighted values, and both flags start true.
    setFrameColor(mStyle.getFrameColor(false));
    setFillColor(mStyle.getBackgroundColor(false));
    mFramed = true;
    mFilled = true;
}

}
