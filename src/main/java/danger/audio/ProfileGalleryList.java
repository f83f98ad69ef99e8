package danger.audio;

import danger.system.Strings;

/**
    Provides the list of static profiles.
*/

public interface ProfileGalleryList {
    /**
     * Display names come from string resources, so the default profile names depend on the locale.
     */
    static final String
    PROFILE_LOUD      = Strings.get(-9097),
    PROFILE_NORMAL    = Strings.get(-9099),
    PROFILE_SOFT      = Strings.get(-9101),
    PROFILE_MUTE      = Strings.get(-9103);
    static final Profile[] sProfilesStatic = createStaticProfiles();
    private static Profile[] createStaticProfiles() {
        // The slot after the last profile must stay null: ProfileGallery.addDefaults stops at the
        // first null. Five slots hold at most four profiles, which stays within MAX_PROFILES.
        Profile[] profiles = new Profile[5];
        
        // These Profiles are built while the interface is being initialised. They are cloned into
        // the pool by add, but the clones share each template's byte array until it is replaced.
        profiles[0] = new Profile(PROFILE_LOUD,
                                100/*fg*/, 100/*bg*/, 40/*sys*/, 0/*keys*/,
                                true/*flash*/, true/*buzz*/, 0/*route*/, ProfileGallery.Class.NONE);
        
        profiles[1] = new Profile(PROFILE_NORMAL,
                                66/*fg*/, 50/*bg*/, 0/*sys*/, 0/*keys*/,
                                true/*flash*/, true/*buzz*/, 0/*route*/, ProfileGallery.Class.NONE);
        
        profiles[2] = new Profile(PROFILE_SOFT,
                                30/*fg*/, 20/*bg*/, 0/*sys*/, 0/*keys*/,
                                true/*flash*/, true/*buzz*/, 0/*route*/, ProfileGallery.Class.NONE);
        
        profiles[3] = new Profile(PROFILE_MUTE,
                                0/*fg*/,   0/*bg*/,  0/*sys*/, 0/*keys*/,
                                true/*flash*/, true/*buzz*/, 0/*route*/, ProfileGallery.Class.NONE);
        
        // last
        profiles[4] = null;
        
        return profiles;
    }
}
