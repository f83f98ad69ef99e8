/*
 * Runs Service.serviceWriter on its own named thread, calling it again after any Throwable and
 * stopping once it returns normally.
 */
package danger.io;

import danger.util.DEBUG;

class ServiceWriterThread extends Thread {

	public ServiceWriterThread() {
		super("SrvcWriter");
	}

	public void run() {
		while (true) {
			try {
				Service.serviceWriter();
				return;
			} 
			catch (Throwable t) {
				DEBUG.p("Srvc: WriterThread.run() caught '" + t.getMessage());
				t.printStackTrace();
			}
		}
	}
}
