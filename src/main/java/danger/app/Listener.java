/*
 * Delivers events through a Dispatcher. Each listener holds one, taken from the constructor or
 * else from the current Application, and the send methods hand each event to the dispatcher of the
 * event's target.
 */
package danger.app;

public class Listener {
    
    public boolean receiveEvent(Event ev) {
        return false;
    }

	public final void sendEvent(Event ev) {
        if (ev.target == null) {
            ev.target = this;
        }
        // Uses the target's dispatcher, not this one's, so an event already aimed at another
        // listener goes through that listener's dispatcher.
        ev.target.mDispatcher.sendEvent(ev);
	}

    public final void sendLowPriorityEvent(Event ev) {
        if (ev.target == null) {
            ev.target = this;
        }
        ev.target.mDispatcher.sendLowPriorityEvent(ev);
    }

    public final void sendEvent(int eventType,
                                int eventCode,
                                int eventData,
                                Object eventObject)
    {
        sendEvent(new Event(this, eventType, eventCode, eventData, eventObject));
    }

    public final void cancelEvents(int eventType, int eventCode) {
       mDispatcher.cancelEvents(eventType, eventCode);
    }

    protected boolean receiveEventInternal(Event ev) {
        return false;
    }
    
    void setDispatcher(Dispatcher disp) {
        if (disp == null) {
            System.err.println("WARNING: Listener (" + this + ") has null dispatcher");
        }
        mDispatcher = disp;
    }
    
    Dispatcher getDispatcher() {
        return mDispatcher;
    }
    
    public Listener() {
        this(null);
    }

    public Listener(Dispatcher disp) {
        if (disp == null) {
            try {
                disp = Application.getCurrentApp().getDispatcher();
            } catch (NullPointerException ex) {
                System.err.println("WARNING: Listener (" + this + ") has null dispatcher");
            }
        }
        mDispatcher = disp;
    }

    /**
     * The boolean is ignored; this constructor only skips the current-application lookup.
     */
    Listener(boolean appThread) {
        // Creates a listener without a dispatcher
        mDispatcher = null;
    }

    private Dispatcher mDispatcher;
}
