/*
 * Draws a rounded label box holding an optional icon and a title, and can host one button at its
 * right edge. The icon's y position (mIconY) is worked out from the stored alignment whenever the
 * size or icon changes, so paint only reads it. loseFocus saves the focused child and takeFocus
 * restores it. When nothing is saved, takeFocus picks the first or bottom child according to the
 * direction.
 */
package danger.ui;

public class IconLabel extends GroupBox
{
	static final int DEFAULT_HEIGHT = 18;
		
	public static final int ICON_ALIGNMENT_VERTICAL_CENTER = 0;
	public static final int ICON_ALIGNMENT_TOP = 1;
	public static final int ICON_ALIGNMENT_BOTTOM = 2;
	
	protected Bitmap 		mIcon;
	protected int			mIconY;
	protected int			mIconAlignment_Vertical;
	
	protected View			mSaveFocus;
	protected Button		mButton;
	protected PopupMenu		mMenu;
	
	/*
	* Draw label
	*/
	public void paint(Pen pen)
	{
		if (!isVisible())
			return;
		pen.push();
		
		Rect bounds = getBounds();
		
		int x = bounds.left;

		pen.setColor(mStyle.getColor(28));
		pen.fillRoundRect(x, bounds.top, bounds.right, bounds.bottom, 8, 8);
		x += 5;

		if (mIcon != null) {
			pen.drawBitmap(x, mIconY, mIcon);
			x += mIcon.getWidth() + 3;
		}
		
		String title = getTitle();
		if (title.length() != 0) {
			Font font = mStyle.getLabelFont(true);
			pen.setFont(font);
			pen.setColor(mStyle.getLabelColor(false));
			// The title never starts left of x=24. With no icon, x is 5 and becomes 24; with a
			// 16-pixel icon, 5+16+3 is already 24.
			if (x < 24) {
				x = 24;
			}
			pen.drawText(x, bounds.top + font.getAscent() + 3, title);
		}
		pen.pop();
		
		paintChildren(pen);
	}
	
	public void setSize(int w, int h)
	{
		super.setSize(w, h);
		// Re-applies the stored alignment so mIconY follows the new height.
		setIconVerticalAlignment(mIconAlignment_Vertical);
	}
	
	public void takeFocus(boolean direction)
	{
		super.takeFocus(direction);
		if (mSaveFocus == null) {
			View focus;
			if (direction) {
				focus = getFirstChild();
			}
			else {
				focus = getBottomChild();
			}
			setFocusedChild(focus, direction);
		}
		else {
			setFocusedChild(mSaveFocus, direction);
		}
	}
	
	public void loseFocus()
	{
		// Saved before clearing so the next takeFocus can return to this same child.
		mSaveFocus = getFocusedChild();
		if (mSaveFocus != null) {
			setFocusedChild(null, true);
		}
		super.loseFocus();
	}

    public boolean keepRectInView(View child, Rect r)
    {
    	if (isFocused()) {
    		View parent = getParent();
    		
    		if (parent != null) {
    			// Shifting r by this view's offset turns child-relative coordinates into the
    			// parent's, so the parent can scroll the whole chain.
    			int deltaX = getLeft();
    			int deltaY = getTop();
    			
    			r.translate(deltaX, deltaY);
    			return parent.keepRectInView(child, r);
    		}
    	}
    	return super.keepRectInView(child, r);
    }
    
    public boolean willFocusWithin(Rect area)
    {
    	// Only the vertical span is tested, with an 8-pixel margin: area, shrunk by 8 at top and
    	// bottom, must still overlap this view's rows.
    	int top = area.top + 8;
    	
    	if (top > getTop() + getHeight()) {
    		return false;
    	}
    	
    	int bottom = area.bottom - 8;
    	if (bottom < getTop()) {
    		return false;
    	}
    	
    	return true;
    }

	public void setIcon(Bitmap icon)
	{
		mIcon = icon;
		setIconVerticalAlignment(mIconAlignment_Vertical);
	}
	
	public Button addButton(String title)
	{
		mButton = new Button(title);
		// Right-aligns the button. Each call creates a new button and mButton keeps only the
		// latest one.
		mButton.setLeft(getWidth() - mButton.getWidth());
		addChild(mButton);
		mButton.show();

		int height = mButton.getHeight();
		if (getHeight() < height) {
			setHeight(height);
		}
		return mButton;
	}
	
	public Button getButton()
	{
		return mButton;
	}
	
	public void setIconVerticalAlignment(int value)
	{
		mIconAlignment_Vertical = value;
		if (mIcon != null) {
			switch (value) {
			case ICON_ALIGNMENT_TOP:
				mIconY = 2;
				break;
				
			case ICON_ALIGNMENT_BOTTOM:
				// For example, height 18 and a 12-pixel icon give y=4 here, and y=3 when centred.
				mIconY = getHeight() - mIcon.getHeight() - 2;
				break;
				
			default:
				mIconY = (getHeight() / 2) - (mIcon.getHeight() / 2);
				break;
			}
		}
		
		invalidate();
	}
	
	/**
	 * Creates an IconLabel with no associated bitmap.
	 */
	public IconLabel()
	{
		this(null, null);
	}
	
	/**
	 * Creates an IconLabel with the specified bitmap and title.
	 */
	public IconLabel(Bitmap bitmap, String title)
	{
		// Sets the size first so later alignment uses height 18. setSize runs alignment before the
		// icon exists, which only invalidates.
		setSize(222, DEFAULT_HEIGHT);
		setIcon(bitmap);
		setTitle(title);
		setIconVerticalAlignment(ICON_ALIGNMENT_VERTICAL_CENTER);
	}
}
