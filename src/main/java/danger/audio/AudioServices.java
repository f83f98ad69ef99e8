/*
 * Exposes the audio subsystem as named IPC commands. register() creates one shared listener and
 * binds each "audio/..." command string to an integer code. receiveEvent() forwards each incoming
 * message event, with its code, to handleMessage(), which takes the message's "usb_data" bytes as
 * the argument. handleMessage() then calls into ToneGallery, AudioManager, VolumeManager,
 * ToneManager, ProfileGallery or Meta. Most commands read the bytes as text and parse either a
 * numeric tone id or a subcommand word. Only two things persist between commands: the registration
 * guard and the handle of the audio last started through audio/play, which audio/stop with id 0
 * later stops.
 */
package danger.audio;

import danger.app.Event;
import danger.app.IPCIncoming;
import danger.app.IPCMessage;
import danger.app.Listener;
import danger.app.Registrar;
import danger.util.DEBUG;
import danger.util.StringUtils;

/**
 * IPC command providers for the audio subsystem
 */
class AudioServices extends Listener
{
    /* Basic */
    private static final String AUDIO_RENAME_CMD = "audio/rename";
    /**
     * Each command string is paired with an integer code. register() hands both to the Registrar,
     * and handleMessage switches on the code, so every code must stay distinct or two commands
     * would run the same branch.
     */
    private static final int AUDIO_RENAME_WHAT = 0;

    private static final String AUDIO_DELETE_CMD = "audio/delete";
    private static final int AUDIO_DELETE_WHAT = 1;

    private static final String AUDIO_START_CMD = "audio/start";
    private static final int AUDIO_START_WHAT = 10;

    private static final String AUDIO_START_LOOPED_CMD = "audio/start_looped";
    private static final int AUDIO_START_LOOPED_WHAT = 11;

    private static final String AUDIO_STOP_CMD = "audio/stop";
    private static final int AUDIO_STOP_WHAT = 12;

    private static final String AUDIO_INFO_CMD = "audio/info";
    private static final int AUDIO_INFO_WHAT = 13;

    private static final String AUDIO_MUTE_CMD = "audio/mute";
    private static final int AUDIO_MUTE_WHAT = 14;
    private static final String AUDIO_UNMUTE_CMD = "audio/unmute";
    private static final int AUDIO_UNMUTE_WHAT = 15;

    private static final String AUDIO_SET_VOLUME_CMD = "audio/setvolume";
    private static final int AUDIO_SET_VOLUME_WHAT = 20;
    private static final String AUDIO_SET_DEBUG_LEVEL_CMD = "audio/debug_level";
    private static final int AUDIO_SET_DEBUG_LEVEL_WHAT = 21;

    private static final String AUDIO_SETTINGS_CMD = "audio/settings";
    /**
     * Subcommand words for audio/settings, each compared case-insensitively against the whole
     * argument text. "dump" has no branch of its own, so it prints the usage line like any unknown
     * word.
     */
    private static final String AUDIO_SETTINGS_SUB_CMD_LIST = "list";
    private static final String AUDIO_SETTINGS_SUB_CMD_DUMP = "dump";
    private static final String AUDIO_SETTINGS_SUB_CMD_CALC = "calc";
    private static final String AUDIO_SETTINGS_SUB_CMD_CLEAR = "clear";
    private static final int AUDIO_SETTINGS_WHAT = 50;

    /* External */
    private static final String AUDIO_INSTALL_AUDIO_CMD = "audio/install";
    private static final int AUDIO_INSTALL_AUDIO_WHAT = 900;

    private static final String AUDIO_INSTALL_RTXCMD = "audio/install_rtx";
    private static final int AUDIO_INSTALL_RTXWHAT = 901;

    private static final String AUDIO_PLAY_CMD = "audio/play";
    private static final int AUDIO_PLAY_WHAT = 1000;

    private static final String AUDIO_LIST_CMD = "audio/list";
    private static final int AUDIO_LIST_WHAT = 1001;
    /**
     * Class words for audio/list. handleMessage maps them to listTones arguments: all to -1, fore
     * to 1, back to 2, sys to 4 and custom to 8.
     */
    private static final String AUDIO_LIST_SUB_CMD_CLASS_ALL = "all";
    private static final String AUDIO_LIST_SUB_CMD_CLASS_CUSTOM = "custom";
    private static final String AUDIO_LIST_SUB_CMD_CLASS_BACK = "back";
    private static final String AUDIO_LIST_SUB_CMD_CLASS_FORE = "fore";
    private static final String AUDIO_LIST_SUB_CMD_CLASS_UI = "sys";

    private static final String AUDIO_STATE_CMD = "audio/state";
    private static final int AUDIO_STATE_WHAT = 1002;
    /**
     * Type words for audio/state; "all" shows the volume, meta and tone state in that order.
     */
    private static final String AUDIO_STATE_SUB_CMD_TYPE_ALL = "all";
    private static final String AUDIO_STATE_SUB_CMD_TYPE_SYS = "sys";
    private static final String AUDIO_STATE_SUB_CMD_TYPE_TONE = "tone";
    private static final String AUDIO_STATE_SUB_CMD_TYPE_META = "meta";

    private static final String AUDIO_TONE_CMD = "audio/tone";
    private static final int AUDIO_TONE_WHAT = 1003;
    /**
     * Words for audio/tone: play and play_custom go to ToneGallery, while details and stop go to
     * ToneManager.
     */
    private static final String AUDIO_TONE_SUB_CMD_PLAY_ALL = "play";
    private static final String AUDIO_TONE_SUB_CMD_PLAY_CUSTOM = "play_custom";
    private static final String AUDIO_TONE_SUB_DETAILS = "details";
    private static final String AUDIO_TONE_SUB_STOP = "stop";

    private static final String AUDIO_PROFILE_CMD = "audio/profile";
    private static final int AUDIO_PROFILE_WHAT = 1004;
    private static final String AUDIO_PROFILE_SUB_CMD_LIST = "list";
    private static final String AUDIO_PROFILE_SUB_CMD_CLEAR = "clear";

    /**
     * Guard for register(); it holds the single listener that every command is bound to.
     */
    private static AudioServices sRegistered = null;

    // Handle of the audio started through audio/play
    private static Object sAudioPlayed = null;

    /**
     * Only the first call creates the listener and registers the commands. Later calls return at
     * once, so calling this again never binds a command twice.
     */
    static void register()
    {
        if (sRegistered == null)
        {
            sRegistered = new AudioServices();
            Registrar.registerProvider(AUDIO_INSTALL_RTXCMD, sRegistered, AUDIO_INSTALL_RTXWHAT);
            Registrar.registerProvider(AUDIO_INSTALL_AUDIO_CMD, sRegistered, AUDIO_INSTALL_AUDIO_WHAT);
            Registrar.registerProvider(AUDIO_LIST_CMD, sRegistered, AUDIO_LIST_WHAT);
            Registrar.registerProvider(AUDIO_RENAME_CMD, sRegistered, AUDIO_RENAME_WHAT);
            Registrar.registerProvider(AUDIO_DELETE_CMD, sRegistered, AUDIO_DELETE_WHAT);
            Registrar.registerProvider(AUDIO_STATE_CMD, sRegistered, AUDIO_STATE_WHAT);
            Registrar.registerProvider(AUDIO_SET_VOLUME_CMD, sRegistered, AUDIO_SET_VOLUME_WHAT);
            Registrar.registerProvider(AUDIO_SET_DEBUG_LEVEL_CMD, sRegistered, AUDIO_SET_DEBUG_LEVEL_WHAT);
            Registrar.registerProvider(AUDIO_SETTINGS_CMD, sRegistered, AUDIO_SETTINGS_WHAT);
            Registrar.registerProvider(AUDIO_START_CMD, sRegistered, AUDIO_START_WHAT);
            Registrar.registerProvider(AUDIO_START_LOOPED_CMD, sRegistered, AUDIO_START_LOOPED_WHAT);
            Registrar.registerProvider(AUDIO_STOP_CMD, sRegistered, AUDIO_STOP_WHAT);
            Registrar.registerProvider(AUDIO_INFO_CMD, sRegistered, AUDIO_INFO_WHAT);
            Registrar.registerProvider(AUDIO_MUTE_CMD, sRegistered, AUDIO_MUTE_WHAT);
            Registrar.registerProvider(AUDIO_UNMUTE_CMD, sRegistered, AUDIO_UNMUTE_WHAT);
            Registrar.registerProvider(AUDIO_PLAY_CMD, sRegistered, AUDIO_PLAY_WHAT);
            Registrar.registerProvider(AUDIO_TONE_CMD, sRegistered, AUDIO_TONE_WHAT);
            Registrar.registerProvider(AUDIO_PROFILE_CMD, sRegistered, AUDIO_PROFILE_WHAT);
        }
    }

    /**
     * Runs one command, chosen by the code it was registered with. A message without "usb_data"
     * bytes does nothing, and a code not listed in the switch is ignored.
     */
    private final void handleMessage(int what, IPCMessage msg)
    {    
        Tone tone;
        Profile profile;
        int from, id, size, volume;
        String cmd, name;
        byte[] data = msg.findByteArray("usb_data");
        Object obj;

        if (data != null) 
        {
            switch (what)
            {
                case AUDIO_RENAME_WHAT:
                    // argument is id name
                    cmd = new String(data);
                    // Argument is "id name". For "12 Bell", toInt gives the id, the last space is
                    // at index 2 and the name is "Bell". Only the text after the last space is
                    // used, so a multi-word name keeps just its last word. With no space, or an
                    // empty name after a trailing space, nothing is renamed.
                    id = StringUtils.toInt(cmd);

                    from = cmd.lastIndexOf(' ');

                    if (from != -1)
                    {
                        name = cmd.substring(from + 1);

                        if (!StringUtils.isEmpty(name))
                        {
                            ToneGallery.setNameFromID(id, name);
                            DEBUG.p("AUDIO: Rename Tone " + id + " to " + name);
                        }
                    }
                break;

                case AUDIO_STOP_WHAT:
                    id = StringUtils.toInt(new String(data));

                    // Id 0 stops the audio started by audio/play instead of a gallery tone. The
                    // handle is then cleared so that a later play does not stop it a second time.
                    if (id != 0)
                    {
                        obj = ToneGallery.getToneFromID(id);

                        if (obj != null)
                        {
                            tone = (Tone) obj;
                            tone.stop();
                            DEBUG.p("AUDIO: Stop Tone " + id);
                        }
                        else
                            DEBUG.p("AUDIO: Tone " + id + " not found");
                    }
                    else
                    {
                        AudioManager.stop(sAudioPlayed);
                        sAudioPlayed = null; // invalidate
                    }
                break;
                
                case AUDIO_DELETE_WHAT:
                    cmd = new String(data);
                    id = StringUtils.toInt(cmd);

                    // Id 0 opens the interactive delete dialog with an empty tone name, no reply
                    // listener and no success or failure events. DeleteRingToneDialog.init shows a
                    // system string in place of an empty name.
                    if (id != 0)
                    {
                        ToneGallery.remove(id);
                        DEBUG.p("AUDIO: Delete Tone " + id);
                    }
                    else
                        ToneGallery.showDeleteRingToneDialog("", null, null);
                break;
                // Both start commands share this branch and differ only in the loop flag they set.
                case AUDIO_START_LOOPED_WHAT:
                case AUDIO_START_WHAT:
                {
                    cmd = new String(data);
                    id = StringUtils.toInt(cmd);
                    obj = ToneGallery.getToneFromID(id);

                    if (obj != null)
                    {
                        tone = (Tone) obj;
    
                        // The loop flag is set in both branches rather than only for the looped
                        // command.
                        if (what == AUDIO_START_LOOPED_WHAT)
                        {
                            tone.setLoop(true);
                            DEBUG.p("AUDIO: Start Tone " + id + " looped");
                        }
                        else
                        {
                            tone.setLoop(false);
                            DEBUG.p("AUDIO: Start Tone " + id);
                        }
                        // The tone plays at its own stored volume, which audio/setvolume changes.
                        tone.play(tone.getVolume());
                    }
                    else
                        DEBUG.p("AUDIO: Tone " + id + " not found");
                }
                break;
                case AUDIO_MUTE_WHAT:
                    id = StringUtils.toInt(new String(data));
                    DEBUG.p("AUDIO: Mute " + id);
                    // The parsed number goes to VolumeManager unchanged as the mute target; unmute
                    // below takes the same argument.
                    VolumeManager.mute(id);
                break;
                case AUDIO_UNMUTE_WHAT:
                    id = StringUtils.toInt(new String(data));
                    DEBUG.p("AUDIO: Unmute " + id);
                    VolumeManager.unmute(id);
                break;
                case AUDIO_INFO_WHAT:
                    id = StringUtils.toInt(new String(data));
                    obj = ToneGallery.getToneFromID(id);

                    if (obj != null)
                    {
                        tone = (Tone) obj;
                        tone.displayState();
                    }
                break;
                case AUDIO_SET_VOLUME_WHAT:
                {
                    // argument is id volume, thus the complexity
                    cmd = new String(data);
                    // Argument is "id volume". For "7 80", toInt gives id 7, the last space is at
                    // index 1 and the volume is parsed from "80". Without a space nothing changes.
                    // An unknown id only logs a message.
                    id = StringUtils.toInt(cmd);

                    // find the beginning of the volume setting
                    from = cmd.lastIndexOf(' ');

                    if (from !=  -1)
                    {
                        cmd = cmd.substring(from + 1);
                        volume = StringUtils.toInt(cmd);

                        obj = ToneGallery.getToneFromID(id);

                        if (obj != null)
                        {
                            tone = (Tone) obj;
                            tone.setDefaultVolume(volume);
                            DEBUG.p("AUDIO: Set Tone " + id + " volume to " + volume);
                        }
                        else
                            DEBUG.p("AUDIO: Tone " + id + " not found");                    
                    }
                }
                break;
                case AUDIO_SET_DEBUG_LEVEL_WHAT:
                    id = StringUtils.toInt(new String(data));
                    // Format checks this level: above 3 it logs resource lookups and the parsed
                    // header, and above 4 it also prints the known header constants.
                    AudioManager.setDebugLevel(id);
                break;
                case AUDIO_SETTINGS_WHAT:
                    cmd = new String(data);

                    // "list" is accepted but performs nothing.
                    if (cmd.equalsIgnoreCase(AUDIO_SETTINGS_SUB_CMD_LIST))
                    {
                        // no action
                    }
                    else if (cmd.equalsIgnoreCase(AUDIO_SETTINGS_SUB_CMD_CALC))
                        ToneGallery.resetInstalledCount();
                    else if (cmd.equalsIgnoreCase(AUDIO_SETTINGS_SUB_CMD_CLEAR))
                    {
                        ToneGallery.removeAllStored();
                        DEBUG.p("AUDIO::clear tone settings");
                    }
                    else
                        DEBUG.p("AUDIO:  send " + AUDIO_SETTINGS_CMD + " <cmd> | [" +            AUDIO_SETTINGS_SUB_CMD_CLEAR + "] [" + AUDIO_SETTINGS_SUB_CMD_CALC + "]");
                break;
                case AUDIO_INSTALL_AUDIO_WHAT:
                    // The whole payload is installed as tone data. The call is identical to
                    // audio/install_rtx below except for its first argument, 0 here and 1 there.
                    ToneGallery.add(0, data, null, null, null, null,
                        1, 0, true);
                break;
                case AUDIO_INSTALL_RTXWHAT:
                    ToneGallery.add(1, data, null, null, null, null,
                        1, 0, true);
                break;
                case AUDIO_PLAY_WHAT:
                    // Note: These tones are unmanaged
            
                    if (data.length > 4)
                    {
                        AudioManager.stop(sAudioPlayed);
                        sAudioPlayed = AudioManager.play(data);
                        // A null handle means AudioManager did not accept the data, so the next
                        // audio/stop with id 0 has nothing to stop.
                        if (sAudioPlayed == null)
                            DEBUG.p("AUDIO::Can't play invalid data");
                        else
                            DEBUG.p("AUDIO::Playing audio...");
                    }
                break;
                case AUDIO_LIST_WHAT:
                    cmd = new String(data);
        
                    // Each class word is matched case-insensitively against the full argument
                    // text, so any extra text makes it fall through to the usage line.
                    if (cmd.equalsIgnoreCase(AUDIO_LIST_SUB_CMD_CLASS_ALL))
                        ToneGallery.listTones(-1);
                    else if (cmd.equalsIgnoreCase(AUDIO_LIST_SUB_CMD_CLASS_FORE))
                        ToneGallery.listTones(1);
                    else if (cmd.equalsIgnoreCase(AUDIO_LIST_SUB_CMD_CLASS_BACK))
                        ToneGallery.listTones(2);
                    else if (cmd.equalsIgnoreCase(AUDIO_LIST_SUB_CMD_CLASS_UI))
                        ToneGallery.listTones(4);
                    else if (cmd.equalsIgnoreCase(AUDIO_LIST_SUB_CMD_CLASS_CUSTOM))
                        ToneGallery.listTones(8);
                    else
                    {
                        DEBUG.p("AUDIO:  send " + AUDIO_LIST_CMD +
                            " <class> | list class of tones" +
                            " [" + AUDIO_LIST_SUB_CMD_CLASS_ALL + "]," +
                            " [" + AUDIO_LIST_SUB_CMD_CLASS_CUSTOM + "]," +
                            " [" + AUDIO_LIST_SUB_CMD_CLASS_FORE + "]," +
                            " [" + AUDIO_LIST_SUB_CMD_CLASS_BACK + "]," +
                            " [" + AUDIO_LIST_SUB_CMD_CLASS_UI + "]");
                    }
                break;
                case AUDIO_STATE_WHAT:
                    cmd = new String(data);
        
                    if (cmd.equalsIgnoreCase(AUDIO_STATE_SUB_CMD_TYPE_ALL))
                    {
                        // "all" shows all three displays, in the order volume, meta, tone.
                        VolumeManager.displayState();
                        Meta.displayState();
                        ToneGallery.displayState();
                    }
                    else if (cmd.equalsIgnoreCase(AUDIO_STATE_SUB_CMD_TYPE_SYS))
                        VolumeManager.displayState();
                    else if (cmd.equalsIgnoreCase(AUDIO_STATE_SUB_CMD_TYPE_TONE))
                        ToneGallery.displayState();
                    else if (cmd.equalsIgnoreCase(AUDIO_STATE_SUB_CMD_TYPE_META))
                        Meta.displayState();
                    else
                    {
                        DEBUG.p("AUDIO:  send " + AUDIO_STATE_CMD +
                        " <type" +
                        " | display state for" +
                        " [" + AUDIO_STATE_SUB_CMD_TYPE_ALL + "],"+
                        " [" + AUDIO_STATE_SUB_CMD_TYPE_SYS + "],"+
                        " [" + AUDIO_STATE_SUB_CMD_TYPE_TONE + "]," +
                        " [" + AUDIO_STATE_SUB_CMD_TYPE_META + "]");
                    }
                break;
                case AUDIO_TONE_WHAT:
                    cmd = new String(data);
        
                    // play_custom limits playback to class 8, the same class that audio/list maps
                    // to "custom". Unknown words print no usage text.
                    if (cmd.equalsIgnoreCase(AUDIO_TONE_SUB_CMD_PLAY_ALL))
                        ToneGallery.playAllTones();
                    else if (cmd.equalsIgnoreCase(AUDIO_TONE_SUB_CMD_PLAY_CUSTOM))
                        ToneGallery.playTonesByClass(8);
                    else
                    {
                        // Two separate checks rather than an else-if. Since one string cannot
                        // equal both words, at most one of them runs.
                        if (cmd.equalsIgnoreCase(AUDIO_TONE_SUB_DETAILS))
                            ToneManager.displayState();
                        if (cmd.equalsIgnoreCase(AUDIO_TONE_SUB_STOP))
                            ToneManager.stop();
                    }
                break;
                case AUDIO_PROFILE_WHAT:                
                    // Cleared by "list" and "clear". Any other argument is treated as a profile
                    // name and passed to setCurrent.
                    boolean allowed = true;
                    cmd = new String(data);
            
                    if (cmd.equalsIgnoreCase(AUDIO_PROFILE_SUB_CMD_LIST))
                    {
                        allowed = false;
                        profile = ProfileGallery.getCurrent();
            
                        DEBUG.p("AUDIO::Profiles");
            
                        if (profile != null)
                            DEBUG.p("\t\tCurrent profile: " + profile.getName());
            
                        size = ProfileGallery.getSize();
            
                        // Walks indices 0 to size-1 and prints each profile name, skipping null
                        // entries.
                        for (int i = 0; i < size; i++)
                        {
                            profile = ProfileGallery.get(i);
                    
                            if (profile != null)
                                DEBUG.p(profile.getName());
                        }
                    }
            
                    // Restores the default profiles. The log line tells the user a reboot is
                    // needed to save.
                    if (cmd.equalsIgnoreCase(AUDIO_PROFILE_SUB_CMD_CLEAR))
                    {
                        allowed = false;
                        ProfileGallery.resetDefaults();
                        DEBUG.p("AUDIO:Profiles defaulted. Reboot to save");
                    }
                    // A word such as "list" never reaches here. For any other text, setCurrent
                    // returning -1 means no profile was set.
                    if (allowed)
                    {
                        int ret = ProfileGallery.setCurrent(cmd);
            
                        if (ret == -1)
                            DEBUG.p("AUDIO::Failed to set profile " + cmd);
                        else
                            DEBUG.p("AUDIO::Profile " + cmd + " set");
                    }
                break;
            }
        }
    }
    
    /**
     * Returns true for every event. Events other than EVENT_MESSAGE are accepted but do nothing.
     */
    public final boolean receiveEvent(Event event)
    {
        // EVENT_MESSAGE: incoming IPC message
        if (event.type == Event.EVENT_MESSAGE)
            handleMessage(event.what,
                ((IPCIncoming) event.argument).getMessage());
        return (true);
    }
}
