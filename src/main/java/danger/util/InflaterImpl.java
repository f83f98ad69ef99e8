/*
 * Declares the inflating operations that a platform supplies; UtilFactory.makeInflaterImpl creates
 * the instance, and nowrap selects raw data without the zlib header and checksum.
 */
package danger.util;

import java.util.zip.DataFormatException;

/**
 * interface that defines the inflater behind Decompressor
 */
abstract class InflaterImpl {
	/* Public methods */

	public abstract void setInput(byte[] buf, int off, int len);

	public abstract void setInput(byte[] buf);

	public abstract int getRemaining();

	public abstract boolean needsInput();

	public abstract boolean finished();

	/**
	 * Only the two inflate methods declare DataFormatException, so callers must handle it around
	 * each inflate call.
	 */
	public abstract int inflate(byte[] out, int outoff, int outlen)
			throws DataFormatException;

	public abstract int inflate(byte[] out) throws DataFormatException;

	public abstract int getTotalIn();

	public abstract int getTotalOut();

	public abstract void reset();

	public abstract void end();
}
