package danger.audio;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;

import java.io.IOException;

public class RingToneObject implements Storable, Cloneable
{
    /**
     * Shallow copy; both fields are plain ints, so the copy is independent of the original.
     */
    public Object clone()
    {
        Object obj = null;

        try 
        {
            obj = super.clone();
        } catch (CloneNotSupportedException e) { }

        return obj;
    }

    /**
        Sets the current RingToneID.
        
        @param id The new RingToneID.
        @see getID
    */
    public void setID(int id)
    {
        mID = id;

        // Legacy IDs are rewritten here and again on reads, stream loads and construction, so mID
        // never stays at an old value for long.
        pConvertOld();
    }

    /**
        Gets the current RingToneID.
        
        @return The current RingToneID.
        @see setID
    */
    public int getID()
    {
        pConvertOld();

        return mID;
    }

    /**
        Sets the filter flags.
        
        @param flags The new filter flags.
        @see getFilterFlags
    */
    public void setFilterFlags(int flags)
    {
        mFilter = flags;
    }

    /**
        Gets the current filter flags.
        
        @return The current filter flags.
        @see setFilterFlags
    */
    public int getFilterFlags()
    {
        return mFilter;
    }

    /**
    
        Compares this RingToneObject to the one specified to see if they're equal.
        
        @param obj The RingToneObject to compare this instance to.
    */
    public boolean equals(RingToneObject obj)
    {
        // This overloads equals rather than overriding Object.equals, so collections and
        // Object-typed calls still use identity and hashCode is unchanged.
        if (obj == null) return false;

        if (mID != obj.mID)
            return false;

        if (mFilter != obj.mFilter)
            return false;

        return true;
    }

    public void allowSound(boolean allow_sound)
    {
        if (allow_sound) mFilter |= SND_FILTER_SOUND;
        else             mFilter &= ~SND_FILTER_SOUND;
    }

    public boolean allowSound()
    {
        return ((mFilter & SND_FILTER_SOUND) != 0);
    }

    public void allowBuzzer(boolean allow_buzzer)
    {
        if (allow_buzzer) mFilter |= SND_FILTER_BUZZER;
        else              mFilter &= ~SND_FILTER_BUZZER;
    }

    public boolean allowBuzzer()
    {
        return ((mFilter & SND_FILTER_BUZZER) != 0);
    }

    public void allowFlasher(boolean allow_flasher)
    {
        if (allow_flasher) mFilter |= SND_FILTER_FLASHER;
        else               mFilter &= ~SND_FILTER_FLASHER;
    }

    public boolean allowFlasher()
    {
        return ((mFilter & SND_FILTER_FLASHER) != 0);
    }

    /**
        Returns whether or not the RingToneObject contains valid data.
    */
    public boolean isValid()
    {
        boolean not_valid = false;

        // Only an ID of 0 is treated as invalid; any other value, including a negative one,
        // passes.
        if (mID == 0)                not_valid = true;

        return !not_valid;
    }

// IO methods

    public void writeToStream(ObjectOutputStream out) throws IOException
    {
        out.writeInt(mID);
        out.writeInt(mFilter);
    }

    public void readFromStream(ObjectInputStream in, int storageVersion) throws IOException
    {
        // Any other storage version leaves the fields untouched, so the object keeps its
        // constructor values.
        if (storageVersion == 1)
        {
            mID     = in.readInt();
            mFilter = in.readInt();

            pConvertOld();
        }
    }

    /**
     * This class ID and the version returned by getClassVersion must match what readFromStream
     * accepts (version 1).
     */
    public int getClassID() { return 41; }
    public int getClassVersion() { return 1; }

// field structure utilities

    // maps legacy ring tone IDs onto their current values
    private final void pConvertOld()
    {
        // The mapping is fixed. Because each check runs in sequence, a mapped result must never
        // equal a later legacy key.
        if (mID == 200) mID = 1879048392;
        if (mID == 201) mID = 1879048393;
        if (mID == 202) mID = 1879048394;
        if (mID == 203) mID = 1879048395;

        if (mID == 210)  mID = 1879048402;
    }

// creation

    public int mID;
    public int mFilter;

    private static final int SND_FILTER_SOUND   = 0x00000001;
    private static final int SND_FILTER_BUZZER  = 0x00000002;
    private static final int SND_FILTER_FLASHER = 0x00000004;

    /**
        Creates a RingToneObject containing the default ringtone and default filters.
    */
    public RingToneObject()
    {
        // Default ID and filters, matching the null case of the copy constructor; the default ID
        // needs no conversion.
        this(1879048393, SND_FILTER_SOUND | SND_FILTER_BUZZER | SND_FILTER_FLASHER);
    }

    /**
        Creates a RingToneObject containing the specified id and filters.
        
        @param id The RingToneID.
        @param filters The filter flags.
    */
    public RingToneObject(int id, int filters)
    {
        mID     = id;
        mFilter = filters;

        pConvertOld();
    }

    /**
        Creates a RingToneObject containing the specified id and default filters.
        
        @param id The RingToneID.
    */
    public RingToneObject(int id)
    {
        this(id, SND_FILTER_SOUND | SND_FILTER_BUZZER | SND_FILTER_FLASHER);
    }

    /**
        Creates a RingToneObject from the specified RingToneObject.
    */
    public RingToneObject(RingToneObject ringobj)
    {
        // inherit the values if ringobj is a valid object

        if (ringobj != null)
        {
            mID     = ringobj.mID;
            mFilter = ringobj.mFilter;

            pConvertOld();
        }

        // O/W set defaults based on no object

        else
        {
            mID     = 1879048393;
            mFilter = SND_FILTER_SOUND | SND_FILTER_BUZZER | SND_FILTER_FLASHER;
        }
    }
}
