package danger.ui;

/**
 A view that, once placed in the title bar, marks the title bar dirty
 instead of invalidating itself.
 */

class StatusView extends View {
	private boolean inTitlebar;

	void setInTitleBar()
	{
		inTitlebar = true;
	}

	public void invalidate()
	{
		// In the title bar, a repaint is requested by marking the title bar dirty, not by
		// invalidating this view.
		if (inTitlebar) {
			TitleBar.setDirty();
		} else
			super.invalidate();
	}
}
