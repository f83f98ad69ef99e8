/*
 * Paints a filled and framed rounded rectangle behind its children, using the style's frame and
 * background colors by default. The arc starts at 5 by 5 and the frame pen at 1 pixel; the setters
 * take effect at the next paint.
 */
package danger.ui;

public class RoundRectContainer
		extends Container {
	protected int m_arcWidth;
	protected int m_arcHeight;
	protected int m_frameColor;
	protected int m_fillColor;
	protected int m_framePenSize;

	public void setFrameColor(int frameColor) {
		this.m_frameColor = frameColor;
	}

	public void setFillColor(int fillColor) {
		this.m_fillColor = fillColor;
	}

	public void setFramePenSize(int framePenSize) {
		this.m_framePenSize = framePenSize;
	}

	public void setArc(int arcWidth, int arcHeight) {
		this.m_arcWidth = arcWidth;
		this.m_arcHeight = arcHeight;
	}

	/**
	 * Pulls the outside edges in by the pen size less one, so a thick frame stays inside the
	 * bounds: with pen 3, a right edge of 100 becomes 98. This mutates the passed rect, and the
	 * pen is reset to 1 by 1 afterwards.
	 */
	protected void drawBackground(Pen pen, Rect rect) {
		rect.bottom -= this.m_framePenSize;
		rect.right -= this.m_framePenSize;
		pen.setSize(this.m_framePenSize, this.m_framePenSize);
		++rect.bottom;
		++rect.right;
		pen.setColor(this.m_fillColor);
		pen.fillRoundRect(rect, this.m_arcWidth, this.m_arcHeight);
		pen.setColor(this.m_frameColor);
		pen.drawRoundRect(rect, this.m_arcWidth, this.m_arcHeight);
		pen.setSize(1, 1);
	}

	public void paint(Pen pen) {
		if (this.isVisible()) {
			Rect bounds = this.getBounds();
			// The clear is skipped when bit 16 of mState is set; the background is still painted.
			if ((this.mState & 16) == 0) {
				this.clear(pen);
			}

			this.drawBackground(pen, bounds);
			this.paintChildren(pen);
		}
	}

	private final void initFields() {
		this.m_arcWidth = 5;
		this.m_arcHeight = 5;
		this.m_framePenSize = 1;
	}

	public RoundRectContainer() {
		this.initFields();
		this.setFrameColor(this.mStyle.getFrameColor(false));
		this.setFillColor(this.mStyle.getBackgroundColor(false));
	}
}
