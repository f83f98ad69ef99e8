/*
 * Forwards every decompression call (feeding input, inflating, the input/output counters, reset
 * and end) to one InflaterImpl that the constructor obtains from UtilFactory, so callers keep this
 * fixed API while the factory picks the implementation.
 */
package danger.util;

import java.util.zip.DataFormatException;

public class Decompressor {

	/**
	 * Set only in the constructors and never reassigned; every method depends on it being
	 * non-null.
	 */
	InflaterImpl mInflaterImpl;

	public void setInput(byte[] buf, int off, int len) {
		mInflaterImpl.setInput(buf, off, len);
	}

	public void setInput(byte[] buf) {
		mInflaterImpl.setInput(buf);
	}

	public int getRemaining() {
		return mInflaterImpl.getRemaining();
	}

	public boolean needsInput() {
		return mInflaterImpl.needsInput();
	}

	public boolean finished() {
		return mInflaterImpl.finished();
	}

	public int inflate(byte[] out, int outoff, int outlen)
			throws DataFormatException {
		return mInflaterImpl.inflate(out, outoff, outlen);
	}

	public int inflate(byte[] out) throws DataFormatException {
		return mInflaterImpl.inflate(out);
	}

	public int getTotalIn() {
		return mInflaterImpl.getTotalIn();
	}

	public int getTotalOut() {
		return mInflaterImpl.getTotalOut();
	}

	public void reset() {
		mInflaterImpl.reset();
	}

	public void end() {
		mInflaterImpl.end();
	}

	/**
	 * The nowrap flag is passed to the factory unchanged; the no-argument constructor uses the
	 * factory's other overload.
	 */
	public Decompressor(boolean nowrap) {
		mInflaterImpl = UtilFactory.getFactory().makeInflaterImpl(nowrap);
	}

	public Decompressor() {
		mInflaterImpl = UtilFactory.getFactory().makeInflaterImpl();
	}
}
