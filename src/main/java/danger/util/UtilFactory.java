package danger.util;

/**
 * this is an abstract base class that exposes package methods makeWhatever,
 * that return the object of that type that should be allocated for
 * the util package
 */
public abstract class UtilFactory {
	/* Instance Variables */

	/**
	 * the one installed factory for the platform
	 */
	private static UtilFactory sFactory;

	/* Factory-Makers */

	/**
	 * create appropriate implementation for Decompressor; nowrap means the
	 * data has no zlib header or checksum
	 */
	abstract InflaterImpl makeInflaterImpl(boolean nowrap);

	/**
	 * create appropriate implementation for Decompressor, expecting the zlib
	 * header and checksum
	 */
	InflaterImpl makeInflaterImpl() {
		return makeInflaterImpl(false);
	}

	/* Public Accessor */

	/**
	 * installs the factory for this platform; only the first call takes effect
	 */
	public static void installFactory(UtilFactory factory) {
		// Later calls are ignored without notice, so the first factory installed stays.
		if (sFactory == null)
			sFactory = factory;
	}

	static UtilFactory getFactory() {
		// Null until installFactory runs, so callers must not ask before a platform installs its
		// factory.
		return sFactory;
	}
}
