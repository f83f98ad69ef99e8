package danger.app;

import danger.system.SystemTimer;

/**
 * One timer's entry in its Dispatcher's circular list, which is kept sorted by wake time.
 */
class TimerNode {
    /** Milliseconds between start and expiry, and between repeats. */
    int delay;
    /**
     * When true, the timer starts again after each expiry, with the same delay.
     */
    boolean repeats;
    Listener target;
    int data;
    Object context;

    /** Set by the dispatcher when the timer starts; null until the first start. */
    SystemTimer wake;
    /** True while the node is linked into the dispatcher's list. */
    boolean active;

    /**
     * Neighbours in the circular list, meaningful only while active.
     */
    TimerNode next;
    TimerNode prev;
}
