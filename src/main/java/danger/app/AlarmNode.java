package danger.app;

/**
 * One alarm's entry in the AlarmDispatcher's circular list, which is kept sorted by wake time.
 */
class AlarmNode {
    /** Absolute time, in Hardware.getAbsoluteTime() units, at which the alarm fires. */
    int wake;
    /**
     * Receives the alarm event.
     */
    Listener target;
    /** The application the alarm event is sent through. */
    Application app;
    int data;
    Object context;

    /** True while the node is linked into the dispatcher's list. */
    boolean active;

    /**
     * Neighbours in the circular list, meaningful only while active.
     */
    AlarmNode next;
    AlarmNode prev;
}
