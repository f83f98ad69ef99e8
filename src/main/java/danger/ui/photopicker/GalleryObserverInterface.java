/*
 * Observer callback through which gallery data changes reach views such as PhotoBrowserView.
 */
package danger.ui.photopicker;

import danger.app.Event;

public interface GalleryObserverInterface {
	public void refreshDataView(Event event);
}
