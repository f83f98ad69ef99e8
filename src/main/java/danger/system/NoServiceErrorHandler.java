/*
 * Turns a no-service reason code into something the user sees: a system alert window, a scrolling
 * marquee notification, or, for SIM problems in the full-alert path, a hand-off to
 * Authentication.sMe. Both entry points first ask currentlyVisibleAlert whether an alert for the
 * same reason is still posted and reuse it, so repeated errors do not stack windows. Each window
 * shown here is recorded with its reason in sCurrentAlerts, and an entry is dropped lazily once
 * NotificationManager no longer reports it posted. Marquees are kept in two static slots, one for
 * radio, network and login problems and one for SIM problems, and the old marquee in a slot is
 * withdrawn before a new one takes its place.
 */
package danger.system;

import danger.PartnerStrings;
import danger.SystemStrings;
import danger.app.Listener;
import danger.app.ResourceDatabase;
import danger.app.ResourceIDs;
import danger.internal.BitmapIDs;
import danger.ui.AlertWindow;
import danger.ui.MarqueeAlert;
import danger.ui.NotificationManager;
import danger.util.format.StringFormat;

import java.util.Vector;

public class NoServiceErrorHandler extends Listener implements SystemStrings, PartnerStrings, NoServiceErrorTypes,
                                                        BitmapIDs, ResourceIDs
{
    /**
     * Pairs of alert window and reason for windows this class has shown; pruned only inside
     * currentlyVisibleAlert, so it can still hold dismissed alerts until the next lookup.
     */
    private static Vector sCurrentAlerts = new Vector();

    /**
     * Latest marquee for radio, roaming, network or login reasons; priority2AlertHandleError
     * removes it from NotificationManager before replacing it.
     */
    static MarqueeAlert sLoginErrorMarqueeAlert = null;
    /**
     * Latest marquee for SIM-card reasons, handled like the login slot but independently of it, so
     * a SIM marquee and a login marquee can be up at the same time.
     */
    static MarqueeAlert sSIMErrorMarqueeAlert = null;

    /**
     * Passed to every MarqueeAlert built in this class.
     */
    final static int MARQUEE_ALERT_REPEAT_COUNT = 1;

    static void init()
    {
    }

    //***************************************************************
    //
    // MISC STUFF
    //

    public static void AlertHandleError(int reason)
    {
        // Short form that uses the default title and the jiggle window style.
        AlertHandleError(reason, null, true);
    }

    /**
     * Shows an alert for the specified failure reason.
     * @param reason The no-service reason error code, for example BROKEN_RADIO.
     * @param popupTitle The title for the popup alert (if null, default title is used)
     * @param jiggle Whether the alert is shown with the jiggle window style
     */
    public static AlertWindow AlertHandleError(int reason, String popupTitle, boolean jiggle)
    {
        AlertWindow    a = null;
        NoServiceErrorAlert    na;

        // If a window for this reason is still posted, it is returned as is; the title and jiggle
        // arguments are then ignored and nothing new is recorded.
        a = currentlyVisibleAlert(reason);
        if (a != null) return a;

        switch (reason)
        {
        case BROKEN_RADIO:
            a = ResourceDatabase.getSysAlert(-8009);
            a.setMessageFormatText(Strings.get(-9750), Strings.get(-9143));
            break;

        case RADIO_OFF:
            a = ResourceDatabase.getSysAlert(-8015);
            a.setMessageFormatText(Strings.get(-9134));
            break;

        case NOT_READY_SIMCARD:
            a = ResourceDatabase.getSysAlert(-8014);
            a.setMessageFormatText(Strings.get(-9251));
            break;

        // SIM reasons show no window here, so the method returns null and nothing is added to
        // sCurrentAlerts; callers must accept a null result.
        case MISSING_SIMCARD:
        case INVALID_SIMCARD:
        case NOT_DATA_ENABLED_SIMCARD:
        case LOCKED_OUT_SIMCARD:
        case LOCKED_SIMCARD:
            // Authentication.sMe takes care of these.
            Authentication.sMe.showSIMError(popupTitle);
            return null;

        case RADIO_UNREGISTERED:
            a = ResourceDatabase.getSysAlert(-8018);
            a.setMessageFormatText(Strings.get(-9144));
            break;

        case RADIO_DATA_UNAVAILABLE:
        case NETWORK_ERROR:
        case SERVICE_NOT_AVAILABLE:
        case SERVER_ERROR:
            // RADIO_DATA_UNAVAILABLE and NETWORK_ERROR each get their own text, while
            // SERVICE_NOT_AVAILABLE and SERVER_ERROR share the third string; all four use the same
            // alert resource.
            String reasonString = null;

            if (reason == RADIO_DATA_UNAVAILABLE)
            {
                reasonString = Strings.get(-9139);
            }
            else if (reason == NETWORK_ERROR)
            {
                reasonString = Strings.get(-9137);
            }
            else
            {
                reasonString = Strings.get(-9140);
            }

            a = ResourceDatabase.getSysAlert(-8019);
            a.setMessageFormatText(reasonString);
            break;

        case NOT_LOGGED_IN:
            a = ResourceDatabase.getSysAlert(-8011);
            a.setMessageFormatText(Strings.get(-9141));
            break;

        case ACCOUNT_DISABLED:
            a = ResourceDatabase.getSysAlert(-8010);
            a.setMessageFormatText(Strings.get(-9142));
            break;

        case ROAMING_RADIO_OFF:
            a = ResourceDatabase.getSysAlert(-8016);
            a.setMessageFormatText(Strings.get(-9135));
            break;

        case ROAMING_DATA_OFF:
            a = ResourceDatabase.getSysAlert(-8017);
            a.setMessageFormatText(Strings.get(-9138));
            break;

        case VOICE_CALL_ACTIVE_NO_DATA_ALLOWED:
            a = ResourceDatabase.getSysAlert(-8013);
            a.setMessageFormatText(Strings.get(-9136));
            break;

        // This alert keeps its resource's own text; no message is formatted into it.
        case INVALID_APN:
            a = ResourceDatabase.getSysAlert(-8012);
            break;

        // Any other code, including NO_ERROR and UNKNOWN_ERROR, shows nothing and returns null.
        default:
            return null;
        }

        if (popupTitle != null)
        {
            a.setTitle(popupTitle);
        }

        // With jiggle false the style defined in the resource is kept.
        if (jiggle)
            a.setWindowStyle(1);
        a.show();

        // Recorded after show() so that later calls with the same reason find this window through
        // currentlyVisibleAlert.
        na = new NoServiceErrorAlert(a,reason);
        sCurrentAlerts.addElement(na);

        return a;
    }

    /**
     * Shows a priority 2 alert for the specified failure reason.
     * @param reason The no-service reason error code, for example BROKEN_RADIO.
     */
    public static void priority2AlertHandleError(int reason)
    {
        AlertWindow    a = null;
        NoServiceErrorAlert    na;
        String        popupStringTemp = null;

        // The check covers windows from both entry points, so if AlertHandleError already has a
        // window up for this reason, no marquee is posted either.
        a = currentlyVisibleAlert(reason);
        if (a != null) return;

        switch (reason)
        {
        // Only BROKEN_RADIO, ACCOUNT_DISABLED and INVALID_APN open a window here, always with
        // style 1; every other listed reason becomes a marquee and leaves a null.
        case BROKEN_RADIO:
            a = ResourceDatabase.getSysAlert(-8009);
            a.setMessageFormatText(Strings.get(-9750),
                                   Strings.get(-9143));
            a.setWindowStyle(1);
            a.show();
            break;

        case RADIO_OFF:
            // Withdraw the previous login-slot marquee first, so the one being replaced does not
            // stay up beside the new one.
            removeLoginErrorMarqueeAlert();
            sLoginErrorMarqueeAlert = new MarqueeAlert(Strings.get(-9215),
                                                       Bitmaps.get(ID_ICON_ERROR_ALERT),
                                                       MARQUEE_ALERT_REPEAT_COUNT);
            NotificationManager.marqueeAlertNotify(sLoginErrorMarqueeAlert);
            break;

        case NOT_READY_SIMCARD:
            removeSIMErrorMarqueeAlert();
            sSIMErrorMarqueeAlert = new MarqueeAlert(Strings.get(-9260),
                                                     Bitmaps.get(ID_ICON_ERROR_ALERT),
                                                     MARQUEE_ALERT_REPEAT_COUNT);
            NotificationManager.marqueeAlertNotify(sSIMErrorMarqueeAlert);
            break;

        case MISSING_SIMCARD:
            removeSIMErrorMarqueeAlert();
            sSIMErrorMarqueeAlert = new MarqueeAlert(Strings.get(-9126),
                                                     Bitmaps.get(ID_ICON_ERROR_ALERT),
                                                     MARQUEE_ALERT_REPEAT_COUNT);
            NotificationManager.marqueeAlertNotify(sSIMErrorMarqueeAlert);
            break;

        case INVALID_SIMCARD:
        case NOT_DATA_ENABLED_SIMCARD:
            // Both codes show the same message: a format resource with another string resource
            // inserted into it.
            popupStringTemp = StringFormat.fromRsrc(-9111,
                                                    Strings.get(-9750));

            removeSIMErrorMarqueeAlert();
            sSIMErrorMarqueeAlert = new MarqueeAlert(popupStringTemp,
                                                     Bitmaps.get(ID_ICON_ERROR_ALERT),
                                                     MARQUEE_ALERT_REPEAT_COUNT);
            NotificationManager.marqueeAlertNotify(sSIMErrorMarqueeAlert);
            break;

        case LOCKED_OUT_SIMCARD:
            removeSIMErrorMarqueeAlert();
            sSIMErrorMarqueeAlert = new MarqueeAlert(Strings.get(-9115),
                                                     Bitmaps.get(ID_ICON_ERROR_ALERT),
                                                     MARQUEE_ALERT_REPEAT_COUNT);
            NotificationManager.marqueeAlertNotify(sSIMErrorMarqueeAlert);
            break;

        case LOCKED_SIMCARD:
            removeSIMErrorMarqueeAlert();
            sSIMErrorMarqueeAlert = new MarqueeAlert(Strings.get(-9116),
                                                     Bitmaps.get(ID_ICON_ERROR_ALERT),
                                                     MARQUEE_ALERT_REPEAT_COUNT);
            NotificationManager.marqueeAlertNotify(sSIMErrorMarqueeAlert);
            break;

        case RADIO_UNREGISTERED:
            removeLoginErrorMarqueeAlert();
            sLoginErrorMarqueeAlert = new MarqueeAlert(Strings.get(-9219),
                                                       Bitmaps.get(ID_ICON_ERROR_ALERT),
                                                       MARQUEE_ALERT_REPEAT_COUNT);
            NotificationManager.marqueeAlertNotify(sLoginErrorMarqueeAlert);
            break;

        case RADIO_DATA_UNAVAILABLE:
        case NETWORK_ERROR:
        case SERVICE_NOT_AVAILABLE:
        case SERVER_ERROR:
            removeLoginErrorMarqueeAlert();
            sLoginErrorMarqueeAlert = new MarqueeAlert(Strings.get(-9152),
                                                       Bitmaps.get(ID_ICON_ERROR_ALERT),
                                                       MARQUEE_ALERT_REPEAT_COUNT);
            NotificationManager.marqueeAlertNotify(sLoginErrorMarqueeAlert);
            break;

        case NOT_LOGGED_IN:
            removeLoginErrorMarqueeAlert();
            sLoginErrorMarqueeAlert = new MarqueeAlert(Strings.get(-9169),
                                                       Bitmaps.get(ID_ICON_ERROR_ALERT),
                                                       MARQUEE_ALERT_REPEAT_COUNT);
            NotificationManager.marqueeAlertNotify(sLoginErrorMarqueeAlert);
            break;

        case ACCOUNT_DISABLED:
            a = ResourceDatabase.getSysAlert(-8010);
            a.setMessageFormatText(Strings.get(-9142));
            a.setWindowStyle(1);
            a.show();
            break;

        case ROAMING_RADIO_OFF:
            removeLoginErrorMarqueeAlert();
            sLoginErrorMarqueeAlert = new MarqueeAlert(Strings.get(-9242),
                                                       Bitmaps.get(ID_ICON_ERROR_ALERT),
                                                       MARQUEE_ALERT_REPEAT_COUNT);
            NotificationManager.marqueeAlertNotify(sLoginErrorMarqueeAlert);
            break;

        case ROAMING_DATA_OFF:
            removeLoginErrorMarqueeAlert();
            sLoginErrorMarqueeAlert = new MarqueeAlert(Strings.get(-9239),
                                                       Bitmaps.get(ID_ICON_ERROR_ALERT),
                                                       MARQUEE_ALERT_REPEAT_COUNT);
            NotificationManager.marqueeAlertNotify(sLoginErrorMarqueeAlert);
            break;

        case INVALID_APN:
            a = ResourceDatabase.getSysAlert(-8012);
            a.setWindowStyle(1);
            a.show();
            break;

        // Unlisted codes do nothing.
        default:
            break;
        }

        // Marquees are not recorded, so a repeated marquee reason is not caught by
        // currentlyVisibleAlert; it simply replaces the marquee in its slot.
        if(a != null)
        {
            na = new NoServiceErrorAlert(a,reason);
            sCurrentAlerts.addElement(na);
        }
    }

    /**
     * Does nothing until the first SIM marquee has been created; the field itself is not cleared
     * here.
     */
    public static void removeSIMErrorMarqueeAlert()
    {
        if (sSIMErrorMarqueeAlert != null)
        {
            NotificationManager.marqueeAlertRemove(sSIMErrorMarqueeAlert);
        }
    }

    /**
     * Same as the SIM version, for the login slot.
     */
    public static void removeLoginErrorMarqueeAlert()
    {
        if (sLoginErrorMarqueeAlert != null)
        {
            NotificationManager.marqueeAlertRemove(sLoginErrorMarqueeAlert);
        }
    }
    /**
     * Maps a code to its ERROR_NAMES entry; a code outside 0 to 19, such as UNKNOWN_ERROR (-999),
     * throws ArrayIndexOutOfBoundsException, which is caught and gives an empty name.
     */
    public static String getErrorString(int err)
    {
        try
        {
            return ERROR_NAMES[err];
        }
        catch (Exception ioore)
        {
            return "";
        }
    }

    /**
     * A single linear scan that both prunes and searches, returning the first still-posted window
     * whose reason matches; entries after that match are neither checked nor pruned on this call.
     */
    private final static AlertWindow currentlyVisibleAlert(int status)
    {
        int    size = sCurrentAlerts.size();

        for (int i = 0; i < size; i ++ )
        {
            NoServiceErrorAlert na = (NoServiceErrorAlert)sCurrentAlerts.elementAt(i);

            if(!NotificationManager.isPosted(na.m_alert))
            {
                // Removing shifts later entries down by one, so i and size step back and slot i is
                // checked again: with [A dismissed, B], i=0 removes A, i becomes -1, the loop
                // brings it to 0 and examines B, and size drops from 2 to 1.
                sCurrentAlerts.removeElementAt(i);
                i --;
                size --;
            }
            else if(na.m_status == status)
            {
                return na.m_alert;
            }
        }

        return null;
    }

}
