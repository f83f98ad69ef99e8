package danger.system;

/**
 * Argument carried by a timer event: which timer fired (mType) and one int of data for it.
 */
public class TimerContext
{
    int mType;
    int mData;

    /**
     * mData stays 0 for timers made with this constructor.
     */
    TimerContext(int type)
    {
        mType = type;
    }

    TimerContext(int type, int data)
    {
        mType = type;
        mData = data;
    }
}
