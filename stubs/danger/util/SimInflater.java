/*
 * Every method passes straight through to the one java.util.zip.Inflater made in the constructor,
 * so it behaves as that class does.
 */
package danger.util;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The simulator's stand-in for the firmware's inflater, over java.util.zip.Inflater; nowrap
 * means raw deflate data without the zlib header and checksum.
 */
class SimInflater extends InflaterImpl {

	SimInflater(boolean nowrap) {
		mInflater = new Inflater(nowrap);
	}

	public void setInput(byte[] buf, int off, int len) {
		mInflater.setInput(buf, off, len);
	}

	public void setInput(byte[] buf) {
		mInflater.setInput(buf);
	}

	public int getRemaining() {
		return mInflater.getRemaining();
	}

	public boolean needsInput() {
		return mInflater.needsInput();
	}

	public boolean finished() {
		return mInflater.finished();
	}

	public int inflate(byte[] out, int outoff, int outlen)
			throws DataFormatException {
		return mInflater.inflate(out, outoff, outlen);
	}

	public int inflate(byte[] out) throws DataFormatException {
		return mInflater.inflate(out);
	}

	public int getTotalIn() {
		return mInflater.getTotalIn();
	}

	public int getTotalOut() {
		return mInflater.getTotalOut();
	}

	public void reset() {
		mInflater.reset();
	}

	public void end() {
		mInflater.end();
	}

	private Inflater mInflater;
}
