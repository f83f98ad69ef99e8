/*
 * Records a category/message event together with the time it was made. log builds one, hands it to
 * Service.send and prints a timestamped line to the debug log. As a Storable it writes the time as
 * an int from getUnixTimeGMT, then both strings. readFromStream reads them back in that order and
 * accepts only version 1, which matches getClassVersion.
 */
package danger.internal;

import danger.io.ObjectFormatException;
import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Service;
import danger.io.Storable;
import danger.util.DEBUG;

import java.io.IOException;

/* Sends a category/message event to the service and prints it to the debug log */
public class ServiceEventLogger implements Storable {
	Date mDate = new Date();
	String mCategory;
	String mMessage;
	
	public static void log(String category, String msg) {
		ServiceEventLogger logger = new ServiceEventLogger(category, msg);
		Service.send(logger);	
		DEBUG.p("ServiceEventLog: [" + logger.mDate.getShortDateString() + ' ' + logger.mDate.getTimeString() + "] [" + logger.mCategory + "] " + logger.mMessage);
	}

	public void writeToStream(ObjectOutputStream os) throws IOException {
		os.writeInt(mDate.getUnixTimeGMT());
		os.writeString(mCategory);
		os.writeString(mMessage);
	}
	
	public void readFromStream(ObjectInputStream is, int version) throws IOException, ObjectFormatException {
		if (version == 1) {
			mDate = new Date(is.readInt());
			mCategory = is.readString();
			mMessage  = is.readString();
		} else throw new ObjectFormatException("unsupported version");
	}

	public int getClassID() {
		return 57;
	}

	public int getClassVersion() {
		return 1;
	}
	
	private ServiceEventLogger(String category, String msg) {
		// Nulls are replaced by empty strings before they reach writeString or the log line.
		mCategory = (category != null) ? category : "";
		mMessage = (msg != null) ? msg: "";
	}
}
