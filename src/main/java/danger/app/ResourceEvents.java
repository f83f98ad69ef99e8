/*
 * Constants are distinct negative ints counting down by one from -40000 to -40015, so a new event
 * would continue the sequence at -40016.
 */
package danger.app;

/**
 * Identifiers for events that come from resources.
 */
public interface ResourceEvents {
    // events that come from resources

    public static final int EVENT_AUTH_UPGRADE_CLEANUP_OLD_DATA=-40000;
    public static final int EVENT_POWER_OFF_CONFIRMED=-40001;
    public static final int EVENT_BOOT_VALIDATION=-40002;
    public static final int EVENT_START_VALIDATE_SERVICE=-40003;
    public static final int EVENT_SHOW_LOGIN=-40004;
    public static final int EVENT_LAUNCH_REGISTRATION=-40005;
    public static final int EVENT_NEW_SIM_INSERTED=-40006;
    public static final int EVENT_REPLACE_RING_TONE=-40007;
    public static final int EVENT_CANCEL_REPLACE_RING_TONE=-40008;
    public static final int EVENT_DEFER_LOGIN=-40009;
    public static final int EVENT_UNLOCK_PUK_VALIDATE=-40010;
    public static final int EVENT_VALIDATE_PIN=-40011;
    public static final int EVENT_UNLOCK_PUK_GET_NEW_PIN=-40012;
    public static final int EVENT_VALIDATE_NET_PIN=-40013;
    public static final int EVENT_VALIDATE_SIM=-40014;
    public static final int EVENT_RESTART=-40015;
}
