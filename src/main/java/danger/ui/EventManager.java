/*
 * Routes each incoming system event through one static dispatcher. processEvent guards
 * processEventByType, which first rewrites menu-modified key and widget events in place with
 * maybeMorphEvent, then switches on the type to send the event to the active window's listener, to
 * registered listener lists, or to system services. Key events pass through handleKeyHeld, and
 * key, shortcut and widget events pass through handleSystemShortcuts. That method consumes button
 * combinations and sets static drop flags so the matching button-up events are swallowed later.
 * Feedback sounds play in beforeDispatchNotifications before each dispatchEvent delivery, and
 * periodic pulses let checkJumpEventCompletion open the chooser when a jump request goes
 * unanswered.
 */
package danger.ui;

import danger.app.Application;
import danger.app.Bundle;
import danger.app.Event;
import danger.app.HotKeyManager;
import danger.app.Listener;
import danger.app.Registrar;
import danger.audio.AudioManager;
import danger.audio.Meta;
import danger.system.Clock;
import danger.system.NetworkStatus;
import danger.system.ScreenControlsWindow;
import danger.system.SoundControlsWindow;
import danger.system.SysApp;
import danger.system.SystemTimer;
import danger.util.DEBUG;
import danger.util.VectorUtils;

import java.util.Vector;

public final class EventManager {

    // Wrapper for the actual dispatch method that catches unanticipated
    // exceptions so that event processing keeps going.
    //
    public static final boolean processEvent(Event evt) {
        // Any Exception from dispatch, including one thrown by a listener, is logged with its
        // stack trace and the call returns false. The key guard and backlight timer updates at the
        // end of processEventByType are then skipped for that event.
        try {
            return processEventByType(evt);
        } catch (Exception e) {
            DEBUG.p("EventManager.DispatchEvent(): caught " +
                    e + " while processing " + evt.type);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true once any listed type is handled, and false only for unknown types, which also
     * leave the timers untouched. The two flags below collect what the chosen case wants
     * refreshed, so the timers are touched once, after dispatch.
     */
    private static final boolean processEventByType(Event evt) {

        boolean activateKeyGuard = false;
        boolean resetAutoBacklightTimer = false;

        // Morphing must happen before the switch so that, for example, a key up with the menu
        // modifier is handled at the EVENT_SHORTCUT case.
        maybeMorphEvent(evt);

        switch (evt.type) {
        case Event.EVENT_ENTERING_KEY_GUARD:
            dispatchEnteringKeyGuardEvent();
            break;
        case Event.EVENT_PREFERENCES_CHANGED:
            dispatchPreferencesChangedEvent();
            break;
        case Event.EVENT_RADIO_RESET:
            SysApp.eventRadioReset();
            break;
        case Event.EVENT_IP_ADDRESS:
            // The address in evt.data is forwarded to the network status listener as an update
            // event, and a NullPointerException here is ignored so the event still counts as
            // handled.
            try {
                NetworkStatus net = NetworkStatus.instance();
                net.sendEvent(
                    new Event(net, NetworkStatus.EVENT_UPDATE_IPADDR, 0, evt.data));
            } catch (NullPointerException e) {
            }
            break;
        case Event.EVENT_POWER_ON:
            // System power-on handling runs before the active window sees the event, and the key
            // guard timeout is restarted afterwards.
            SysApp.onPowerOnEvent();
            dispatchEvent(evt);
            activateKeyGuard = true;
            break;
        case Event.EVENT_NETWORK_ERROR:
            SysApp.reportNetworkError(evt);
            break;
        case Event.EVENT_SIM_PRESENCE:
            Registrar.getSysAppBundle().sysSendEvent(evt);
            break;
        case Event.EVENT_PROFILE_CHANGED:
            dispatchProfileChangedEvent();
            break;
        case Event.EVENT_NETWORK_ACTIVITY:
            try {
                NetworkStatus net = NetworkStatus.instance();
                net.sendEvent(
                    new Event(net, NetworkStatus.EVENT_NETWORK_ACTIVITY));
            } catch (NullPointerException e) {
            }
            SysApp.resetNetworkActivityTimeout();
            break;
        case Event.EVENT_NUM_ACTIVE_VOICE_CALLS_CHANGED:
            // The system is told the new call count in evt.what first, then the registered
            // listeners get their own events, then the active window gets the original.
            SysApp.activeVoiceCallCountChanged(evt.what);
            dispatchActiveVoiceCallsEvent(evt);
            dispatchEvent(evt);
            break;
        case Event.EVENT_CAMERA_STATUS:
            dispatchCameraEvent(evt);
            // Camera status goes only to camera listeners, not to the active window, and only a
            // status of -1 asks for a key guard timeout restart.
            if (evt.what == -1) {
                activateKeyGuard = true;
            }
            break;
        case Event.EVENT_HEADSET_STATUS:
            dispatchHeadsetStatusEvent(evt);
            dispatchEvent(evt);
            if (evt.what == -1) {
                activateKeyGuard = true;
            }
            break;
        case Event.EVENT_KEY_REPEAT:
        case Event.EVENT_KEY_DOWN:
        case Event.EVENT_KEY_UP:
            // Key events first drive the held-key timer and then fall into the shortcut handling
            // shared with widget events. A key up that was already morphed into EVENT_SHORTCUT
            // enters at the case below and does not reach handleKeyHeld.
            handleKeyHeld(evt);
            // FALL THROUGH
        case Event.EVENT_SHORTCUT:
        case Event.EVENT_WIDGET_HELD:
        case Event.EVENT_WIDGET_DOWN:
        case Event.EVENT_WIDGET_UP:
            // System shortcuts are consumed here and not dispatched.
            if (!handleSystemShortcuts(evt)) {
                dispatchEvent(evt);
            }
            // These events ask for the key guard timeout and backlight to be refreshed even when
            // handleSystemShortcuts consumed them.
            activateKeyGuard = true;
            resetAutoBacklightTimer = true;
            break;
        case Event.EVENT_USB_STATUS:
            dispatchEvent(evt);
            // Only a USB status of 1 asks for the key guard timeout restart.
            if (evt.what == 1) activateKeyGuard = true;
            break;
        case Event.EVENT_HINGE_CHANGED:
            dispatchEvent(evt);
            // A hinge value of -1 refreshes both the key guard timeout and the backlight, and
            // other values refresh neither.
            if (evt.what == -1) {
                activateKeyGuard = true;
                resetAutoBacklightTimer = true;
            }
            break;
        case Event.EVENT_TIME_CHANGED:
            dispatchTimeChangedEvent();
            break;
        case Event.EVENT_PERIODIC_PULSE:
            dispatchEvent(evt);
            // Each periodic pulse is dispatched and then also acts as the clock that lets a
            // pending jump request time out into the chooser.
            checkJumpEventCompletion();
            break;
        case Event.EVENT_AUDIO:
            AudioManager.eventAudio(evt);
            break;
        case Event.EVENT_MENU_HIDDEN:
        case Event.EVENT_MENU_SHOWN:
            {
                // The menu comes from evt.argument and must be a BaseMenu whose owner window has
                // an application. A hidden event does not clear the active menu set by an earlier
                // shown event.
                BaseMenu menu = (BaseMenu) evt.argument;
                Application app = menu.getOwnerWindow().getApplication();
                // Keep track of the application's active menu when one opens.
                if (evt.type == Event.EVENT_MENU_SHOWN) {
                    app.setActiveMenu(menu);
                }
                dispatchEvent(evt);
                break;
            }
        case Event.EVENT_POWER:
            // Battery events skip dispatchEvent and go only to the registered battery listeners.
            // For that reason the sound and the battery level update are triggered directly here.
            beforeDispatchNotifications(evt);
            dispatchBatteryEvent(evt);
            break;
        case Event.EVENT_MINUTE_TICK:
            try {
                // A NullPointerException from the clock update is logged, and the tick is still
                // dispatched.
                Clock.update();
            } catch (NullPointerException e) {
                DEBUG.p("EventManager: Caught exception trying to " +
                        "update the clock.");
            }
            dispatchEvent(evt);
            break;
        case Event.EVENT_POWER_SWITCH_UP:
        case Event.EVENT_POWER_SWITCH_DOWN:
            // The switch counts as down only for EVENT_POWER_SWITCH_DOWN, and it is reported with
            // the event timestamp.
            SysApp.updatePowerSwitchState(evt.type == Event.EVENT_POWER_SWITCH_DOWN,
                                          evt.timestamp);
            dispatchEvent(evt);
            activateKeyGuard = true;
            break;
        case Event.EVENT_KEY_META:
            // The meta key is stored before dispatch so that maybeMorphEvent can read it back on
            // later key ups through EditText.getActiveMetaKey.
            EditText.setActiveMetaKey(evt.what);
            dispatchEvent(evt);
            activateKeyGuard = true;
            resetAutoBacklightTimer = true;
            break;
        default:
            // The event was not recognized and can simply be dropped.
            // NOTE: We do not want to reset any of the timers in that case.
            return false;
        }

        // Update the timers after the event has been dispatched.
        try {
            // The key guard timeout is restarted only while key guard mode is off. A
            // NullPointerException from the system app is ignored, and the event still returns
            // true.
            if (!SysApp.inKeyGuardMode() && activateKeyGuard) {
                SysApp.resetKeyGuardTimeout();
            }
            if (resetAutoBacklightTimer) {
                SysApp.autoActivateBacklight();
            }
        } catch (NullPointerException e) {
        }

        return true;
    }

    /**
     * Sends evt to one listener after passing screen to evt.setListener and playing any feedback
     * sound. Callers that dispatch to registered lists pass a null screen. A null app only prints
     * debug output, so neither the sound nor the delivery happens.
     */
    private static final void dispatchEvent(Listener app, Listener screen,
                                            Event evt) {
        if (app == null) {
            evt.debugPrint("EventManager.DispatchEvent() null application:", null);
            return;
        }
        evt.setListener(screen);
        beforeDispatchNotifications(evt);
        app.sendEvent(evt);
    }

    static final void dispatchEvent(Event evt) {
        // Events go to the listener of the active window. With no active window the event is
        // dropped silently, which also skips its feedback sound and the USB status memory kept in
        // beforeDispatchNotifications.
        Window screen = WindowManager.getActiveWindow();
        if (screen == null) {
            return;
        }
        Listener app = screen.getListener();
        dispatchEvent(app, screen, evt);
    }

    /**
     * The last widget code and its timestamp seen on a widget down, used so that a repeated press
     * of the same widget within 800 ms does not replay its sound.
     */
    private static int sLastBeforeEvent = 0;
    private static int sLastBeforeEventTimestamp = 0;

    // Audio feedback played before the actual events are dispatched.
    private static final void beforeDispatchNotifications(Event evt) {
        switch (evt.type) {
        case Event.EVENT_KEY_REPEAT:
        case Event.EVENT_KEY_DOWN:
            {
                // A repeat plays the sound one id above the matching key down sound, for example
                // 1879048222 + 1 for a space repeat.
                int offset = 0;
                if (evt.type == Event.EVENT_KEY_REPEAT) {
                    offset = 1;
                }
                switch (evt.what) {
                case 8:
                    Meta.play(1879048218 + offset);
                    break;
                case 32: // Space
                    Meta.play(1879048222 + offset);
                    break;
                case 13:
                    Meta.play(1879048220 + offset);
                    break;
                default:
                    Meta.play(1879048216 + offset);
                }
                break;
            }
        case Event.EVENT_POWER:
            // The high 16 bits of evt.what carry the power state and the low 16 bits carry the
            // level. For example, what 0x00070032 gives state 7 and level 0x32, which is 50.
            batteryNotifications(evt.what >>> 16, (char) evt.what);
            break;
        case Event.EVENT_HINGE_CHANGED:
            // Hinge values -1 and -2 play different sounds, and any other value is silent.
            if (evt.what == -1) {
                Meta.play(1879048262);
            } else if (evt.what == -2) {
                Meta.play(1879048263);
            }
            break;
        case Event.EVENT_KEY_META:
            switch (evt.what) {
            case -5:
            case -4:
                Meta.play(1879048193);
                break;
            default:
                break;
            }
            break;
        case Event.EVENT_WIDGET_DOWN:
            {
                // The timestamp is saved on every widget down even when no sound plays, so the 800
                // ms window is measured from the latest press. For example, widget -9 down at 1000
                // and again at 1500 gives delta 500 and stays silent, while a third press at 2400
                // gives delta 900 and plays.
                int delta = evt.timestamp - sLastBeforeEventTimestamp;
                sLastBeforeEventTimestamp = evt.timestamp;
                if (evt.what != sLastBeforeEvent || delta > 800) {
                    sLastBeforeEvent = evt.what;
                    switch(evt.what) {
                    case -9:
                        Meta.play(1879048214);
                        break;
                    case -4:
                        // A menu widget down that follows the -12 sound, which set
                        // sLastActionMenu, stays silent once and clears the flag.
                        if (sLastActionMenu) {
                            sLastActionMenu = false;
                            break;
                        }
                        Meta.play(1879048213);
                        break;
                    case -3:
                        Meta.play(1879048215);
                        break;
                    }
                }
                // This second switch is not subject to the repeat guard, so these widget sounds
                // play on every press.
                switch (evt.what) {
                case -12:
                    sLastActionMenu = true;
                    Meta.play(1879048233);
                    break;
                case -8:
                case -7:
                case -6:
                case -5:
                    // Codes -8 to -5 stay silent while the menu modifier (16) is active.
                    if (evt.modifierIsActive(16)) {
                        break;
                    }
                    Meta.play(1879048216);
                    break;
                case -2:
                    Meta.play(1879048212);
                    break;
                case -1:
                    Meta.play(1879048204);
                    break;
                }
                break;
            }
        case Event.EVENT_WIDGET_UP:
            switch (evt.what) {
            case -11:
                Meta.play(1879048232);
                break;
            case -1:
                Meta.play(1879048203);
                break;
            }
            break;
        case Event.EVENT_USB_STATUS:
            // sLastUSBWhat starts at -1, so the first status of 0 or 1 that reaches here plays. A
            // repeat of the same status is silent, and other values are stored without a sound.
            if (sLastUSBWhat == evt.what) {
                break; // notify only once
            }
            sLastUSBWhat = evt.what;
            switch (sLastUSBWhat) {
            case 0:
                Meta.play(1879048259);
                break;
            case 1:
                Meta.play(1879048258);
                break;
            }
            break;
        default:
            break;
        }
    }

    private static int sLastUSBWhat = -1;

    /**
     * Plays a sound only on a change into state 7 or state 0. The first call is silent because
     * sDropBatteryNotification starts true, and that first call clears the flag. The state and
     * level are recorded on every call, silent or not.
     */
    private static final void batteryNotifications(int state, int val) {
        if (sDropBatteryNotification || state == sLastPowerState) {
            sDropBatteryNotification = false;
        } else {
            switch (state) {
            case 7:
                Meta.play(1879048252);
                break;
            case 0:
                Meta.play(1879048253);
                break;
            default:
                break;
            }
        }
        sLastPowerState = state;
        SysApp.updateBatteryLevel(val);
    }

    /**
     * True at class load so that the first battery event after start plays no transition sound.
     */
    private static boolean sDropBatteryNotification = true;
    private static int sLastPowerState = 0;

    /**
     * Set when the -12 widget sound plays, and cleared by the next menu widget down that passes
     * the repeat guard.
     */
    private static boolean sLastActionMenu = false;

    // Translates some modifier/key combinations into other events.  The
    // original event is morphed in place.
    private static final void maybeMorphEvent(Event evt) {
        // Menu modifier (16) plus a key up becomes an EVENT_SHORTCUT event, and the menu button's own up event
        // is dropped later so the menu does not open as well.
        if (evt.type == Event.EVENT_KEY_UP && evt.modifierIsActive(16)) {
            evt.type = Event.EVENT_SHORTCUT;
            
            // When the active meta key is -5 or -3, the shortcut takes its code from evt.data
            // instead of evt.what.
            int v = EditText.getActiveMetaKey();
            if (v == -5 || v == -3) {
                evt.what = evt.data;
            }
            sDropNextMenuButtonUp = true;
            return;
        }
        
        // The checks run in order and each match returns, so an event is morphed at most once.
        // With the menu modifier, widget up -7 becomes shortcut 4 and -5 becomes shortcut 3, with
        // both what and data set.
        if (evt.type == Event.EVENT_WIDGET_UP &&
            evt.modifierIsActive(16)) {
            boolean morphed = false;
            int alt_what = 0;
            switch (evt.what) {
            case -7:
                morphed = true;
                alt_what  = 4;
                break;
            case -5:
                morphed = true;
                alt_what  = 3;
                break;
            }
            if (morphed) {
                evt.type = Event.EVENT_SHORTCUT;
                evt.what = alt_what;
                evt.data = alt_what;
                sDropNextMenuButtonUp = true;
                return;
            }
        }
        
        // With the menu modifier, widget -1 becomes -11 on up and -12 on down, and
        // beforeDispatchNotifications plays distinct sounds for those codes.
        if (evt.type == Event.EVENT_WIDGET_UP &&
            evt.what == -1 && evt.modifierIsActive(16)) {
            evt.what = -11;
            sDropNextMenuButtonUp = true;
            return;
        }
        
        if (evt.type == Event.EVENT_WIDGET_DOWN &&
            evt.what == -1 && evt.modifierIsActive(16)) {
            evt.what = -12;
            sDropNextMenuButtonUp = true;
            return;
        }
        
        if (evt.type == Event.EVENT_WIDGET_DOWN && evt.modifierIsActive(16)) {
            // A menu-modified -6 down is turned into an up event of -11, so it acts at press time,
            // while -8 down becomes -12. The real up events of both are swallowed in
            // handleSystemShortcuts.
            if (evt.what == -6) {
                evt.type = Event.EVENT_WIDGET_UP;
                evt.what = -11;
                sDropNextMenuButtonUp = true;
                return;
            }
            if (evt.what == -8) {
                evt.what = -12;
                sDropNextMenuButtonUp = true;
                return;
            }
        }
    }

    // Handles system shortcuts built from the jump, menu and back buttons
    // held as modifiers.  Returns true if the event was consumed.
    //
    private static final boolean handleSystemShortcuts(Event evt) {

        // The modifier bits are 8 for back, 0x10 for menu, 0x20 for jump and 1 for shift, and the
        // widget codes are -9 jump, -3 back and -4 menu. Each combination below counts in either
        // order, for example menu pressed while jump is held or jump pressed while menu is held.
        boolean modifiers_back = (evt.modifiers & 8) != 0;
        boolean modifiers_menu = (evt.modifiers & 0x10) != 0;
        boolean modifiers_jump = (evt.modifiers & 0x20) != 0;
        boolean modifiers_shift = (evt.modifiers & 1) != 0;

        boolean isJump = evt.what == -9;
        boolean isBack = evt.what == -3;
        boolean isMenu = evt.what == -4;

        boolean isDownEvent = evt.type == Event.EVENT_WIDGET_DOWN;
        boolean isUpEvent = evt.type == Event.EVENT_WIDGET_UP;

        boolean backlightKey = isMenu && modifiers_jump || isJump && modifiers_menu;
        boolean screenControlsKey = isBack && modifiers_jump || isJump && modifiers_back;
        boolean volumeKey = isMenu && modifiers_back || isBack && modifiers_menu;

        // Swallow key events that belong to a shortcut already handled.
        boolean swallowEvent = false;
        // Key downs and repeats under menu or jump are swallowed because the shortcut acts on the
        // key up. Each drop flag swallows exactly one later up of its button and then clears.
        if ((evt.type == Event.EVENT_KEY_DOWN || evt.type == Event.EVENT_KEY_REPEAT) && (modifiers_menu || modifiers_jump)) {
            swallowEvent = true;
        } else if (isUpEvent && isJump && sDropNextJumpButtonUp) {
            sDropNextJumpButtonUp = false;
            swallowEvent = true;
        } else if (isUpEvent && isBack && sDropNextBackButtonUp) {
            sDropNextBackButtonUp = false;
            swallowEvent = true;
        } else if (isUpEvent && isMenu && sDropNextMenuButtonUp) {
            sDropNextMenuButtonUp = false;
            swallowEvent = true;
        } else if (isUpEvent && modifiers_menu) {
            swallowEvent = evt.what == -6 || evt.what == -8;
        } else if (evt.what == -1 && (isUpEvent || isDownEvent)) {
            // Widget -1 events are swallowed while the back modifier is active.
            swallowEvent = evt.modifierIsActive(8);
        }

        if (swallowEvent) {
            return true; // as if we actually handled it
        }
        
        // The backlight combination only arms sToggleBacklight on the down, and the toggle itself
        // happens on the up of jump or menu. In key guard or privacy lock mode the events are not
        // consumed and go on to the checks below.
        if (isDownEvent && backlightKey) {
            sToggleBacklight = true;
            // Drop further processing only if lock mode is not active.
            if (!SysApp.inKeyGuardOrPrivacyLockMode()) {
                return true;
            }
        }
        if (isUpEvent && (isJump || isMenu) && sToggleBacklight) {
            sToggleBacklight = false;
            // The other button of the pair is still held, so its up is marked for dropping.
            // Releasing menu first sets sDropNextJumpButtonUp, and releasing jump first sets
            // sDropNextMenuButtonUp.
            sDropNextJumpButtonUp = isMenu;
            sDropNextMenuButtonUp = isJump;
            SysApp.toggleBacklight();
            if (!SysApp.inKeyGuardOrPrivacyLockMode()) {
                return true;
            }
        }

        // Jump held together with a character key.
        if (modifiers_jump && evt.type == Event.EVENT_KEY_UP) {
            // Every jump-plus-key up is consumed in this block, and most paths set
            // sDropNextJumpButtonUp so that releasing jump afterwards does not count as a plain
            // jump.
            if ((char)evt.what == ' ') {
                sDropNextJumpButtonUp = true;
                SysApp.jumpToChooser();
                return true;
            }
            // With shift also held, N, D and two raw key codes run the status and debug actions
            // below. The N action is skipped while floating controls are blocked, and the event
            // then continues to the later checks.
            if (modifiers_shift) {

                if (!Screen.floatingControlsAreBlocked() &&
                    (char)evt.what == 'N') {
                    sDropNextJumpButtonUp = true;
                    SysApp.displayNetStatDialog();
                    return true;
                }

                if ((char)evt.what == 'D') {
                    sDropNextJumpButtonUp = true;
                    Bundle b = Bundle.findByClassName("apps.debugapp.DebugApp");
                    if (b == null) {
                        DEBUG.p("### EventMgr: DebugApp not found.");
                    } else {
                        Registrar.bringToForeground(b);
                    }
                    return true;
                }

                if (evt.what == 87) {
                    sDropNextJumpButtonUp = true;
                    WindowManager.dumpWindowInfo(true);
                    return true;
                }

                if (evt.what == 69) {
                    sDropNextJumpButtonUp = true;
                    WindowManager.dumpWindowInfo(false);
                    return true;
                }
            }

            // Other keys go to the hot key manager with evt.data as the character. When the
            // chooser is blocked a sound plays instead, and the jump release is not marked for
            // dropping.
            if (!Screen.chooserIsBlocked()) {
                HotKeyManager.handleJumpShortcut((char)evt.data);
                sDropNextJumpButtonUp = true;
            } else {
                Meta.play(1879048194);
            }

            return true;
        }

        // A plain back button press feeds the key guard state machine.
        boolean keyGuardKey = isBack && !modifiers_menu && !modifiers_jump;
        // A plain back down starts the key guard key state with its timestamp, and when
        // SysApp.updateKeyGuardKeyState returns true the matching back up is swallowed once
        // through sNotifyKeyGuardKeyUp. Any other back or jump event resets that state.
        if (keyGuardKey) {
            if (isDownEvent) {
                if (SysApp.updateKeyGuardKeyState(true, evt.timestamp)) {
                    sNotifyKeyGuardKeyUp = true;
                }
            } else if (isUpEvent) {
                SysApp.updateKeyGuardKeyState(false, evt.timestamp);
                if (sNotifyKeyGuardKeyUp) {
                    sNotifyKeyGuardKeyUp = false;
                    // swallow the matching key up once
                    return true;
                }
            }
        } else if (isBack || isJump) {
            SysApp.updateKeyGuardKeyState(false, evt.timestamp);
        }

        boolean keyGuardMode = SysApp.inKeyGuardMode();

        // Back with jump shows the screen controls only outside key guard mode, while floating
        // controls are allowed and the window is not already open. Both button ups are then
        // dropped.
        if (isDownEvent && screenControlsKey && !keyGuardMode &&
            !Screen.floatingControlsAreBlocked() &&
            !ScreenControlsWindow.isActive()) {
            SysApp.displayScreenControls();
            sDropNextBackButtonUp = true;
            sDropNextJumpButtonUp = true;
            return true;
        }

        // A plain jump up is recorded by handlePlainJump but still returns false, so the active
        // window receives it after the recording. The volume and key guard handling below is never
        // reached for it.
        if (isUpEvent && isJump) {
            handlePlainJump(evt);
            return false;
        }

        // Menu with back resets the key guard key state. It then either opens the sound controls
        // and consumes the down, or, when they are blocked or already open, brings them forward
        // and lets the down through.
        if (isDownEvent && volumeKey && !keyGuardMode) {
            SysApp.updateKeyGuardKeyState(false, evt.timestamp);
            if (!Screen.floatingControlsAreBlocked() &&
                !SoundControlsWindow.isActive()) {
                SysApp.displaySoundControls();
                sDropNextBackButtonUp = true;
                sDropNextMenuButtonUp = true;
                return true;
            } else {
                SysApp.bringSoundControlsToFront();
            }
        }

        // In key guard mode the menu and back combination is not consumed, but both button ups are
        // marked for dropping.
        if (isDownEvent && keyGuardMode) {
            if (isMenu && modifiers_back) {
                sDropNextMenuButtonUp = true;
                sDropNextBackButtonUp = true;
            } else if (isBack && modifiers_menu) {
                sDropNextMenuButtonUp = true;
                sDropNextBackButtonUp = true;
            }
        }

        return false;
    }

    /**
     * One-shot flags: each is set when a combination consumes a button press, and cleared when the
     * next up of that button is swallowed.
     */
    private static boolean sDropNextBackButtonUp = false;
    private static boolean sDropNextJumpButtonUp = false;
    private static boolean sDropNextMenuButtonUp = false;
    private static boolean sNotifyKeyGuardKeyUp = false;
    /**
     * Armed by a backlight combination down, and cleared by the next jump or menu up, which
     * performs the toggle.
     */
    private static boolean sToggleBacklight = false;

    // Key-held event generation with timer

    private static SystemTimer sKeyHeldTimer = new SystemTimer();
    /**
     * The last key character pressed, where 0 means no held event is pending. A key whose code is
     * 0 therefore never produces a held event.
     */
    private static char sLastKeyDown;
    private static final int KEY_HELD_INTERVAL = 1000;

    /**
     * The first repeat after the timer expires dispatches one EVENT_KEY_HELD copy and clears
     * sLastKeyDown, so later repeats of the same press send nothing more. The held event reaches
     * the window before the repeat that caused it.
     */
    private static final void handleKeyHeld(Event evt) {
        switch (evt.type) {
        case Event.EVENT_KEY_REPEAT:
            if (sKeyHeldTimer.hasExpired()) {
                if (sLastKeyDown != (char)0) {
                    sLastKeyDown = (char)0;
                    Event newEvent = new Event(evt); // copy
                    newEvent.type = Event.EVENT_KEY_HELD;
                    dispatchEvent(newEvent);
                }
            }
            break;

        case Event.EVENT_KEY_DOWN:
            // A key down records the key and restarts the 1000 ms held timer; the key up (EVENT_KEY_UP)
            // cancels the pending held event.
            sLastKeyDown = (char)evt.what;
            sKeyHeldTimer.setTimeout(KEY_HELD_INTERVAL);
            break;

        case Event.EVENT_KEY_UP:
            sLastKeyDown = (char)0;
            break;
        }
    }

    /**
     * Listeners are kept in registration order. addElement does not check for duplicates, so a
     * listener added twice gets each event twice.
     */
    private static Vector mTimeChangedListeners = new Vector();

    public static final void registerForTimeChangedEvent(Listener item) {
        mTimeChangedListeners.addElement(item);
    }

    public static final void unregisterForTimeChangedEvent(Listener item) {
        VectorUtils.eqRemoveElement(mTimeChangedListeners, item);
    }

    /**
     * Each listener gets its own new EVENT_TIME_CHANGED event through dispatchEvent, with a null
     * window and the usual feedback step. The size is read once before the loop.
     */
    private static final void dispatchTimeChangedEvent() {
        Vector listeners = mTimeChangedListeners;
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            Listener l = (Listener) listeners.elementAt(i);
            dispatchEvent(l, null, new Event(Event.EVENT_TIME_CHANGED));
        }
    }

    /**
     * Goes through processEvent so the event takes the same switch and exception handling as
     * device events. This case restarts no timers.
     */
    public static final void sendTimeChangedEvent() {
        processEvent(new Event(Event.EVENT_TIME_CHANGED));
    }

    /**
     * Holds the listeners registered for profile changed events.
     */
    private static Vector mVolumeChangedListeners = new Vector();

    public static final void registerForProfileChangedEvent(Listener item) {
        mVolumeChangedListeners.addElement(item);
    }

    public static final void unregisterForProfileChangedEvent(Listener item) {
        VectorUtils.eqRemoveElement(mVolumeChangedListeners, item);
    }

    private static final void dispatchProfileChangedEvent() {
        Vector listeners = mVolumeChangedListeners;
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            Listener l = (Listener) listeners.elementAt(i);
            dispatchEvent(l, null, new Event(Event.EVENT_PROFILE_CHANGED));
        }
    }

    public static final void sendProfileChangedEvent() {
        processEvent(new Event(Event.EVENT_PROFILE_CHANGED));
    }

    private static Vector mEnteringKeyGuardListeners = new Vector();

    public static final void registerForEnteringKeyGuardEvent(Listener item) {
        mEnteringKeyGuardListeners.addElement(item);
    }

    public static final void unregisterForEnteringKeyGuardEvent(Listener item) {
        VectorUtils.eqRemoveElement(mEnteringKeyGuardListeners, item);
    }

    private static final void dispatchEnteringKeyGuardEvent() {
        Vector listeners = mEnteringKeyGuardListeners;
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            Listener l = (Listener) listeners.elementAt(i);
            dispatchEvent(l, null, new Event(Event.EVENT_ENTERING_KEY_GUARD));
        }
    }

    /**
     * Delivered only to the registered listeners, never to the active window.
     */
    public static final void sendEnteringKeyGuardEvent() {
        processEvent(new Event(Event.EVENT_ENTERING_KEY_GUARD));
    }

    private static Vector mBatteryListeners = new Vector();

    public static final void registerForBatteryEvents(Listener item) {
        mBatteryListeners.addElement(item);
    }

    public static final void unregisterForBatteryEvents(Listener item) {
        VectorUtils.eqRemoveElement(mBatteryListeners, item);
    }

    /**
     * Battery, camera and active voice call listeners each receive a new event built from the type
     * and what alone, addressed to themselves and sent directly with sendEvent. As a result
     * evt.data is not carried and no feedback sound plays.
     */
    private static final void dispatchBatteryEvent(Event evt) {
        Vector listeners = mBatteryListeners;
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            Listener l = (Listener) listeners.elementAt(i);
            l.sendEvent(new Event(l, evt.type, evt.what));
        }
    }

    private static Vector mCameraListeners = new Vector();

    public static final void registerForCameraEvents(Listener item) {
        mCameraListeners.addElement(item);
    }

    public static final void unregisterForCameraEvents(Listener item) {
        VectorUtils.eqRemoveElement(mCameraListeners, item);
    }

    private static final void dispatchCameraEvent(Event evt) {
        Vector listeners = mCameraListeners;
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            Listener l = (Listener) listeners.elementAt(i);
            l.sendEvent(new Event(l, evt.type, evt.what));
        }
    }

    private static Vector mPreferencesChangedListeners = new Vector();

    public static final void registerForPreferencesChangedEvent(Listener item) {
        mPreferencesChangedListeners.addElement(item);
    }

    public static final void unregisterForPreferencesChangedEvent(Listener item) {
        VectorUtils.eqRemoveElement(mPreferencesChangedListeners, item);
    }

    private static final void dispatchPreferencesChangedEvent() {
        Vector listeners = mPreferencesChangedListeners;
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            Listener l = (Listener) listeners.elementAt(i);
            dispatchEvent(l, null, new Event(Event.EVENT_PREFERENCES_CHANGED));
        }
    }

    public static final void sendPreferencesChangedEvent() {
        processEvent(new Event(Event.EVENT_PREFERENCES_CHANGED));
    }

    private static Vector mHeadsetListeners = new Vector();
    
    public static final void registerForHeadsetStatusEvent(Listener item) {
        mHeadsetListeners.addElement(item);
    }
    
    public static final void unregisterForHeadsetStatusEvent(Listener item) {
        // Removal and dispatch both lock this vector, so a removal waits for any headset dispatch
        // in progress. Registration does not take the lock.
        synchronized (mHeadsetListeners) {
            VectorUtils.eqRemoveElement(mHeadsetListeners, item);
        }
    }
    
    private static final void dispatchHeadsetStatusEvent(Event evt) {
        synchronized (mHeadsetListeners) {
            Vector listeners = mHeadsetListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                Listener l = (Listener) listeners.elementAt(i);
                // Headset listeners get a copy made with new Event(evt), delivered through
                // dispatchEvent with a null window.
                dispatchEvent(l, null, new Event(evt));
            }
        }
    }

    private static Vector mActiveVoiceCallsListeners = new Vector();

    public static final void registerForActiveVoiceCallsEvent(Listener item) {
        mActiveVoiceCallsListeners.addElement(item);
    }

    public static final void unregisterForActiveVoiceCallsEvent(Listener item) {
        VectorUtils.eqRemoveElement(mActiveVoiceCallsListeners, item);
    }

    private static final void dispatchActiveVoiceCallsEvent(Event evt) {
        Vector listeners = mActiveVoiceCallsListeners;
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            Listener l = (Listener) listeners.elementAt(i);
            l.sendEvent(new Event(l, evt.type, evt.what));
        }
    }

    // Jump tracking: if the window that requested a jump is still active
    // after the response interval, the chooser is opened instead.

    private static SystemTimer sPaintJumpTimer = new SystemTimer();
    /**
     * The window that was active at the last plain jump, or null when no jump is pending. It is
     * read and written under sJumpRequestorLock together with the timer.
     */
    private static Window sJumpRequestorWindow = null;
    private static Object sJumpRequestorLock = new Object();
    private static final int JUMP_RESPONSE_INTERVAL = 3000; // ms

    private static final void handlePlainJump(Event evt) {
        // Always dismiss the sound controls window when jumping.
        SoundControlsWindow.close();

        // Only a jump from a window other than the recorded one restarts the 3000 ms timer, so
        // repeated jumps from the same window do not extend the wait.
        synchronized (sJumpRequestorLock) {

            Window currentWindow = WindowManager.getActiveWindow();

            if (currentWindow != sJumpRequestorWindow) {
                sJumpRequestorWindow = currentWindow;
                sPaintJumpTimer.setTimeout(JUMP_RESPONSE_INTERVAL);
            }
        }
    }

    private static final void checkJumpEventCompletion() {
        // When a jump is pending, its 3000 ms have passed and the same window is still active, the
        // requestor's two listed event kinds are cancelled, the request is cleared and the chooser
        // opens. A NullPointerException while cancelling is ignored, so the chooser still opens.
        synchronized (sJumpRequestorLock) {

            if (sJumpRequestorWindow != null &&
                sPaintJumpTimer.hasExpired() &&
                sJumpRequestorWindow == WindowManager.getActiveWindow()) {
                try {
                    Application jumpRequestor =
                        sJumpRequestorWindow.getApplication();
                    jumpRequestor.cancelEvents(-7, -9);
                    jumpRequestor.cancelEvents(-8, -9);
                } catch (NullPointerException npe) {
                }
                sJumpRequestorWindow = null;
                SysApp.jumpToChooser();
            }
        }
    }

    public static final void jumpEventCompleted() {
        // Clearing the requestor stops checkJumpEventCompletion from opening the chooser for this
        // jump.
        synchronized (sJumpRequestorLock) {
            sJumpRequestorWindow = null;
        }
    }

    private static final int LOW_BATTERY_LEVEL_THRESHOLD = 65;

    // Debugging switches

    private static final boolean DEBUG_RAW_EVENTS = false;
    private static final boolean DEBUG_DISPATCHED_EVENTS = false;
    
}
