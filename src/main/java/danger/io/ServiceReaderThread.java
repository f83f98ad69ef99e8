package danger.io;

import danger.util.DEBUG;

/**
 * ServiceReaderThread
 *
 * Runs the service reader loop, restarting it if it throws.
 */
class ServiceReaderThread extends Thread {

	public ServiceReaderThread() {
		super("SrvcReader");
	}
	
	/**
	 * A normal return ends the thread. Any Throwable is logged and the reader loop is started
	 * again.
	 */
	public void run() {
		while (true) {
			try {
				Service.serviceReader();
				return;
			}
			catch (Throwable t) {
				DEBUG.p("Srvc: ReaderThread.run() caught '" + t.getMessage());
				t.printStackTrace();
			}
		}
	}
}
