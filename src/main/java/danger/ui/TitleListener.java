package danger.ui;

import danger.app.Dispatcher;
import danger.app.Event;
import danger.app.Listener;
import danger.app.SystemEventIds;

/**
 * The Listener for TitleBar.
 */
class TitleListener extends Listener {

    /* The receiveEvent method handles all incoming events as events are
     * dispatched.
     *
     * @param event Incoming events go here.
     */
    public boolean receiveEvent(Event event) {

        boolean handled = false;
        switch( event.type ) {
        // This event only notifies the window manager and is marked handled. All other events go
        // to the base Listener.
        case SystemEventIds.APPLICATION_NO_LONGER_UNRESPONSIVE:
            WindowManager.titleBarNoLongerUnresponsive();
            handled = true;
            break;
        default:
            handled = super.receiveEvent(event);
            break;
        }

        return(handled);
    }

    /**
     * Constructor for the Listener object.
     */
    public TitleListener(Dispatcher dispatcher) {
        super(dispatcher);
    }
}
