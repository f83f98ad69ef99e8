package danger.audio;

import danger.util.ByteArray;
import danger.util.DEBUG;

/**
    Profile allows you to save a set of sound settings.

    For more details about sound settings, please consult the VolumeManager class.
*/
public class Profile implements Cloneable
{
    private static final int FIELD_STRUCTURE_VERSION = 1;
    /**
     * Exactly the 16 fixed int fields times 4 bytes. A new profile starts with an empty name whose
     * length int is zero.
     */
    private static final int MIN_CREATION_SIZE = 64;

    /**
     * Layout: sixteen 4-byte ints indexed by Field (offset = field * 4), then the name bytes
     * starting at offset 64. The array grows or shrinks whenever the name is rewritten.
     */
    private byte[] mData;           // this is the actual data
    /**
     * Held outside mData, so it is neither persisted nor part of compareTo.
     */
    private int mRuntimeID;         // the id used at runtime to differentiate profiles

    /**
        Clones the object.

        @return A copy of the object.
    */
    public Object clone()
    {
        Object obj = null;

        try 
        {
            // The clone gets its own copy of mData, so the int setters on one profile do not
            // write into the other's bytes.
            obj = super.clone();
            ((Profile) obj).mData = toByteArray();
        } catch (CloneNotSupportedException e) { throw new RuntimeException("shouldn't happen"); }

        return obj;
    }


    /**
        Gets the raw byte[] for this profile.
    */
    /* package */ byte[] toByteArray()
    {
        // Returns a fresh copy so callers cannot change the stored bytes; ProfileGallery.save
        // writes this copy out as the persisted form of the profile.
        byte[] b = new byte[mData.length];
        System.arraycopy(mData/*from*/, 0/*frompos*/, b/*to*/, 0/*topos*/, mData.length/*len*/);

        return b;
    }

    /**
        Sets the raw byte[] for this profile.
    */
    /* package */ void setByteArray(byte[] b)
    {
        // Copies the caller's array so that later changes to it do not reach this profile; the
        // raw-data constructor depends on this when it loads from flash.
        byte[] ba = new byte[b.length];
        System.arraycopy(b/*from*/, 0/*frompos*/, ba/*to*/, 0/*topos*/, b.length/*len*/);
        
        mData = ba;
    }

// basic compatibility

    private final int getStructureVersion()
    {
        return ByteArray.readInt(mData, getFieldOffset(Field.STRUCTURE_VERSION));
    }

    private final void setStructureVersion()
    {
        ByteArray.writeInt(mData, getFieldOffset(Field.STRUCTURE_VERSION), FIELD_STRUCTURE_VERSION);
    }

// the class field

    /**
        Gets the class for this profile.  All profile classes are bits to
        allow matching against queries.

        @return The class for this profile.
        @see setProfileClass
    */
    public int getProfileClass()
    {
        return ByteArray.readInt(mData, getFieldOffset(Field.CLASS));
    }

    /**
        Sets the class for this profile.  All profile classes are bits to
        allow matching against queries.

        @param c The class for this profile.
        @see getProfileClass
    */
    public void setProfileClass(int c)
    {
        ByteArray.writeInt(mData, getFieldOffset(Field.CLASS), c);
    }

// flash volume

    /**
        Does this profile allow you to flash?
        <br>If it does, the flash will be as intense as it is normally.
        <br>If it does not, the flash will be disabled regardless of its usual setting.

        @return True if the flash is allowed to flash.
        @see setFlash
    */
    public boolean allowFlash()
    {
        // Any positive stored value counts as allowed. setFlash only ever writes 100 or 0, but raw
        // data loaded from flash may hold other values.
        return ByteArray.readInt(mData, getFieldOffset(Field.FLASH_VOLUME)) > 0;
    }

    /**
        Allow this profile to flash?
        <br>If it does, the flash will be as intense as it is normally.
        <br>If it does not, the flash will be disabled regardless of its usual setting.

        @param b If true, allow the flash to flash.  Otherwise, don't.
    */
    public void setFlash(boolean b)
    {
        // Runs after the write so that, if this is the current profile, ProfileGallery applies the
        // new value and refreshes the icons.
        ByteArray.writeInt(mData, getFieldOffset(Field.FLASH_VOLUME), b ? 100 : 0);
        ProfileGallery.update(this);
    }

// buzzer volume

    /**
        Does this profile allow you to buzz?
        <br>If it does, the buzz will be as intense as it is normally.
        <br>If it does not, the buzz will be disabled regardless of its usual setting.

        @return True if the buzzer is allowed to buzz.
        @see setBuzz
    */
    public boolean allowBuzz()
    {
        return ByteArray.readInt(mData, getFieldOffset(Field.BUZZ_VOLUME)) > 0;
    }

    /**
        Allow this profile to buzz?
        <br>If it does, the buzz will be as intense as it is normally.
        <br>If it does not, the buzz will be disabled regardless of its usual setting.

        @param b If true, allow the buzzer to buzz.  Otherwise, don't.
    */
    public void setBuzz(boolean b)
    {
        ByteArray.writeInt(mData, getFieldOffset(Field.BUZZ_VOLUME), b ? 100 : 0);
        ProfileGallery.update(this);
    }

// maximum volume

    /**
        Gets the maximum volume for the profile.  This is calculated
        as the loudest volume contained within the profile.

        @return The max volume of this profile.
    */
    public int getMaxVolume()
    {
        // The master volume is included, so a profile built by the constructor always reports at
        // least 100, since the constructor sets master to 100.
        int[] v_to = new int[5];
        v_to[0] = getMasterVolume();
        v_to[1] = getForegroundVolume();
        v_to[2] = getBackgroundVolume();
        v_to[3] = getSystemVolume();
        v_to[4] = getKeyVolume();

        // Starting from 0 means negative stored volumes are reported as 0.
        int max = 0;
        int number_of_volumes = 5;

        for (int i = 0; i < number_of_volumes; i++)
        {
            if (v_to[i] > max)
                max = v_to[i];
        }

        return max;
    }

// master volume

    private final int getMasterVolume()
    {
        return ByteArray.readInt(mData, getFieldOffset(Field.MASTER_VOLUME));
    }

    /**
     * Unlike the public setters this does not call ProfileGallery.update; only the constructor
     * uses it.
     */
    private final void setMasterVolume(int v)
    {
        ByteArray.writeInt(mData, getFieldOffset(Field.MASTER_VOLUME), v);
    }

// foreground volume

    /**
        Gets the saved volume of the foreground.

        @return This profile's foregrouund volume.
        @see setForegroundVolume
    */
    public int getForegroundVolume()
    {
        return ByteArray.readInt(mData, getFieldOffset(Field.FOREGROUND_VOLUME));
    }

    /**
        Sets the saved volume of the foreground.

        @param v The new volume for the foreground.
        @see getForegroundVolume
    */
    public void setForegroundVolume(int v)
    {
        ByteArray.writeInt(mData, getFieldOffset(Field.FOREGROUND_VOLUME), v);
        ProfileGallery.update(this);
    }

// background volume

    /**
        Gets the saved volume of the background.

        @return This profile's background volume.
        @see setBackgroundVolume
    */
    public int getBackgroundVolume()
    {
        return ByteArray.readInt(mData, getFieldOffset(Field.BACKGROUND_VOLUME));
    }

    /**
        Sets the saved volume of the background.

        @param v The new volume for the background.
        @see getBackgroundVolume
    */
    public void setBackgroundVolume(int v)
    {
        ByteArray.writeInt(mData, getFieldOffset(Field.BACKGROUND_VOLUME), v);
        ProfileGallery.update(this);
    }

// system volume

    /**
        Gets the saved volume of the system.

        @return This profile's system volume. (i.e. the volume of system beeps)
        @see setSystemVolume
    */
    public int getSystemVolume()
    {
        return ByteArray.readInt(mData, getFieldOffset(Field.SYSTEM_VOLUME));
    }

    /**
        Sets the saved volume of the system.

        @param v The new volume for the system. (i.e. the volume of system beeps)
        @see getSystemVolume
    */
    public void setSystemVolume(int v)
    {
        ByteArray.writeInt(mData, getFieldOffset(Field.SYSTEM_VOLUME), v);
        ProfileGallery.update(this);
    }

// keys volume

    /**
        Gets the saved volume of the keys.

        @return This profile's keys volume.
        @see setKeyVolume
    */
    public int getKeyVolume()
    {
        return ByteArray.readInt(mData, getFieldOffset(Field.KEYS_VOLUME));
    }

    /**
        Sets the saved volume of the keys.

        @param v The new volume for the keys.
        @see getKeyVolume
    */
    public void setKeyVolume(int v)
    {
        ByteArray.writeInt(mData, getFieldOffset(Field.KEYS_VOLUME), v);
        ProfileGallery.update(this);
    }

// the routing

    /**
        Gets the saved route.

        @return This profile's route.
        @see setRoute
    */
    public int getRoute()
    {
        return ByteArray.readInt(mData, getFieldOffset(Field.ROUTE));
    }

    /**
        Sets the saved route.

        @param r The new route.
        @see getRoute
    */
    public void setRoute(int r)
    {
        ByteArray.writeInt(mData, getFieldOffset(Field.ROUTE), r);
        ProfileGallery.update(this);
    }

// the name

    /**
        Gets the saved name.

        @return This profile's name.
        @see setName
    */
    public String getName()
    {
        // Returns null if the stored length runs past the end of mData, because readString catches
        // the out-of-range error.
        return readString(getFieldOffset(Field.NAME), getNameLength());
    }

    /**
        Gets the name's length.

        @return This profile's name's length.
        @see setName
    */
    public int getNameLength()
    {
        return ByteArray.readInt(mData, getFieldOffset(Field.NAME_LENGTH));
    }

    /**
        Sets the name.

        @param name The new name.
    */
    public void setName(String name)
    {
        // writeString resizes mData using the old NAME_LENGTH value, so the new length must be
        // stored only afterwards. Swapping these two steps would splice with the wrong span and
        // corrupt the tail.
        setNameLength(writeString(Field.NAME, name));
        ProfileGallery.update(this);
    }

    private final void setNameLength(int length)
    {
        ByteArray.writeInt(mData, getFieldOffset(Field.NAME_LENGTH), length);
    }

    /**
        Compares this profile to the one specified.

        @return True if all the internal data is equal.
    */
    public boolean compareTo(Profile new_p)
    {
        // Byte-wise comparison of the persisted fields only; the runtime ID is ignored. Throws if
        // new_p is null.
        byte[] np = new_p.mData;

        return ByteArray.equals(mData, np);
    }

// runtime id

    /**
        Sets the current runtime ID for this profile.  The RUNTIME ID allows various sound components to
        quickly differentiate profiles from their internal names.

        @see getRuntimeID
    */
    public void setRuntimeID(int id)
    {
        mRuntimeID = id;
        ProfileGallery.update(this);
    }

    /**
        Gets the current runtime ID for this profile.

        @see setRuntimeID
    */
    public int getRuntimeID()
    {
        return mRuntimeID;
    }

// field structure utilities

    private final int getFieldOffset(int f)
    {
        // Returns -1 for an unknown field, which would make the following read or write fail.
        int o = -1;
        switch (f)
        {
            case Field.STRUCTURE_VERSION:
            case Field.FOREGROUND_VOLUME:
            case Field.BACKGROUND_VOLUME:
            case Field.SYSTEM_VOLUME:
            case Field.KEYS_VOLUME:
            case Field.BUZZ_VOLUME:
            case Field.FLASH_VOLUME:
            case Field.ROUTE:
            case Field.CLASS:
            case Field.MASTER_VOLUME:
            case Field.UNUSED1:
            case Field.UNUSED2:
            case Field.UNUSED3:
            case Field.UNUSED4:
            case Field.UNUSED5:
            case Field.NAME_LENGTH:
            {
                // Example: CLASS = 8 gives offset 32; NAME_LENGTH = 15 gives offset 60.
                o = f * 4;

                break;
            }

            case Field.NAME:
            {
                // The name directly follows its 4-byte length, at 60 + 4 = 64.
                o = getFieldOffset(Field.NAME_LENGTH) + 4;

                break;
            }
        }
        return o;
    }

    private final byte[] readBytes(int pos, int len)
    {
        byte[] b = new byte[len];

        System.arraycopy(mData/*from*/, pos/*frompos*/, b/*to*/, 0/*topos*/, len/*len*/);

        return b;
    }

    /**
     * Only valid for a variable-length field whose byte count is held in the field just before it
     * (f - 1). In practice this means NAME.
     */
    private final void writeBytes(int f, byte[] b)
    {
        writeBytes(f, b, b.length);
    }
    private final void writeBytes(int f, byte[] b, int bl)
    {
        // the field before a variable-length field holds its current length
        int orig_struct_start = getFieldOffset(f);
        int orig_struct_len   = ByteArray.readInt(mData, getFieldOffset(f - 1));

        // Example: 64 bytes holding a 3-byte name (67 in total), rewritten with a 5-byte name,
        // gives 67 + (5 - 3) = 69.
        int new_data_len       = mData.length + (bl - orig_struct_len);
        int new_struct_len     = bl;
        int new_struct_start   = orig_struct_start;
        int new_struct_end     = new_struct_start + new_struct_len;
        // Everything after the old field is carried over unchanged. The name is currently the last
        // field, so rest_len is normally 0.
        int rest_start         = orig_struct_start + orig_struct_len;
        int rest_len           = mData.length - rest_start;

        byte[] new_data = new byte[new_data_len];


        try 
        {
            // Front
            System.arraycopy(mData/*from*/, 0/*frompos*/, new_data/*to*/, 0/*topos*/, new_struct_start);

            // New Field
            System.arraycopy(b/*from*/, 0/*frompos*/, new_data/*to*/, new_struct_start/*topos*/, bl/*len*/);

            // Back
            System.arraycopy(mData/*from*/, rest_start/*frompos*/, new_data/*to*/, new_struct_end/*topos*/, rest_len/*len*/);
        } catch (ArrayIndexOutOfBoundsException e) { DEBUG.p("## Caught ArrayIndexOutOfBoundsException in Profile.WriteBytes()"); }

        // make this our new profile data
        mData = new_data;
    }

    private final String readString(int pos, int len)
    {
        String s = null;

        try { s = new String(mData, pos, len); }
        catch (ArrayIndexOutOfBoundsException e) { DEBUG.p("Profile.ReadString - ArrayIndexOutOfBoundsException"); }

        return s;
    }

    private final int writeString(int f, String s)
    {
        // Uses the platform default charset. The returned byte count, not the char count, is what
        // must be stored as the length.
        byte[] b = s.getBytes();
        int len = b.length;
        writeBytes(f, b);

        return len;
    }

// creation

    private interface Field
    {
        /**
         * These values double as int slot indexes in mData. Reordering them changes the persisted
         * layout that existing saved data relies on.
         */
        int STRUCTURE_VERSION    = 0;
        int FOREGROUND_VOLUME    = 1;
        int BACKGROUND_VOLUME    = 2;
        int SYSTEM_VOLUME        = 3;
        int KEYS_VOLUME          = 4;
        int BUZZ_VOLUME          = 5;
        int FLASH_VOLUME         = 6;
        int ROUTE                = 7;
        int CLASS                = 8;
        int MASTER_VOLUME        = 9;
        int UNUSED1              = 10;       // Must be zero!
        int UNUSED2              = 11;       // Must be zero!
        int UNUSED3              = 12;       // Must be zero!
        int UNUSED4              = 13;       // Must be zero!
        int UNUSED5              = 14;       // Must be zero!
        int NAME_LENGTH          = 15;
        int NAME                 = 16;
        int LAST                 = Field.NAME;
    }

    /**
        Create a new Profile filled with the data that you want to save.

        <p>To change a value of the new or existing profile, use a setter: e.g. setName.
        <p>To retreive the value of a profile, use a getter: e.g. getName.

        @param name The name of the new profile.
        @param fg_volume The foreground volume.
        @param bg_volume The background volume.
        @param sys_volume The system sound volume.
        @param keys_volume The key-click volume.
        @param allow_flash If true, the flash can flash.  Otherwise, the flash won't flash.
        @param allow_buzz If true, the buzzer can buzz.  Otherwise, the buzzer won't buzz.
        @param route The route to set.
        @param mclass The class for this profile.

        @see ProfileGalleryList
    */
    public Profile(String name, int fg_volume, int bg_volume, int sys_volume,
                   int keys_volume, boolean allow_flash, boolean allow_buzz, int route, int mclass) {
        // The buffer is sized for the fixed fields only; setName then grows it to hold the name.
        // setStructureVersion must run first because every getter reads from this buffer.
        mData = new byte[MIN_CREATION_SIZE];

        setStructureVersion();
        // The setters call ProfileGallery.update, which only acts when this object is the current
        // profile; a profile still being built cannot be current, so no audio changes occur here.
        setName(name);
        setProfileClass(mclass);
        setRoute(route);

        setFlash(allow_flash);
        setBuzz(allow_buzz);
        setForegroundVolume(fg_volume);
        setMasterVolume(100);

        setBackgroundVolume(bg_volume);
        setSystemVolume(sys_volume);
        setKeyVolume(keys_volume);

        mRuntimeID = 0;
    }

    /**
        Create a new Profile filled with the raw data that you want to save.
        Typically, you will want to use the first constructor rather than this one.

        @param raw_data The raw version of a profile.

        @see ProfileGalleryList
    */
    /* package */ Profile(byte[] raw_data)
    {
        // No check is made on the length or version of the data; reads past the end throw, except
        // for the name, which becomes null.
        setByteArray(raw_data);

        mRuntimeID = 0;
    }

}
