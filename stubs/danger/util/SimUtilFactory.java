package danger.util;

/**
 * The simulator's stand-in for the device firmware's util factory: its inflater is
 * java.util.zip.Inflater.
 */
public class SimUtilFactory extends UtilFactory {

	InflaterImpl makeInflaterImpl(boolean nowrap) {
		return new SimInflater(nowrap);
	}
}
