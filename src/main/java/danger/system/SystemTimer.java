package danger.system;

/**
 * A class to simplify control flow involving multiple time deltas
**/
public class SystemTimer {
    /**
     * Hardware.getSystemTime is a signed int of milliseconds that can overflow to negative values.
     * mTimeoutWrapped marks a timeout that lies past that overflow.
     */
    static final boolean _DEBUG = false;

    /**
     * Set the current timeout to be @param millis milliseconds from "now"
     * @param millis interval for the timer to expire
    **/
    public void setTimeout(int millis) {
        mLastSystemTime = Hardware.getSystemTime();
        // With a system time of 2147483000 and 1000 ms, the sum overflows to -2147483296, so the
        // timer is marked as wrapped.
        mTimeout = mLastSystemTime + millis;

        /* Check for wrapping: the timeout lies past the point where
         * the signed system time overflows to negative values. */

        mTimeoutWrapped = (mTimeout < mLastSystemTime && mTimeout < 0 && mLastSystemTime > 0);
    }

    /**
     * Set the current timeout to be @param millis milliseconds from the
     * beginning of machine uptime. (i.e. System Time == 0)
     * @param millis absolute system time at which the timer expires
    **/
    public void setAbsoluteTimeout(int millis)
    {
        mLastSystemTime = Hardware.getSystemTime();

        mTimeout = millis;
        // A negative absolute time while the clock is still positive is taken as lying past the
        // overflow.
        mTimeoutWrapped = (mTimeout < mLastSystemTime && mTimeout < 0 && mLastSystemTime > 0);
    }

    /**
     * Update the current timeout to be @param millis milliseconds from "now",
     * but only if that exceeds the current timeout
     * @param millis interval for the timer to expire
    **/
    public boolean setTimeoutIfGreater(int millis) {
        mLastSystemTime = Hardware.getSystemTime();
        int newTimeout  = mLastSystemTime + millis;

        // A smaller value is rejected, except when it is negative only because it overflowed past
        // a positive, unwrapped timeout. That value is actually later.
        if (newTimeout <= mTimeout
                && (mTimeoutWrapped || newTimeout >= 0 || mTimeout <= 0)) {
            return false;
        }
        
        /*
         * If we're currently wrapped and the new timeout is before
         * we wrap again, don't take it
         */
        if (mTimeoutWrapped && newTimeout > 0) {
            return false;
        } else if (!mTimeoutWrapped && newTimeout < 0 && mTimeout > 0) {
            /*
             * If we're not wrapped but the new timeout will wrap and
             * the previous timeout did not wrap, take it but set the 
             * wrapped flag.
             */
            mTimeoutWrapped = true;
        }
        mTimeout = newTimeout;
        return true;
    }


    /**
     * See if the timeout has passed yet
     *
     * @returns true iff the timeout has passed
    **/
    public boolean hasExpired() {
        boolean b = false;

        int now = Hardware.getSystemTime();

        // A wrapped timeout cannot expire until the clock itself has gone negative. At that point
        // both values share one range again, and the flag is cleared.
        if (mTimeoutWrapped) {
            if (now < 0) {
                /* unwrapped  */
                mTimeoutWrapped = false;
                if (mTimeout < now) {
                    b = true;
                }
            }
        } else {
            /* check if wrapped */
            if (now < 0 && mLastSystemTime > 0) {
                b = true;
            } else  if (mTimeout <= now) {
                b = true;
            }
        }

        // Recorded on every call, so an overflow can be seen by comparing it with the next
        // reading.
        mLastSystemTime = now;

        return b;
    }

    /**
     * Get the number of milliseconds before the timer expires.  If the
     * timer has expired, returns 0.
     *
     * @returns number of milliseconds before the timer expires
    **/
    public int timeToExpiration() {
        int res = 0;

        int now = Hardware.getSystemTime();

        if (mTimeoutWrapped) {
            if (now < 0) {
                /* unwrapped  */
                mTimeoutWrapped = false;
                mLastSystemTime = now;
                res = mTimeout - now;
            } else {
                // The distance to Integer.MAX_VALUE plus the distance from Integer.MIN_VALUE to
                // the timeout. With now 2147483547 and timeout -2147483598, this gives 100 + 50 =
                // 150.
                res = Integer.MAX_VALUE - now + (mTimeout - Integer.MIN_VALUE);
            }
        } else {
            if (now < 0 && mLastSystemTime > 0) {
                res = 0; /* already wrapped */
            } else {
                res = mTimeout - now;
            }
        }

        // A past timeout always yields 0, never a negative value.
        if (res < 0) {
            res = 0;
        }

        return res;
    }

    /**
     * Compare the expiration time with another timer
     * @param o The other timer
     *
     *   @return -1 if this expires before o
     *            1 if this expires after o
     *            0 if both have the same expiration time
    **/
    public int	compareTo(SystemTimer  o)
    {
        int res = 0;

        // A wrapped timer counts as later than any unwrapped one. Otherwise the raw values are
        // compared. The inactive flag plays no part.
        if (mTimeoutWrapped && !o.mTimeoutWrapped) {
            res = 1;
        } else if (!mTimeoutWrapped && o.mTimeoutWrapped) {
            res = -1;
        } else {
            if (mTimeout < o.mTimeout) {
                res = -1;
            } else if (mTimeout > o.mTimeout) {
                res = 1;
            }
        }


        return res;
    }

    /**
     * Mark this timer as inactive or active.
    **/
    public void setInactive(boolean yesno) {
        // This is only a stored flag; none of the timing methods consult it.
        mInActive = yesno;
    }

    /**
     * Check to see if this timer is marked as inactive
     * @returns true iff this is an inactive timer
    **/
    public boolean isInactive() {
        return  mInActive;
    }

    /**
     * Create an un-initialized SystemTimer
    **/
    public SystemTimer() {
    }

    /** 
     * Create a SystemTimer that will expire in @param timeout
     * milliseconds.
    **/
    public SystemTimer(int timeout) { 
        setTimeout(timeout);
    }

    int     mTimeout;

    /**
     * Last system time seen, recorded so that a wrap of
     * Hardware.getSystemTime() can be detected.
    **/

    int             mLastSystemTime;
    boolean         mTimeoutWrapped;
    boolean         mInActive;
};
