package danger.app;

import danger.audio.Tone;
import danger.util.ByteArray;

/**
 * Decodes a ring-tone array resource into built-in Tones, one per entry, in the order stored. The
 * layout is little-endian: a 4-byte count, then count entries of ten 4-byte fields in the order
 * of Tone's resource constructor: resource ID (the sound or sequence resource), flags (bit 0:
 * loop by default), priority, default volume, filter mask, tone class, route, rights, name string
 * ID and group string ID. A string ID of 0 leaves Tone's default name or group. For example, a
 * count of 2 is followed by 80 bytes of entries.
 */
public class RingToneArrayResourceDecoder {
    private static final int ENTRY_SIZE = 40;
    private static final int FLAG_LOOP = 1;

    private ResourceDatabase m_database;
    private byte[] m_data;

    RingToneArrayResourceDecoder(ResourceDatabase database, byte[] data) {
        m_database = database;
        m_data = data;
    }

    /**
     * Returns the tones followed by a null entry, which is where ToneGallery's registration stops.
     * The tones are not loaded until played.
     */
    Tone[] getRingToneArray() {
        int count = ByteArray.readInt(m_data, 0);
        // The extra slot stays null as the end marker, so a count of 0 yields a one-element array
        // holding only null.
        Tone[] tones = new Tone[count + 1];

        for (int i = 0; i < count; i++) {
            // Entries start after the 4-byte count: the second entry begins at byte 44.
            int p = 4 + i * ENTRY_SIZE;
            int resourceID = ByteArray.readInt(m_data, p);
            int flags = ByteArray.readInt(m_data, p + 4);
            int priority = ByteArray.readInt(m_data, p + 8);
            int volume = ByteArray.readInt(m_data, p + 12);
            int mask = ByteArray.readInt(m_data, p + 16);
            int classType = ByteArray.readInt(m_data, p + 20);
            int route = ByteArray.readInt(m_data, p + 24);
            int rights = ByteArray.readInt(m_data, p + 28);
            int nameID = ByteArray.readInt(m_data, p + 32);
            int groupID = ByteArray.readInt(m_data, p + 36);

            // An id of 0 is passed as null so Tone keeps its own default.
            String name = (nameID != 0) ? m_database.getString(nameID) : null;
            String group = (groupID != 0) ? m_database.getString(groupID) : null;
            // Only bit 0 of flags is read; other bits have no effect.
            tones[i] = new Tone(resourceID, false, (flags & FLAG_LOOP) != 0, priority, volume,
                    mask, classType, route, rights, name, group);
        }
        return tones;
    }
}
