/*
 * Static helpers that set one view's left or top edge from another view's fields: centering within
 * a parent or window, stacking above, below, left or right with spacing, and aligning edges or
 * midpoints. They read mLeft, mTop, mWidth and mHeight directly and write through setPosition,
 * setLeft or setTop, so each result is in the coordinate space of the moved view's parent. Only
 * the two-argument alignLeft variants correct for views with different parents, through
 * getXOffset.
 */
package danger.ui;

/** A collection of positioning methods to make it easier to lay out
widgets on screen.
@see Container
@see View */
public class Layout 
{
	/** Horizontally centers based on ParentView */
public static final void centerHorizontal(View view, View parentView)
{
	int x;
	int w = parentView.getBounds().getWidth();
	// Integer division truncates; for a parent 200 wide and a view 50 wide, x = 100 - 25 = 75.
	x = w/2 - view.getWidth()/2;
	// When the parent is the view's window, x is already in window coordinates; otherwise the
	// parent's left edge is added, e.g. 75 + 10 = 85.
	if (parentView == view.mWindow) view.setLeft(x);
	else view.setLeft(x + parentView.mLeft);
}
/** Horizontally centers within the view's window; does nothing if the view has no window */
public static final void centerHorizontal(View view)
{
	if (view.mWindow == null) return;
	centerHorizontal(view, view.mWindow);
}
	/** Vertically centers based on ParentView */
public static final void centerVertical(View view, View parentView)
{
	int y;
	int h = parentView.getBounds().getHeight();
	// Same computation as centerHorizontal on the vertical axis, adding the parent's mTop unless
	// the parent is the view's window.
	y = h/2 - view.getHeight()/2;
	if (parentView == view.mWindow) view.setTop(y);
	else view.setTop(y + parentView.mTop);
}

	/** Vertically centers within the view's window; does nothing if the view has no window */
public static final void centerVertical(View view)
{
	if (view.mWindow == null) return;
	centerVertical(view, view.mWindow);
}

/** Positions "View" in center of current window. */
public static final void center(View view)
{
	centerHorizontal(view);
	centerVertical(view);
}

public static final void positionAbove(View view, View viewAbove, int spacing)
{
	// Places the view's bottom edge spacing pixels above viewAbove's top; viewAbove top 100,
	// spacing 4 and view height 20 give a top of 76.
	view.setPosition(view.mLeft, viewAbove.mTop - (spacing + view.mHeight));
}

public static final void positionAbove(View view, View viewAbove, int newX, int spacing)
{
	view.setPosition(newX, viewAbove.mTop - (spacing + view.mHeight));
}

public static final void positionBelow(View view, View viewBelow, int spacing)
{
	// The view's top goes spacing pixels under viewBelow's bottom; viewBelow top 10, height 30 and
	// spacing 5 give 45.
	view.setPosition(view.mLeft, viewBelow.mTop + viewBelow.mHeight + spacing);
}

public static final void positionBelow(View view, View viewBelow, int newX, int spacing)
{
	view.setPosition(newX, viewBelow.mTop + viewBelow.mHeight + spacing);
}

public static final void positionToLeft(View view, View parentView, int newY, int spacing)
{
	// The view's right edge ends spacing pixels left of parentView's left edge.
	view.setPosition(parentView.mLeft - (view.mWidth + spacing), newY);
}

public static final void positionToLeft(View view, View parentView, int spacing)
{
	// Only the left edge changes; the view keeps its current top.
	view.setLeft(parentView.mLeft - (view.mWidth + spacing));
}

public static final void positionToRight(View view, View parentView, int newY, int spacing)
{
	view.setPosition(parentView.mLeft + parentView.mWidth + spacing, newY);
}

public static final void positionToRight(View view, View parentView, int spacing)
{
	view.setLeft(parentView.mLeft + parentView.mWidth + spacing);
}

public static final void alignTop(View view, View targetView)
{
	view.setPosition(view.mLeft, targetView.mTop);
}

public static final void alignTopWithDiff(View view, View targetView, int diff)
{
	view.setPosition(view.mLeft, targetView.mTop + diff);
}

public static final void alignTop(View view, View targetView, int newX)
{
	view.setPosition(newX, targetView.mTop);
}

public static final void alignBottomWithDiff(View view, View targetView, int diff)
{
	// Matches bottom edges, then shifts by diff; target top 50, height 40 and view height 10 give
	// a top of 80 when diff is 0.
	view.setPosition(view.mLeft, targetView.mTop + targetView.mHeight - view.mHeight + diff);
}

public static final void alignBottom(View view, View targetView)
{
	alignBottomWithDiff(view, targetView, 0);
}

public static final void alignBottom(View view, View targetView, int newX)
{
	view.setPosition(newX, targetView.mTop + targetView.mHeight - view.mHeight);
}

/**
 * Returns the horizontal distance between the global origins of the two views' parents, or 0 when
 * either view has no parent or they share one. With the target's parent at global x 40 and the
 * view's at 10, 30 is added so both line up on screen.
 */
private static final int getXOffset(View view, View targetView)
{
	if (view.mParent == null || targetView.mParent == null || 
		view.mParent == targetView.mParent) 
		return 0;
	Point p1 = new Point(0,0);
	Point p2 = new Point(0,0);
	view.mParent.localToGlobal(p1);
	targetView.mParent.localToGlobal(p2);
	return p2.h - p1.h;
}

public static final void alignLeft(View view, View targetView)
{
	view.setPosition(getXOffset(view, targetView) + targetView.mLeft, view.mTop);
}

public static final void alignLeftWithDiff(View view, View targetView, int diff)
{
	view.setPosition(getXOffset(view, targetView) + targetView.mLeft + diff, view.mTop);
}

public static final void alignLeft(View view, View targetView, int newY)
{
	view.setPosition(targetView.mLeft, newY);
}

public static final void alignRightWithDiff(View view, View targetView, int diff)
{
	// Matches right edges: target left 20, width 100 and view width 30 give a left of 90, then
	// diff is added.
	view.setPosition(targetView.mLeft + targetView.getWidth() - view.mWidth + diff, view.mTop);
}

public static final void alignRight(View view, View targetView)
{
	alignRightWithDiff(view, targetView, 0);
}

public static final void alignRight(View view, View targetView, int newY)
{
	view.setPosition(targetView.mLeft + targetView.getWidth() - view.mWidth, newY);
}

public static final void alignVertical(View view, View targetView)
{
	// Averages targetView's bottom with its getTop() value to find its vertical middle, then
	// subtracts half the view's height; top 20, height 40 and view height 10 give (60 + 20) / 2 -
	// 5 = 35.
	int y = ((targetView.mTop + targetView.mHeight) + targetView.getTop())/2;
	y = y - view.mHeight/2;
	view.setPosition(view.mLeft, y);
}

public static final void alignHorizontal(View view, View targetView)
{
	// Horizontal middle of targetView minus half the view's width; left 10, width 60 and view
	// width 20 give (20 + 60) / 2 - 10 = 30.
	int x = ((targetView.mLeft*2 + targetView.mWidth))/2 - view.mWidth/2;
	view.setPosition(x, view.mTop);
}
}
