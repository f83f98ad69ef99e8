package danger.ui;

/**
 * The scrolling content of a FolderEditor: its header view, its static list and its custom
 * list, stacked from top to bottom. The lists fit their height to their items, so the whole
 * content scrolls as one.
 */
class FoldersView extends ScrollView
{
	/**
	 * Replaces the content with the given views, any of which may be null. The custom list,
	 * the only one meant to take focus, gets the focus.
	 */
	void init(View header, ListView staticList, ListView customList)
	{
		int top;

		// Old children go first, so repeated init calls do not stack views.
		removeAllChildren();

		top = 0;
		if (header != null)
			top = addStacked(header, top);
		if (staticList != null)
		{
			// The width is set before autoResize, so the fitted height is the one for the view's
			// width.
			staticList.setWidth(getWidth());
			staticList.autoResize(true);
			top = addStacked(staticList, top);
		}
		if (customList != null)
		{
			customList.setWidth(getWidth());
			customList.autoResize(true);
			addStacked(customList, top);
			setFocusedChild(customList);
		}
	}

	/**
	 * Adds the view at the given top and returns the top of the next one.
	 */
	private final int addStacked(View view, int top)
	{
		view.setPosition(0, top);
		addChild(view);
		view.show();
		// A 20-pixel-high header at top 0 puts the next view at top 20.
		return top + view.getHeight();
	}
}
