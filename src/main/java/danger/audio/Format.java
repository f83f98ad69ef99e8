/*
 * Identifies an audio format by packing the first four bytes of the data into an int and comparing
 * it with known header constants, returning a Type code. determineTypeFromResource first looks up
 * a resource of kind 4 (logged as SEQ), in the application and then in the system database. It
 * falls back to kind 3 (logged as SOUND) when no such resource exists or its header is
 * unrecognised. Extra logging depends on AudioManager's debug level.
 */
package danger.audio;

import danger.app.Application;
import danger.app.Resource;
import danger.app.ResourceDatabase;
import danger.util.DEBUG;

/**
 * Identify Phone tone format types
 *
 */
public class Format
{
    // First four bytes of each format, read little-endian
    private static final int ID_MidiHeader = 1684558925;
    private static final int ID_RmfHeader = 1514492489;
    private static final int ID_WavHeader = 1179011410;
    private static final int ID_AifHeader = 1297239878;

    static public interface Type
    {
        public static final int UNKNOWN = 0;
        public static final int MIDI    = 1;
        public static final int RMF = 2;
        public static final int WAV = 3;
        public static final int AIF = 4;
        public static final int RTX = 5;
    }

    public static int determineType(byte [] data)
    {
        // Stays 0 for null data or arrays shorter than four bytes. Zero matches no constant, so
        // the result is UNKNOWN.
        int header = 0x00;

        if (data != null)
        {
            if (data.length >= 4)
                header = (data[0] + (data[1] << 8) + (data[2] << 16) + (data[3] << 24));
        }
        if (AudioManager.getDebugLevel() > 4)
        {
            DEBUG.p("AUDIO::Midi " + ID_MidiHeader);
            DEBUG.p("AUDIO::RMF " + ID_RmfHeader);
            DEBUG.p("AUDIO::WAV " + ID_WavHeader);
            DEBUG.p("AUDIO::AIF " + ID_AifHeader);
        }
        if (AudioManager.getDebugLevel() > 3)
        {
            DEBUG.p("AUDIO::File type is " + header);
        }
        int fileType = Type.UNKNOWN;

        // Only the four header constants map to a type. Any other value, including the 0 from
        // short input, returns UNKNOWN.
        switch (header)
        {
            case ID_RmfHeader:
            {
                fileType = Type.RMF;
                break;
            }
            case ID_MidiHeader:
            {
                fileType = Type.MIDI;
                break;
            }
            case ID_WavHeader:
            {
                fileType = Type.WAV;
                break;
            }
            case ID_AifHeader:
            {
                fileType = Type.AIF;
                break;
            }
            default:
            {
                break;
            }
        }

        return (fileType);
    }

    /**
     * Searches the application first and then the system database, so an application resource
     * takes precedence. A null app skips straight to the system lookups.
     */
    public static int determineTypeFromResource(int seq, Application app)
    {
        Resource tmp = null;
        int fileType = Type.UNKNOWN;
        // Only four bytes are copied out of the resource, which is exactly what determineType
        // needs to read a header.
        byte [] data = new byte[4];

        if (app != null)
        {
            if (AudioManager.getDebugLevel() > 3)
                DEBUG.p("AUDIO::Looking for app resource SEQ " + seq);
            tmp = app.getResource(4, seq);
        }
        if (tmp == null)
        {
            if (AudioManager.getDebugLevel() > 3)
                DEBUG.p("AUDIO::Looking for sys resource SEQ " + seq);
            tmp = ResourceDatabase.getSysResource(4, seq);
        }

        if (tmp != null)
        {
            //
            // Only the header is needed to identify the format
            //
            tmp.getBytes(data, 0, 4);
            fileType = determineType(data);

            // Discarding an unrecognised resource forces the lookup of the second resource kind
            // below.
            if (fileType == Type.UNKNOWN)
                tmp = null;
        }

        if (tmp == null)
        {
            if (app != null)
            {
                if (AudioManager.getDebugLevel() > 3)
                    DEBUG.p("AUDIO::Looking for app resource SOUND " + seq);
                tmp = app.getResource(3, seq);
            }
            if (tmp == null)
            {
                if (AudioManager.getDebugLevel() > 3)
                    DEBUG.p("AUDIO::Looking for sys resource SOUND " + seq);
                tmp = ResourceDatabase.getSysResource(3, seq);
            }
            // This second result is returned even when it is UNKNOWN. If neither kind of resource
            // is found, UNKNOWN is returned.
            if (tmp != null)
            {
                tmp.getBytes(data, 0, 4);
                fileType = determineType(data);
            }
        }

        data = null;
        tmp = null;

        return (fileType);
    }
}
