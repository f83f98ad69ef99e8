package danger.audio;

import danger.internal.BitmapIDs;
import danger.system.Bitmaps;
import danger.system.Preferences;
import danger.system.Settings;
import danger.ui.EventManager;
import danger.ui.NotificationManager;
import danger.ui.TitleBar;
import danger.util.DEBUG;
import danger.util.VectorUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Comparator;
import java.util.Vector;

/** The ProfileGallery allows you to track volume, route, and flash
 * profiles, and their persistence.<p>This is a collection of static
 * functions that provide a way to save and load profiles from flash.
 * 
 * @see Profile
 */
public class ProfileGallery {

    public interface Class
    {
        /** Use this definition of a class if your profile belongs to no class.
         */
        int NONE                   = 0;
        
        /** Use this definition of a class if you are matching against any class.
         */
        int ALL                    = -1;
    };

    public interface Errors
    {
        /** This means everything worked okay.
         */
        int OK                   = 0;

        /** This means that the profile was not found.
        */
        int NOT_FOUND        = -1;

        /** This means the profiles have not been loaded from flash yet.
         */
        int NOT_SETUP        = -2;
    };

// audio profile persistence names

    /* package */ static final String AUDIO_PROFILE_SETTING      = "audio_profile";
    /* package */ static final String AUDIO_PROFILE_DATA_SETTING = "audio_profile_data";
    /* package */ static final String AUDIO_PROFILE_MUTED        = "MUT";

// startup volume

    /* package */ static final String STARTUP_VOLUME_SETTING = "VOL";

// version

    /* package */ static final int PROFILE_VERSION = 1;

// constants

    public static final int MAX_PROFILES = 5;

// runtime

    private static Vector sProfilePool = null;
    private static Profile sCurrentProfile;
    private static boolean sRegisteredIcons;
    private static Object sIconLock = new Object();

// implementation

    private static int sRuntimeIDLast = 0;

// initialization

    public static void initializeFromSysApp()
    {
    }

    public static void initialize() {
        if (load() != Errors.OK) {
            DEBUG.p("AUDIO/pg: No profiles. Adding defaults...");
        	// Defaults are saved immediately, so the next load finds data instead of rebuilding
        	// them again.
        	resetDefaults();
        	save();
        }
    }

    /**
        The following is for internal use only.
    */
    private static final void addDefaults()
    {
        // The static array ends with a null entry; the loop relies on that terminator rather than
        // the array length.
        for (int i = 0; ProfileGalleryList.sProfilesStatic[i] != null; i++)
            add(ProfileGalleryList.sProfilesStatic[i]);
    }

    /**
        Adds the pre-programmed defaults to the database.
    */
    public static void resetDefaults() {
        DEBUG.p("AUDIO/pg: Resetting Defaults");
        sProfilePool = new Vector();

        addDefaults();

        // Falls back quietly with NOT_FOUND if Default.PROFILE is not among the defaults.
        setCurrent(Default.PROFILE);
    }

// interface functions

    private static final void pSetAudioParameters(Profile p)
    {
        VolumeManager.setVolumes(p);
        // The foreground volume is also stored on its own under "VOL".
        danger.system.Settings.setIntValue(STARTUP_VOLUME_SETTING, p.getForegroundVolume());
    }

// profile accessors

    /**
        Find a profile by name.

        @param name The profile's name.

        @return null if the profile doesn't exist, or the Profile itself.
    */
    public static Profile get(String name)
    {
        Profile p = null;

        if (sProfilePool == null) return null;

        // Synchronizing on the vector is reentrant, so the nested get(int) and getSize calls on
        // this same lock do not deadlock.
        synchronized (sProfilePool)
        {
            int count = getSize();

            for (int i = 0; i < count; i++)
            {
                p = get(i);
                // Exact, case-sensitive match; the first profile with this name wins. Throws if a
                // stored name could not be read (null).
                if (p.getName().compareTo(name) == 0)
                    return p;
            }

            p = null;
        }

        return p;
    }

    /**
        Find a profile by position.

        @param pos The profile's position.  To rearrange these, use swap.

        @see swap
        @return null if the profile doesn't exist, or the Profile itself.
    */
    public static Profile get(int pos)
    {
        Profile p = null;

        if (sProfilePool == null) return null;

        synchronized (sProfilePool)
        {
            // A negative pos is not guarded and will throw from elementAt.
            if (pos < getSize()) p = (Profile) sProfilePool.elementAt(pos);
        }

        return p;
    }

// Profile Access Functions

    /**
        Adds a profile to this gallery, but does not save the profile in flash.

        <br><b>Important:</b> After calling this function, you MUST call ProfileGallery.save() in order to actively save the collection.

        @param p A copy of the profile you want to add.

        @return The error code (e.g. 0 if it was added successfully).

        @see Errors
        @see remove
        @see replace
        @see save
        @see Profile
    */
    public static int add(Profile p)
    {
        // A full pool reports NOT_SETUP, the same code as an uninitialised pool, so callers cannot
        // tell the two apart.
        if (getSize() >= MAX_PROFILES)
            return Errors.NOT_SETUP;

        if (sProfilePool == null) return Errors.NOT_SETUP;

        synchronized (sProfilePool)
        {
            // Runtime IDs count down from -1 and are never reused. The ID is set on the caller's
            // object before cloning, so the pool copy carries the same ID.
            p.setRuntimeID(--sRuntimeIDLast);
            // The pool keeps a clone; later edits to p itself are not seen by the gallery.
            sProfilePool.addElement(p.clone());
        }

        return Errors.OK;
    }

    /**
        Swaps a profile from position A to position B and vice versa.
        In other words, if you have the sequence [Awake|Default|Alarm|Meeting], and you do
        swap(0, 2), you'll end up with the sequence: [Alarm|Default|Awake|Meeting]
    */
    public static void swap(int A, int B)
    {
        Profile pA = get(A);
        Profile pB = get(B);

        // Out-of-range positions yield null from get and then throw from setElementAt; a null pool
        // throws here.
        synchronized (sProfilePool)
        {
            sProfilePool.setElementAt(pB, A);
            sProfilePool.setElementAt(pA, B);
        }
    }

    private static final void dump()
    {
        int count = getSize();

        for (int i = 0; i < count; i++)
        {
            Profile p = get(i);
            DEBUG.p((i + ". " + p.getName()));
        }
    }

    /**
        Replace a profile in this gallery, but does not save the profile in flash.

        @param removeme The profile to remove.
        @param addme A copy of the profile you want to add.

        @return The error code (e.g. 0 if it was added successfully).

        @see Errors
        @see remove
        @see add
        @see save
        @see Profile
    */
    public static int replace(Profile removeme, Profile addme)
    {
        int err = 0;

        remove(removeme);
        err = add(addme);

        return err;
    }

    /**
        Removes a profile from the gallery.

        <br><b>Important:</b> After calling this function, you MUST call ProfileGallery.save() in order to save this change in flash.

        @param p A copy of the profile you want to remove. (For best results, use the exact pointer returned from get())

        @return The error code (0 if okay).  See Errors.

        @see Errors
        @see add
        @see replace
        @see save
        @see Profile
    */
    public static int remove(Profile p)
    {
        int errcode = 0;


        if (sProfilePool != null)
        {
            synchronized (sProfilePool)
            {
                // Matching is by name, not by identity, so any profile with the same name is the
                // one removed.
                Profile q = get(p.getName());

                if (q != null)
                {
                    VectorUtils.eqRemoveElement(sProfilePool, q);

                    // if we're removing our current profile, let's find another one to use

                    if (sCurrentProfile == q)
                    {
                        // If the pool is now empty, sCurrentProfile keeps pointing at the removed
                        // profile.
                        if (sProfilePool.size() > 0) {
                            setCurrent(get(0).getName());
                        }
                    }
                }
            }
        } else { errcode = Errors.NOT_SETUP; }

        return errcode;
    }

// profile-specific functions

    /* package */ static void update(Profile p)
    {
        if (AudioManager.getDebugLevel() > 2)
        {
            DEBUG.p(new StringBuffer("AUDIO/pg: profile update ").append(p).append(' ')
                    .append(sCurrentProfile).toString());
        }
        // Identity check: only the exact object held in the pool triggers the audio change. Edits
        // made to a caller's clone are not applied.
        if (sCurrentProfile == p)
        {
            pSetAudioParameters(p);
            updateTitleBarIcons();
        }
    }

// main interface

    /**
        Adjusts the current profile to the one specified.
        Also applies the profile's volumes and updates the title bar icons.

        @param name The name of the profile to set.
        @return The error code (0 if okay).  See Errors.

        @see Errors
    */
    public static int setCurrent(String name)
    {
        int errcode = Errors.NOT_FOUND;

        Profile p;
        String s;

        int count = getSize();

        for (int i = 0; i < count; i++)
        {
            p = get(i);
            s = p.getName();

            // Throws if name is null. Because of the break, the first match by position wins.
            if (name.equals(s))
            {
                sCurrentProfile = p;

                if (AudioManager.getDebugLevel() > 2)
                    DEBUG.p(new StringBuffer("AUDIO/pg: Use profile ").append(s).toString());

                pSetAudioParameters(p);

                Settings.setStringValue(ProfileGallery.AUDIO_PROFILE_SETTING, name);
                EventManager.sendProfileChangedEvent();

                updateTitleBarIcons();
                
                errcode = Errors.OK;

                break;
            }
        }

        if (errcode != Errors.OK) DEBUG.p(new StringBuffer("AUDIO/pg: profile ").append(name).append(" not found.").toString());

        return errcode;
    }

    /**
        Returns the current audio profile.

        @return Current profile.
    */
    public static Profile getCurrent()
    {
        return sCurrentProfile;
    }

    /**
        Returns the size of the profile pool.

        @return The number of profiles in the profile pool.
    */
    public static int getSize()
    {
        if (sProfilePool == null) return 0;
        
        int size;
        
        synchronized (sProfilePool)
        {
            size = sProfilePool.size();
        }

        return size;
    }

    /**
        Returns a Vector of Strings containing only profile names.

        @return A Vector containing Strings of every profile in the profile pool.
    */
    public static Vector getNames()
    {
        return getNames(Class.ALL);
    }

    private static Comparator sComparator = String.CASE_INSENSITIVE_ORDER;

    /**
        Returns a Vector of Strings containing only profile names. Only the
        matching profile classes will be returned in the Vector.

        @param mclass The class.

        @see Class

        @return A Vector containing Strings of every profile in the profile pool. Only containing the matching classes.
    */
    public static Vector getNames(int mclass)
    {
        Vector v = new Vector();

        // Always false; new never returns null.
        if (v == null) return v;

        Profile p;
        String s;
        int count = getSize();

        for (int i = 0; i < count; i++)
        {
            p = get(i);

            if (p == null) continue;

            s = p.getName();
            // The class is a bit mask: ALL (-1) matches any nonzero class, so profiles of class
            // NONE (0) never match, not even ALL. Duplicate names are collapsed by the unique
            // insert.
            if ((p.getProfileClass() & mclass) != 0) VectorUtils.insertUniqueSorted(v, s, sComparator);
        }

        return v;
    }

// persistence

    /**
        Saves the collection of profiles to flash.
    */
    public static void save()
    {
        DEBUG.p("AUDIO/pg: ProfileGallery.save()");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] raw_profile;

        // count up how many profiles we have, and write out the number of profiles to the stream

        if (getSize() > 0)
        {
            // Format: version byte, count byte, then for each profile a length byte followed by
            // its bytes. ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a profile
            // of 256 bytes or more records a truncated length.
            baos.write(PROFILE_VERSION);
            int n_profiles = getSize();
            baos.write(n_profiles);

            // write out each profile as it's own raw byte[], and set it's length too.

            for (int i = 0; i < n_profiles; i++)
            {
                raw_profile = get(i).toByteArray();
                baos.write(raw_profile.length);
                baos.write(raw_profile, 0, raw_profile.length);
            }

            try {
                baos.close();
            } catch (Exception e) { }

            // save the byte[] to flash

            Preferences.setByteValue(AUDIO_PROFILE_DATA_SETTING, baos.toByteArray());
        }
    }

    /**
        Loads the collection of profiles from flash.
        <br>In the event that the profiles cannot be read, and errcode will be returned.
        <br>A return value of 0 is okay.  See Errors for descriptions.

        @return The error code. (0 if okay, see Errors)
    */
    public static int load()
    {
        int errcode = 0;

        DEBUG.p("AUDIO/pg: load()");
        
        // clear the old profiles if there are any

        sProfilePool = new Vector();

        // read the byte[] from flash

        byte[] raw_profiles = Preferences.getByteValue(AUDIO_PROFILE_DATA_SETTING);

        if (raw_profiles != null)
        {
            DEBUG.p("AUDIO/pg: found pref data of len " + raw_profiles.length);
            try
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(raw_profiles);

                if (bais.read() == PROFILE_VERSION) // check the version of the file
                {
                    int n_profiles = bais.read();    // get the number of profiles (n_profiles)

                    // go through each profile, creating a Profile from the specified data, and adding it to the pool
                
                    for (int i = 0; i < n_profiles; i++)
                    {
                        // read() returns -1 at end of data, which makes the array allocation
                        // throw; that lands in the catch and gives NOT_SETUP.
                        int raw_length = bais.read();
    
                        byte[] raw_p   = new byte[raw_length];
            
                        bais.read(raw_p, 0, raw_length);
    
                        Profile p = new Profile(raw_p);
                        DEBUG.p("AUDIO/pg: found profile " + p.getName());
    
                        // Goes through add, so it is clipped to MAX_PROFILES and each loaded
                        // profile gets a fresh runtime ID. Loaded entries beyond the limit are
                        // silently dropped.
                        ProfileGallery.add(p);
                    }
                } else {
                    DEBUG.p("AUDIO/pg: ProfileGallery.Load, wrong version");
                    errcode = Errors.NOT_SETUP;
                }

                bais.close();
            }
            catch(Exception e) 
            { 
                DEBUG.p("AUDIO/pg: ProfileGallery.Load() Caught exception = " + e.toString()); 
                errcode = Errors.NOT_SETUP;
            }
        } else { errcode = Errors.NOT_FOUND; }

        if (errcode != 0) {
            DEBUG.p("AUDIO/pg: load leaving early");
            return errcode;
        }

        // set the current profile, or the default, or the next in the pool

        boolean currentProfileSet = false;

        String saved_current_profile = danger.system.Settings.getStringValue(ProfileGallery.AUDIO_PROFILE_SETTING);
        DEBUG.p("AUDIO/pg: found saved profile " + saved_current_profile);

        if (saved_current_profile != null)
        {
            if (setCurrent(saved_current_profile) == Errors.OK) {
                DEBUG.p("AUDIO/pg: Successfully set saved current profile.");
            	currentProfileSet = true;
            } else {
            	DEBUG.p("AUDIO/pg: Did not successfully set saved current profile.");
            }
        }

        if (currentProfileSet == false)
        {
            DEBUG.p("AUDIO/pg: No valid current profile saved in flash -- " +
            		"trying to set default profile of " + Default.PROFILE);
            
            if (setCurrent(Default.PROFILE) != Errors.OK)
            {
            	DEBUG.p("AUDIO/pg: Can't set default profile -- trying to set first profile.");

            	Profile p = get(0);
                if (p != null)
                {
                	if (setCurrent(p.getName()) == Errors.OK) {
                		DEBUG.p("AUDIO/pg: Sucessfully set first profile");
                	} else {
                		DEBUG.p("AUDIO/pg: Didn't set any profile. Oh well.");
                	}
                }
            }
        }

        // Returns OK even if no current profile could be set, for example when the data held zero
        // profiles.
        return 0;
    }

// titlebar icons

    private static final void updateTitleBarIcons()
    {
        synchronized (sIconLock)
        {
            if (!sRegisteredIcons)
            {
                // Set before registering so that each icon is registered only once across calls.
                sRegisteredIcons = true;
                NotificationManager.registerPendingIcon(
                    1,
                    "sound-profile-flash", 
                    Bitmaps.get(BitmapIDs.ID_SOUND_ALERT_FLASH), 
                    Bitmaps.get(BitmapIDs.ID_SOUND_ALERT_FLASH_I));
                NotificationManager.registerPendingIcon(
                    1,
                    "sound-profile-mute", 
                    Bitmaps.get(BitmapIDs.ID_SOUND_ALERT_MUTE), 
                    Bitmaps.get(BitmapIDs.ID_SOUND_ALERT_MUTE_I));
                NotificationManager.registerPendingIcon(
                    1,
                    "sound-profile-buzz", 
                    Bitmaps.get(BitmapIDs.ID_SOUND_ALERT_VIBRATE), 
                    Bitmaps.get(BitmapIDs.ID_SOUND_ALERT_VIBRATE_I));
            }
        }

        // Throws if no current profile has been set yet; update and setCurrent call this only once
        // a current profile exists.
        Profile p = getCurrent();

        boolean mute = false;
        boolean buzz = false;
        boolean flash = false;

        boolean flash_allowed = p.allowFlash();
        boolean buzz_allowed = p.allowBuzz();

        // The icons reflect a silent profile only. With any foreground volume they are all hidden,
        // and when buzz is allowed the buzz icon wins over flash.
        if (p.getForegroundVolume() == 0)
        {
            // if neither flash or buzz are allowed...
            if (!flash_allowed && !buzz_allowed)
            {
                mute = true;
                buzz = false;
                flash = false;
            }

            // if flash is permitted but buzz is not...
            else if (flash_allowed && !buzz_allowed)
            {
                mute = false;
                buzz = false;
                flash = true;
            }

            // if buzz is permitted (flash might be permitted as well)
            else if (buzz_allowed)
            {
                mute = false;
                buzz = true;
                flash = false;
            }
        }

        NotificationManager.setPendingIconVisible(
            1,
            "sound-profile-mute", 
            mute, 
            false);
        NotificationManager.setPendingIconVisible(
            1,
            "sound-profile-flash", 
            flash, 
            false);
        NotificationManager.setPendingIconVisible(
            1,
            "sound-profile-buzz", 
            buzz, 
            false);

        TitleBar tbar = TitleBar.getInstance();
        if (tbar != null)
        {
            tbar.invalidate();
        }
    }
}
