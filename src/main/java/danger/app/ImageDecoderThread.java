package danger.app;

import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.ui.Bitmap;
import danger.ui.ImageCodec;
import danger.util.DEBUG;

import java.util.Vector;

/**
 * Decodes photo bitmaps on one background thread. Queued events carry a PhotoRecord, and the
 * decode result is sent back to each event's target.
 */
class ImageDecoderThread extends Listener implements Runnable, BitmapIDs {
	/**
	 * queueDecodeTask
	 *
	 * add a new decoding task to the queue. do not duplicate tasks. therefore,
	 * if this task is already in mTasks, promote it to top of the list.
	 *
	 * @param ev (Event)
	 * @return void
	 */
	public void queueDecodeTask(Event ev) {
		// The queue and the running flag change only under this lock. This keeps run()'s decision
		// to exit consistent with new tasks being added.
		synchronized (mTasks) {
			
			// see if this task is already in our decode queue
			PhotoRecord record = (PhotoRecord) ev.argument;
			int uid = record.getUid();
			int size = mTasks.size();
			
			boolean found = false;
			for (int i = 0;  i < size; i++) {
				Event tmp_ev = (Event) mTasks.elementAt(i);
				PhotoRecord tmp = (PhotoRecord) tmp_ev.argument;
				// A task with the same uid is moved to the front instead of being queued twice, so
				// the most recently requested photo is decoded next.
				if (tmp.getUid() == uid) {
					mTasks.removeElementAt(i);
					mTasks.insertElementAt(tmp_ev, 0);
					found = true;
				}
			}
			
			if (!found) {	
				mTasks.addElement(ev);
			}
			
			// The flag is set while still holding the lock, so concurrent callers cannot both
			// start a thread.
			if (mThreadRunning == false) {
				// create only 1 thread
				Thread t = new Thread(this, "PhotoRecord.ImageDecoderThread");
				t.start();
				mThreadRunning = true;
			}
		}
	}

	/**
	 * decodeBitmap
	 * 
	 * Decode a JPEG image, or load a system bitmap, to a Bitmap object
	 * 
	 * @param type (int) raw image type
	 * @param data ( byte []) raw image data
	 * 
	 * @return Bitmap
	 */
	public Bitmap decodeBitmap(int type, byte[] data) {
		// Returns null for any type other than 2 or 3, and for any failure while decoding.
		Bitmap bmap = null;

		try {
			switch (type) {
			case 2:
				bmap = ImageCodec.decodeJPEG(data);
				break;
			case 3:
				bmap = Bitmaps.get(ID_PHOTO_TEST_DATA2); // system bitmap
				break;
			default:
				// unknown type: leave undecoded
				bmap = null;
			}
		} catch (Throwable t) {
			// on any problem leave the bitmap undecoded
			bmap = null;
			DEBUG.p("PhotoRecord.ImageDecoderThread.DecodeBitmap caught exception: " + t);
			t.printStackTrace();
		}

		return bmap;
	}

	/**
	 * run
	 *
	 * Thread routine that loops through all queued decoding tasks. halts when
	 * all tasks completed.
	 *
	 * @return nothing
	 */
	public void run() {
		try {
			while (true) {
				Event ev = null;

				// Only the dequeue happens under the lock. Decoding runs outside it, so callers
				// can keep queueing meanwhile.
				synchronized (mTasks) {
					if (mTasks.size() < 1) {
						// The flag is cleared under the lock, so the next queueDecodeTask starts a
						// fresh thread.
						mThreadRunning = false;
						break;
					}
					ev = (Event) mTasks.elementAt(0);
					mTasks.removeElementAt(0);
				}

				PhotoRecord record = (PhotoRecord) ev.argument;
				int type = record.getRawBitmapDataType();
				byte[] data = record.getRawBitmapData();
				
				Bitmap bitmap = decodeBitmap(type, data);
				
				// The record is updated before the event is sent, so receivers see the decoded
				// bitmap, or null on failure.
				record.setDecodedBitmap(bitmap);

				// send notification to subscribing views
				Listener target = ev.target;
				target.sendEvent(new Event(target, Event.EVENT_PHOTO_GALLERY_UPDATED, 6, 0, record));
			}
		} catch (Exception ex) {
			DEBUG.p("PhotoRecord.ImageDecoderThread.run() caught exception: " + ex);
			ex.printStackTrace();
			synchronized (mTasks) {
				mThreadRunning = false;
			}
		}
	}

	/**
	 * ImageDecoderThread
	 *
	 * Default constructor. Note that the dispatcher is inherited from our parent
	 * class, Listener.
	 */
	public ImageDecoderThread() {
		mTasks = new Vector();
	}

	/**
	 * Queued decode events
	 */
	private static Vector mTasks;

	/**
	 * Thread is running
	 */
	private boolean mThreadRunning = false;
}
