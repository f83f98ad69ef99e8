/*
 * Wraps one received IPCMessage with its sender and a registrar token. complete() reports the
 * token as done to Registrar, and completeReturnToSender() also brings the sender to the
 * foreground.
 */
package danger.app;

public class IPCIncoming {
    public Bundle getSender() {
        return mSender;
    }
    
    public IPCMessage getMessage() {
        return mMessage;
    }
    
    public final void setAutoComplete(boolean enable) {
        mAutoComplete = enable;
	}
    
    public final boolean autoComplete() {
        return mAutoComplete;
    }

    void complete() {
        Registrar.completeMessage(mToken);
    }

    void completeReturnToSender() {
        Registrar.completeMessage(mToken);
        Registrar.bringToForeground(mSender);
    }

    private final void enableAutoComplete() {
        mAutoComplete = true;
    }

    /**
     * Auto-complete starts enabled for every incoming message; callers can turn it off with
     * setAutoComplete(false).
     */
    IPCIncoming(IPCMessage message, Bundle sender, int token) {
        enableAutoComplete();
        mMessage = message;
        mSender = sender;
        mToken = token;
    }
    
    IPCMessage mMessage;
    Bundle mSender;
    int mToken;
    boolean mAutoComplete;
}
