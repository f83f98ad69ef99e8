package danger.system;

/** 
  * This class is basically just a wrapper of native code that
  * lets you read the logs.
  */
public
class Log {
    /** The most recent system log */
    public static final int SYS_LOG		= 0;
    /** The log preceding the current system log. */
    public static final int PREV_SYS_LOG	= 1;
    /**
     * Log selector passed to select() or the constructor, alongside SYS_LOG and PREV_SYS_LOG.
     */
    public static final int NET_LOG		= 121479;

    private int mCookie;
    private int mWhich;

    /** Select which log to operate on. */
    public
    void select (int which) {
	// The previous log must be closed before the cookie is cleared, or the native side loses its
	// handle; the cookie is reset so open() starts fresh on the new log.
	close();
	mCookie = 0;
	mWhich = which;
	open();
    }

    /** Reads from the selected log into the buffer. */
    public native int read (byte[] buffer);

    /** Reads the tail of the selected log into the buffer. */
    public native int tail (byte[] buffer, int size);

    private final native void open();
    private final native void close();

    /** Create defaulting to the system log. */
    public Log () { select(SYS_LOG); }

    /** Pass one of the X_LOGs. */
    public Log (int which) {
	select(which);
    }

}
